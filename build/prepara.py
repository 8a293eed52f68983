#!/usr/bin/env python3
"""Prepares the Android libraries for the Maven build, before the app module resolves them.

Maven puts no .aar on a class path and some AndroidX POMs name AARs as jars, so this script
resolves the AndroidX / Kotlin part of the graph itself (the highest version wins, as in an
Android build, except where PINNED says otherwise), writes each AAR's classes.jar into the local
repository as the matching .jar, and installs two flat POMs (librerie-main, librerie-test) that
the app depends on. It then runs Debian's aapt over the app's and the libraries' resources, making
R.java, the resource apk and the test_config.properties that Robolectric reads.

Usage: prepara.py <local repository> <project root> <remote repository URL>

The remote repository URL is the one Maven itself uses (the root pom hands it on, settings and
mirrors included).
"""
import os
import re
import shutil
import subprocess
import sys
import urllib.request
import xml.etree.ElementTree as ET
import zipfile

CENTRALE = None  # main() sets it from the third argument
NS = {"m": "http://maven.apache.org/POM/4.0.0"}
PRINCIPALI = [
    "org.jetbrains.kotlin:kotlin-stdlib:2.1.0",
    "org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1",
    "androidx.core:core-ktx:1.13.1",
    "androidx.activity:activity-compose:1.9.3",
    "androidx.compose.ui:ui-android:1.7.6",
    "androidx.compose.foundation:foundation-android:1.7.6",
    "androidx.compose.material3:material3-android:1.3.1",
    "androidx.camera:camera-core:1.5.3",
    "androidx.camera:camera-camera2:1.5.3",
    "androidx.camera:camera-lifecycle:1.5.3",
    "androidx.camera:camera-view:1.5.3",
    "androidx.datastore:datastore-preferences:1.1.1",
    "androidx.documentfile:documentfile:1.0.1",
]
DITEST = [
    "androidx.compose.ui:ui-test-junit4-android:1.7.6",
    "androidx.test:monitor:1.8.0",
    "androidx.test.espresso:espresso-idling-resource:3.7.0",
]
PINNED = {
    "org.jetbrains.kotlin:kotlin-stdlib": "2.1.0",
    "com.google.guava:listenablefuture": "1.0",
}
PLUGIN = ["org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.1.0"]


def gestito(g, a):
    return g.startswith("androidx.") or g.startswith("org.jetbrains.kotlin") or (g, a) == ("com.google.guava", "listenablefuture")


def chiave(v):
    return [(0, int(p), "") if p.isdigit() else (1, 0, p) for p in re.split(r"[.\-]", v)]


def percorso(repo, g, a, v, est):
    return os.path.join(repo, g.replace(".", "/"), a, v, f"{a}-{v}.{est}")


def scarica(repo, g, a, v, est):
    """The file from the local repository, downloaded first if missing; None where Central has none."""
    p = percorso(repo, g, a, v, est)
    if os.path.exists(p):
        return p
    if os.path.exists(p + ".manca"):
        return None
    os.makedirs(os.path.dirname(p), exist_ok=True)
    url = f"{CENTRALE}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{est}"
    try:
        with urllib.request.urlopen(url, timeout=60) as r:
            dati = r.read()
    except urllib.error.HTTPError as e:
        if e.code == 404:
            open(p + ".manca", "w").close()
            return None
        raise
    with open(p + ".tmp", "wb") as f:
        f.write(dati)
    os.replace(p + ".tmp", p)
    return p


def dipendenze(repo, g, a, v):
    pom = ET.parse(scarica(repo, g, a, v, "pom")).getroot()
    for d in pom.findall("m:dependencies/m:dependency", NS):
        campo = lambda k: (d.findtext("m:" + k, namespaces=NS) or "").strip()
        if campo("scope") in ("test", "provided", "system") or campo("optional") == "true":
            continue
        ver = campo("version").strip("[]()").split(",")[0]
        yield campo("groupId"), campo("artifactId"), ver


def successivafnz(g, a, v):
    """The first stable version after v that Central serves, for a version it lacks."""
    try:
        with urllib.request.urlopen(f"{CENTRALE}/{g.replace('.', '/')}/{a}/maven-metadata.xml", timeout=60) as r:
            versioni = re.findall(r"<version>([^<]+)</version>", r.read().decode())
    except urllib.error.HTTPError:
        return None
    return min((x for x in versioni if re.fullmatch(r"[\d.]+", x) and chiave(x) > chiave(v)), key=chiave, default=None)


def risolvi(repo, radici):
    scelti, semplici, coda = {}, {}, [r.split(":") for r in radici]
    while coda:
        g, a, v = coda.pop()
        v = PINNED.get(f"{g}:{a}", v)
        if not gestito(g, a):
            if not v or (f"{g}:{a}" in semplici and chiave(semplici[f"{g}:{a}"]) >= chiave(v)):
                continue
            semplici[f"{g}:{a}"] = v
            continue
        if not scarica(repo, g, a, v, "pom"):
            v = successivafnz(g, a, v)
        if not v or f"{g}:{a}" in scelti and chiave(scelti[f"{g}:{a}"]) >= chiave(v):
            continue
        scelti[f"{g}:{a}"] = v
        coda.extend(dipendenze(repo, g, a, v))
        # Il modulo radice multipiattaforma segue la versione della sua variante -jvm / -android.
        radice = re.sub(r"-(jvm|android)$", "", a)
        if radice != a:
            coda.append((g, radice, v))
    return scelti, semplici


