package it.dortalin.morse

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Nomi del registro dei test: preferenze, chiavi, file e voci conservate.
var gloprefslog = "registrotest"
var glochiavelogattivo = "logattivo"
var glochiavelogcartella = "logcartella"
var glonomefilelog = "registrotest.json"
var glonomefilelogdanneggiato = "registrotest_danneggiato.json"
var glomaxvocilog = 2000

/**
 * Gestione del log diagnostico.
 *
 *  - le voci sono salvate in un file JSON nella cartella privata dell'app;
 *  - un crash handler registra le eccezioni non gestite;
 *  - spento di default: si attiva esplicitamente.
 *
 * Per ciascuna voce:
 *   { "data_ora": <istante>, "sessione": <istante della prima scrittura>,
 *     "versione": <codice>, "dove": <chi parla>, "azione": <cosa fa>,
 *     "esito": <esito>, "dettaglio": <testo> }
 *
 * Conservazione: oltre la soglia le voci piu' vecchie cadono,
 * gli errori e gli avvisi restano.
 */
object GestoreLog {

    private fun prefsfnz(contesto: Context): SharedPreferences =
        contesto.getSharedPreferences(gloprefslog, Context.MODE_PRIVATE)

    /** Stato del log come flusso osservabile (grafica). */
    var statoattivo: MutableStateFlow<Boolean> = MutableStateFlow(false)

    fun logattivofnz(contesto: Context): Boolean =
        prefsfnz(contesto).getBoolean(glochiavelogattivo, false)

    private fun percorsofnz(contesto: Context) =
        File(contesto.filesDir, glonomefilelog)

    private fun percorsodanneggiatofnz(contesto: Context) =
        File(contesto.filesDir, glonomefilelogdanneggiato)

    /** Log vigente (o il danneggiato risparmiato); per condivisione e cartella. */
    private fun fileattivofnz(contesto: Context): File? {
        val percorso = percorsofnz(contesto)
        if (percorso.exists()) return percorso
        val danneggiato = percorsodanneggiatofnz(contesto)
        return if (danneggiato.exists()) danneggiato else null
    }

    fun fileesistefnz(contesto: Context): Boolean =
        fileattivofnz(contesto) != null

    /** File di log vigente (o il danneggiato risparmiato). */
    fun filelogfnz(contesto: Context): File? =
        fileattivofnz(contesto)

    /**
     * True only when the main log is missing and a damaged copy exists.
     */
    fun contenutodanneggiatofnz(contesto: Context): Boolean =
        !percorsofnz(contesto).exists() && percorsodanneggiatofnz(contesto).exists()

