/*
 * Holds the app's global state (value ranges, the shared settings flow, the current activity and
 * the preferences DataStore), along with startup, settings persistence and runtime-permission
 * helpers. avviofnz reads the version from assets, calls costruiscitabellefnz, creates the store,
 * installs the crash handler and then loads settings in the background. Loading and saving both go
 * through glodatastore, so persistence is skipped until startup has created it. Loading clamps
 * each stored value into its range and copies some into live flows, while saving writes the whole
 * current snapshot. The permission and navigation helpers depend on gloattivita and do nothing
 * while it is null.
 */
package it.dortalin.morse

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * These bounds clamp the stored transmit volume on load, and the 0..100 range lets volumetx /
 * 100.0 give an amplitude from 0.0 to 1.0.
 */
var glovolumeminimo = 0
var glovolumemassimo = 100
var gloversione = ""
/**
 * Current activity; each helper below that needs it returns without acting, or reports false,
 * while it is null.
 */
var gloattivita: MainActivity? = null
var glodatastore: DataStore<Preferences>? = null
var gloimpostazioni = MutableStateFlow(Impostazioni())
var glovelocitaminima = 5
var glovelocitamassima = 40
/**
 * Both frequency bounds are multiples of the step, so rounding down a clamped value always stays
 * inside the range.
 */
var glofrequenzaminima = 400
var glofrequenzamassima = 1000
var glofrequenzapasso = 50
var glositoufficiale = "https://studioalfa.example"
/**
 * Each entry pairs a permission with a label and an explanation, and tuttipermessiconcessifnz
 * checks every entry.
 */
var glopermessiapp = listOf<VocePermesso>(
    VocePermesso(
        Manifest.permission.RECORD_AUDIO,
        "Microfono",
        "Serve per ricevere i segnali sonori dal vivo (sorgente Microfono).",
    ),
    VocePermesso(
        Manifest.permission.CAMERA,
        "Fotocamera",
        "Serve per ricevere i segnali luminosi dal vivo (sorgente Fotocamera).",
    ),
)
var glopermessiversione = MutableStateFlow(0)
/**
 * Reads the app name, removes the fixed substring wherever it appears regardless of case, then
 * trims; a failed lookup yields an empty string.
 */
fun nomeappepuratofnz(ctx: Context): String =
    (try { ctx.getString(R.string.nomeapp) } catch (_: Exception) { "" })
        .replace("studioalfa", "", ignoreCase = true)
        .trim()
fun aprisitofnz() {
    val a = gloattivita ?: return
    try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(glositoufficiale))) }
    catch (e: Exception) { gloultimoerrore = e }
}
/**
 * Any failure, such as a missing asset or invalid JSON, gives an empty string, as does a missing
 * versione key.
 */
fun leggiversionefnz(ctx: Context): String = try {
    val t = ctx.assets.open("app.json").bufferedReader().use { it.readText() }
    JSONObject(t).optString("versione", "")
} catch (_: Exception) { "" }
/**
 * The store is created only once even if startup runs again, and settings load asynchronously, so
 * gloimpostazioni holds defaults until loading completes.
 */
fun avviofnz(ctx: Context) {
    gloversione = leggiversionefnz(ctx)
    costruiscitabellefnz()
    if (glodatastore == null) glodatastore = PreferenceDataStoreFactory.create(scope = gloscope, produceFile = { ctx.preferencesDataStoreFile("impostazioni") })
    GestoreLog.installacrashhandlerfnz(ctx)
    gloscope.launch { caricaimpostazionifnz() }
}
/**
 * Reads one snapshot and replaces each missing key with its default before clamping it; without a
 * store it returns unchanged, and any exception keeps the previous settings and is stored in
 * gloultimoerrore.
 */