def ripulisci(origine, destinazione):
    """Copies a library's res/ in the form aapt v1 reads against API 29."""
    os.makedirs(destinazione, exist_ok=True)
    for cartella in os.listdir(origine):
        m = re.search(r"-v(\d+)", cartella)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(destinazione, cartella), exist_ok=True)
        for nome in os.listdir(os.path.join(origine, cartella)):
            with open(os.path.join(origine, cartella, nome), "rb") as f:
                dati = f.read()
            if nome.endswith(".xml"):
                testo = dati.decode("utf-8")
                testo = re.sub(r"<id name=", '<item type="id" name=', testo)
                testo = re.sub(r'<attr name="android:lStar"\s*/>', "", testo)
                testo = re.sub(r'\s+android:lStar="[^"]*"', "", testo)
                testo = re.sub(r'<item name="android:lStar">[^<]*</item>', "", testo)
                dati = testo.encode("utf-8")
            with open(os.path.join(destinazione, cartella, nome), "wb") as f:
                f.write(dati)


def pomflat(repo, nome, voci, semplici):
    righe = []
    for g, a, v in voci:
        righe.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    for ga, v in sorted(semplici.items()):
        g, a = ga.split(":")
        righe.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>")
    p = percorso(repo, "it.dortalin.morse.build", nome, "1.0", "pom")
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                f"<groupId>it.dortalin.morse.build</groupId><artifactId>{nome}</artifactId><version>1.0</version>"
                "<packaging>pom</packaging><dependencies>\n" + "\n".join(righe) + "\n</dependencies></project>\n")


def main():
    global CENTRALE
    repo, radice, CENTRALE = sys.argv[1], os.path.abspath(sys.argv[2]), sys.argv[3].rstrip("/")
    target = os.path.join(radice, "target", "android")
    principali, semplicimain = risolvi(repo, PRINCIPALI)
    tutti, semplicitutti = risolvi(repo, PRINCIPALI + DITEST)
    for c in PLUGIN:
        scarica(repo, *c.split(":"), "jar")
    shutil.rmtree(os.path.join(target, "librerie"), ignore_errors=True)
    voci, pacchetti, risorse = {"main": [], "test": []}, [], []
    for ga, v in sorted(tutti.items()):
        g, a = ga.split(":")
        gruppo = "main" if ga in principali else "test"
        aar = scarica(repo, g, a, v, "aar")
        if aar:
            jar = percorso(repo, g, a, v, "jar")
            with zipfile.ZipFile(aar) as z:
                nomi = z.namelist()
                if "classes.jar" in nomi and not os.path.exists(jar):
                    with open(jar + ".tmp", "wb") as f:
                        f.write(z.read("classes.jar"))
                    os.replace(jar + ".tmp", jar)
                dest = os.path.join(target, "librerie", f"{g}-{a}")
                z.extractall(dest, [n for n in nomi if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
            if "classes.jar" not in nomi:
                jar = None
            if os.path.isdir(os.path.join(dest, "res")):
                pulita = os.path.join(dest, "respulita")
                ripulisci(os.path.join(dest, "res"), pulita)
                if os.listdir(pulita):
                    risorse.append(pulita)
            rtxt = os.path.join(dest, "R.txt")
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                pacchetti.append(re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1))
        else:
            jar = scarica(repo, g, a, v, "jar")
        if jar:
            voci[gruppo].append((g, a, v))
    pomflat(repo, "librerie-main", voci["main"], semplicimain)
    pomflat(repo, "librerie-test", voci["test"], {k: v for k, v in semplicitutti.items() if k not in semplicimain})
    generati = os.path.join(radice, "target", "generated-sources", "r")
    shutil.rmtree(generati, ignore_errors=True)
    os.makedirs(generati)
    comando = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(radice, "src/main/AndroidManifest.xml"),
               "-I", "/usr/share/android-framework-res/framework-res.apk",
               "-J", generati, "-F", os.path.join(target, "resources.ap_"),
               "-A", os.path.join(radice, "src/main/assets"), "-S", os.path.join(radice, "src/main/res")]
    for r in risorse:
        comando += ["-S", r]
    if pacchetti:
        comando += ["--extra-packages", ":".join(sorted(set(pacchetti)))]
    subprocess.run(comando, check=True)
    config = os.path.join(radice, "target", "generated-test-resources", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n"
                f"android_merged_manifest={os.path.join(radice, 'src/main/AndroidManifest.xml')}\n"
                f"android_merged_assets={os.path.join(radice, 'src/main/assets')}\n"
                "android_custom_package=it.dortalin.morse\n")


if __name__ == "__main__":
    main()