    private val formatodataora =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY)

    /** Istante della prima scrittura, calcolato una sola volta. */
    private var sessione: String? = null
    /**
     * The value is computed once per process, so every entry written by that process shares the
     * same "sessione".
     */
    private fun sessionefnz(): String =
        sessione ?: formatodataora.format(Date()).also { sessione = it }

    // Accensione e spegnimento

    fun attivafnz(contesto: Context) {
        // Si accende prima il log, poi si registra l'attivazione stessa.
        prefsfnz(contesto).edit().putBoolean(glochiavelogattivo, true).apply()
        statoattivo.value = true
        // apply() updates the in-memory preferences at once, so the check in scrivilogfnz already
        // sees true here.
        scrivilogfnz(contesto, "GestoreLog", "attivazione log", "OK", "avvio registrazione")
    }

    fun disattivafnz(contesto: Context) {
        prefsfnz(contesto).edit().putBoolean(glochiavelogattivo, false).apply()
        statoattivo.value = false
        // Turning the log off this way also deletes the damaged copy.
        eliminafnz(contesto)
    }

    /** Spegne il log senza cancellare il file. */
    fun disattivasenzaeliminafnz(contesto: Context) {
        prefsfnz(contesto).edit().putBoolean(glochiavelogattivo, false).apply()
        statoattivo.value = false
    }

    // Registrazione

    @Synchronized
    fun scrivilogfnz(
        contesto: Context,
        dove: String,
        azione: String,
        esito: String,
        dettaglio: String
    ) {
        // When the log is off, nothing is read or written. Because of this check, attivafnz must
        // set the flag before its own entry is written.
        if (!logattivofnz(contesto)) return
        try {
            val nuovo = JSONObject().apply {
                put("data_ora", formatodataora.format(Date()))
                put("sessione", sessionefnz())
                put("versione", gloversione)
                put("dove", dove)
                put("azione", azione)
                put("esito", esito)
                put("dettaglio", dettaglio)
            }
            val percorso = percorsofnz(contesto)
            // Each write reads the whole file, appends one entry and rewrites everything. The cost
            // grows with the number of entries kept.
            var vocilog = JSONArray()
            if (percorso.exists()) {
                try {
                    vocilog = JSONArray(percorso.readText())
                } catch (e: Exception) {
                    // Contenuto illeggibile: si riparte da zero e si conserva
                    // il cattivo contenuto al suo fianco.
                    try {
                        // Any earlier damaged copy is replaced. The main log then restarts with
                        // only the new entry.
                        percorso.copyTo(
                            percorsodanneggiatofnz(contesto),
                            overwrite = true
                        )
                    } catch (e2: Exception) { /* (si riparte) */ }
                    vocilog = JSONArray()
                }
            }
            vocilog.put(nuovo)
            // Scrittura su file temporaneo, poi rinomina sul definitivo.
            val temporaneo =
                File(percorso.parentFile, glonomefilelog + ".tmp")
            // A partial write is left in the .tmp file rather than in the log itself.
            temporaneo.writeText(ruotafnz(vocilog).toString())
            temporaneo.renameTo(percorso)
        } catch (e: Exception) {
            // Failures are stored, not thrown, so logging never interrupts the caller. The crash
            // handler relies on this as well.
            gloultimoerrore = e
        }
    }

    /** Oltre la soglia scarta le voci piu' vecchie, tranne errori e avvisi. */
    private fun ruotafnz(vocilog: JSONArray): JSONArray {
        // At or below glomaxvocilog entries the array is returned as is. Above it, the first
        // length minus glomaxvocilog entries (the oldest) are dropped unless their esito is
        // "ERRORE" or "WARN". For example, with 105 entries and a threshold of 100, indexes 0–4
        // are candidates for dropping. Because errors and warnings always stay, the result can
        // still exceed the threshold.
        if (vocilog.length() <= glomaxvocilog) return vocilog
        val dascartare = vocilog.length() - glomaxvocilog
        val conservati = JSONArray()
        for (i in 0 until vocilog.length()) {
            val voce = vocilog.getJSONObject(i)
            val esito = voce.optString("esito")
            // Si serba: le piu' recenti, gli errori e gli avvisi.
            if (i >= dascartare || esito == "ERRORE" || esito == "WARN") {
                conservati.put(voce)
            }
        }
        return conservati
    }

    // Cattura delle eccezioni non gestite

    fun installacrashhandlerfnz(contesto: Context) {
        val applicativo = contesto.applicationContext
        // Aligns the observable state with the stored flag when the app starts.
        statoattivo.value = logattivofnz(applicativo)
        val predecessore =
            Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { fil: Thread, eccezione: Throwable ->
            try {
                scrivilogfnz(
                    applicativo,
                    "crash_handler",
                    "eccezione non gestita",
                    "ERRORE",
                    eccezione.stackTraceToString().take(4000)
                )
            } catch (e: Throwable) { /* il gestore non deve fallire */ }
            // The previous handler is called after logging, so normal crash handling still runs.
            predecessore?.uncaughtException(fil, eccezione)
        }
    }

    // Condivisione

    fun condividifnz(contesto: Context): Boolean {
        // Falls back to the damaged copy when the main log is missing.
        val percorso = fileattivofnz(contesto) ?: return false
        return try {
            val uri = FileProvider.getUriForFile(
                contesto,
                "${contesto.packageName}.provider",
                percorso
            )
            val invio = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            contesto.startActivity(
                Intent.createChooser(invio, "Condividi log")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            gloultimoerrore = e
            false
        }
    }

    fun eliminafnz(contesto: Context) {
        // Elimina sia il log sia la copia danneggiata; gli errori sono ignorati.
        try {
            percorsofnz(contesto).delete()
        } catch (e: Exception) { /* (cosmetico) */ }
        try {
            percorsodanneggiatofnz(contesto).delete()
        } catch (e: Exception) { /* (cosmetico) */ }
    }

    // Salvataggio in cartella

    private fun percorsosalvataggiofnz(contesto: Context): String =
        prefsfnz(contesto).getString(glochiavelogcartella, "") ?: ""

    fun impostapercorsosalvataggiofnz(contesto: Context, uristring: String) {
        prefsfnz(contesto).edit().putString(glochiavelogcartella, uristring).apply()
    }

    /** URI della cartella salvata, solo se il permesso di scrittura persistente e' ancora valido. */
    fun percorsosalvataggiovalidofnz(contesto: Context): Uri? {
        val testo = percorsosalvataggiofnz(contesto)
        if (testo.isEmpty()) return null
        val percorso = Uri.parse(testo)
        // A stored URI without a persisted write permission counts as no folder.
        return contesto.contentResolver.persistedUriPermissions
            .any { it.uri == percorso && it.isWritePermission }
            .let { if (it) percorso else null }
    }

    /**
     * Salva il log vigente nella cartella scelta, sovrascrivendo
     * l'eventuale file omonimo.
     */
    fun salvainsaffnz(contesto: Context, cartellauri: Uri, file: File? = null, tipo: String = "application/json"): Boolean {
        // Saves the given file, else the log or, when the main log is missing, the damaged copy.
        val percorso = file ?: fileattivofnz(contesto) ?: return false
        return try {
            val cartella = DocumentFile.fromTreeUri(contesto, cartellauri)
                ?: return false
            // Si elimina l'omonimo, altrimenti il sistema creerebbe "nome (1).json".
            cartella.findFile(percorso.name)?.delete()
            val bersaglio = cartella.createFile(
                tipo,
                percorso.name
            ) ?: return false
            contesto.contentResolver.openOutputStream(bersaglio.uri)?.use { destinazione ->
                FileInputStream(percorso).use { sorgente ->
                    sorgente.copyTo(destinazione)
                }
            }
            true
        } catch (e: Exception) {
            gloultimoerrore = e
            false
        }
    }
}
