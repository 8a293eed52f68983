package it.dortalin.morse

import android.Manifest
import android.net.Uri
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

// Stato globale dell'avviso (null = nessun avviso attivo) osservato dall'interfaccia
var gloavviso = MutableStateFlow<Avviso?>(null)

// Ultimo errore registrato
var gloultimoerrore: Throwable? = null

// Sorgente (codice) della ricezione attualmente attiva, 0 = nessuna
var gloricezioneattiva = MutableStateFlow(0)

// Job della lettura da file in corso, null se nessuno
var glojobricezione: Job? = null

// Timeout massimo (ms) per la chiusura della lettura da file
var glotimeoutarrestoms = 1000L

// Gestore degli errori non gestiti dalle coroutine (passati a erroregestitofnz)
var glocontrolloerrori = CoroutineExceptionHandler { _, e -> erroregestitofnz(e) }

// Scope dedicato a ogni lavoro asincrono; supervisorJob evita che un errore figlio annulli il resto
var gloscope = CoroutineScope(SupervisorJob() + Dispatchers.Default + glocontrolloerrori)

// Mostra l'avviso all'utente e registra il messaggio
fun mostraavvisofnz(testo: String, conimpostazioni: Boolean = false) {
    gloavviso.value = Avviso(testo, conimpostazioni)
    gloattivita?.let {
        GestoreLog.scrivilogfnz(it, "avviso", "messaggio utente", "WARN", testo)
    }
}

// Traduce un'eccezione in messaggio chiaro: mai stack trace all'utente
fun traduciefnz(e: Throwable?): String {
    return when (e) {
        is SecurityException -> "Permesso negato. Consenti l'accesso dalle impostazioni di sistema."
        is FileNotFoundException -> "File non trovato o non leggibile."
        is OutOfMemoryError -> "Memoria insufficiente. Chiudi altre app e riprova."
        is IllegalStateException ->
            "Risorsa non disponibile: ${e.message ?: "riprova tra poco"}."
        else -> "Errore imprevisto. Riprova."
    }
}

// Gestisce un errore: lo memorizza, lo registra, ferma tutto se manca memoria e avvisa
fun erroregestitofnz(e: Throwable) {
    // Cancellation is normal shutdown rather than a fault, so it is neither recorded nor shown to
    // the user.
    if (e is CancellationException) return
    gloultimoerrore = e
    gloattivita?.let {
        GestoreLog.scrivilogfnz(
            it, "erroregestitofnz",
            "eccezione gestita", "ERRORE", "${e.javaClass.simpleName}: ${e.message ?: ""}"
        )
    }
    if (e is OutOfMemoryError) {
        // Everything is stopped before the alert is built, so that memory is freed first.
        fermatuttofnz()
    }
    mostraavvisofnz(traduciefnz(e))
}

// Riprova fino a "tentativi" volte attendendo "attesams" ms tra un tentativo e l'altro, restituisce null se tutti falliscono
suspend fun <T> ritentafnz(tentativi: Int, attesams: Long, azione: suspend () -> T): T? {
    var ultimo: Throwable? = null
    // With zero or fewer attempts, the action never runs and the stored last error becomes null.
    for (i in 0 until tentativi) {
        try {
            return azione()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the caller ends the retries instead of
            // counting as a failed attempt.
            throw e
        } catch (e: Throwable) {
            ultimo = e
            // There is no wait after the last attempt. For example, 3 attempts with 500 ms waits
            // take at most 1000 ms of waiting.
            if (i < tentativi - 1) {
                delay(attesams)
            }
        }
    }
    gloultimoerrore = ultimo
    return null
}

// Ferma la lettura da file attiva e attende la chiusura entro il timeout
fun fermafileattivifnz() {
    val job = glojobricezione ?: return
    // The field is cleared before waiting, so a repeated call returns at once.
    glojobricezione = null
    try {
        // This blocks the calling thread for up to the timeout. If the timeout expires, the job
        // may still be running.
        runBlocking {
            withTimeoutOrNull(glotimeoutarrestoms) {
                job.cancelAndJoin()
            }
        }
    } catch (e: Throwable) {
        gloultimoerrore = e
    }
}

// Ferma la ricezione incondizionatamente
fun fermaricezionefnz() {
    // This is read before it is reset below, so channels are closed and the stop is logged only if
    // a reception was actually active.
    val eraattiva = gloricezioneattiva.value
    // Each stop runs in its own try so that one failure does not skip the rest. Only the last
    // error is kept.
    try { fermamicrofonofnz() } catch (e: Throwable) { gloultimoerrore = e }
    try { fermafotocamerafnz() } catch (e: Throwable) { gloultimoerrore = e }
    try { fermafileattivifnz() } catch (e: Throwable) { gloultimoerrore = e }
    gloricezioneattiva.value = 0
    if (eraattiva != 0) {
        for (c in glocanali) {
            try { c.terminaflussofnz() } catch (e: Throwable) { gloultimoerrore = e }
        }
        gloattivita?.let {
            GestoreLog.scrivilogfnz(it, "ricezione", "stop", "OK", "")
        }
    }
}

// Ferma qualsiasi attivita in corso e libera le risorse
fun fermatuttofnz() {
    fermaricezionefnz()
    try { fermatrasmissionefnz() } catch (e: Throwable) { gloultimoerrore = e }
}

// Annulla tutte le coroutine avviate in gloscope
fun chiudiscopefnz() {
    fermatuttofnz()
    // Only the children are cancelled, so the scope stays usable for new work.
    gloscope.coroutineContext[Job]?.cancelChildren()
}

// Avvia la ricezione dalla sorgente scelta
fun avviaricezionefnz(sorgente: Int, uri: Uri?) {
    // A request made while a reception is active is silently ignored.
    if (gloricezioneattiva.value != 0) return
    if (glotrasmissioneattiva.value) {
        // Impedisce l'uso contemporaneo della stessa risorsa (microfono/fotocamera)
        if ((sorgente == 1 && glotxrisorsa == 1) || (sorgente == 3 && glotxrisorsa == 2)) {
            mostraavvisofnz("Ferma prima la trasmissione: usa la stessa risorsa.")
            return
        }
    }
    gloattivita?.let {
        GestoreLog.scrivilogfnz(it, "ricezione", "avvio richiesto", "OK", "sorgente $sorgente")
    }
    when (sorgente) {
        1 -> richiedipermessofnz(
            Manifest.permission.RECORD_AUDIO,
            "Il microfono serve per ascoltare i segnali. " +
            "Consenti l'accesso dalle impostazioni di sistema."
        ) { avviamicrofonofnz() }
        // A file source without a uri does nothing and shows no alert.
        2 -> if (uri != null) avviafileaudiofnz(uri)
        3 -> richiedipermessofnz(
            Manifest.permission.CAMERA,
            "La fotocamera serve per vedere i segnali luminosi. " +
            "Consenti l'accesso dalle impostazioni di sistema."
        ) { avviafotocamerafnz() }
        4 -> if (uri != null) avviafilevideofnz(uri)
    }
}