suspend fun caricaimpostazionifnz() {
    try {
        val ds = glodatastore ?: return
        val p = ds.data.first()
        val d = Impostazioni()
        // Clamping happens before rounding, so a stored 730 stays 730 and becomes 700 below, while
        // 1200 becomes 1000.
        val ft0 = (p[intPreferencesKey("frequenzatx")] ?: d.frequenzatx).coerceIn(glofrequenzaminima, glofrequenzamassima)
        gloimpostazioni.value = Impostazioni(
            grafico = p[booleanPreferencesKey("grafico")] ?: d.grafico,
            tipocodice = (p[intPreferencesKey("tipocodice")] ?: d.tipocodice).coerceIn(0, 2),
            sensibilita = (p[intPreferencesKey("sensibilita")] ?: d.sensibilita).coerceIn(0, 2),
            velocitatx = (p[intPreferencesKey("velocitatx")] ?: d.velocitatx).coerceIn(glovelocitaminima, glovelocitamassima),
            // arrotondata per difetto al passo di frequenza
            frequenzatx = ft0 / glofrequenzapasso * glofrequenzapasso,
            segnaliservizio = (p[intPreferencesKey("segnaliservizio")] ?: d.segnaliservizio).coerceIn(0, 1),
            fps60 = p[booleanPreferencesKey("fps60")] ?: d.fps60,
            volumetx = (p[intPreferencesKey("volumetx")] ?: d.volumetx).coerceIn(glovolumeminimo, glovolumemassimo),
            metodoaudio = (p[intPreferencesKey("metodoaudio")] ?: d.metodoaudio).coerceIn(0, 2),
            volumemic = (p[intPreferencesKey("volumemic")] ?: d.volumemic).coerceIn(glovolumemicmin, glovolumemicmax),
            durataregsec = (p[intPreferencesKey("durataregsec")] ?: d.durataregsec).coerceIn(gloduratamin, gloduratamax),
            motoretono = (p[intPreferencesKey("motoretono")] ?: d.motoretono).coerceIn(1, 5),
            motoreenergia = (p[intPreferencesKey("motoreenergia")] ?: d.motoreenergia).coerceIn(1, 5),
        )
        // Mirrors the loaded values into the live state; for example, a volumetx of 75 gives an
        // amplitude of 0.75.
        gloampiezzatx = gloimpostazioni.value.volumetx / 100.0
        glometodoaudiolive.value = gloimpostazioni.value.metodoaudio
        glovolumemiclive.value = gloimpostazioni.value.volumemic
        glotipocodicelive.value = gloimpostazioni.value.tipocodice
    } catch (e: Exception) { gloultimoerrore = e }
}
/**
 * Updates the in-memory settings at once and saves them asynchronously; values are written exactly
 * as cambia returns them, and clamping happens only on the next load.
 */
fun modificaimpostazionifnz(cambia: (Impostazioni) -> Impostazioni) {
    gloimpostazioni.value = cambia(gloimpostazioni.value)
    gloscope.launch {
        try {
            glodatastore?.edit {
                // DataStore esegue le modifiche una alla volta: ognuna scrive le impostazioni
                // correnti, cosi' un'istantanea piu' vecchia non viene salvata per ultima.
                val v = gloimpostazioni.value
                it[booleanPreferencesKey("grafico")] = v.grafico
                it[intPreferencesKey("tipocodice")] = v.tipocodice
                it[intPreferencesKey("sensibilita")] = v.sensibilita
                it[intPreferencesKey("velocitatx")] = v.velocitatx
                it[intPreferencesKey("frequenzatx")] = v.frequenzatx
                it[intPreferencesKey("segnaliservizio")] = v.segnaliservizio
                it[booleanPreferencesKey("fps60")] = v.fps60
                it[intPreferencesKey("volumetx")] = v.volumetx
                it[intPreferencesKey("metodoaudio")] = v.metodoaudio
                it[intPreferencesKey("volumemic")] = v.volumemic
                it[intPreferencesKey("durataregsec")] = v.durataregsec
                it[intPreferencesKey("motoretono")] = v.motoretono
                it[intPreferencesKey("motoreenergia")] = v.motoreenergia
            }
        } catch (e: Exception) { gloultimoerrore = e }
    }
}
/**
 * Runs dopo immediately when the permission is already granted. Otherwise it stores a single
 * result callback on the activity, so a second request made before the answer replaces the first,
 * and a denial shows the explanation instead of running dopo.
 */
fun richiedipermessofnz(permesso: String, spiegazione: String, dopo: () -> Unit) {
    val a = gloattivita ?: return
    if (a.checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED) { dopo(); return }
    a.richiestapermessorisultato = { ok -> if (ok) dopo() else mostraavvisofnz(spiegazione, true) }
    a.lanciapermesso.launch(permesso)
}
/**
 * Opens the system details screen for this app's package, where the user can grant permissions
 * that were denied.
 */
fun apriimpostazionisistemafnz() {
    val a = gloattivita ?: return
    a.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", a.packageName, null)),
    )
}
fun statopermessofnz(permesso: String): Boolean {
    val a = gloattivita ?: return false
    return a.checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED
}
/**
 * True only when the activity exists and every listed permission is granted.
 */
fun tuttipermessiconcessifnz(): Boolean = glopermessiapp.all { statopermessofnz(it.permesso) }
