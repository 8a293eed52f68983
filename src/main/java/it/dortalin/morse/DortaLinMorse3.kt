/*
 * Captures mono float audio from the microphone on a dedicated thread, passes each fixed-size
 * block to the audio channel's extractor and copies it into a ring buffer so the same audio can be
 * read again later. Rereading, engine comparison and WAV export all start from
 * snapshotregistrazionefnz, which copies the ring in time order under gloreglock.
 * avviamicrofonofnz resets the ring and flags, opens an AudioRecord with retries and starts the
 * thread running leggimicfnz. fermamicrofonofnz clears glomicattivo and waits briefly for that
 * thread. A reread requested during live capture is handed to the microphone thread; when stopped
 * it runs in a coroutine guarded by gloridecodificaincorso.
 */
package it.dortalin.morse

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Microfono dal vivo con la registrazione per la rilettura, salvataggio
 * della registrazione e confronto dei motori.
 */

var glofrequenzaaudio = 48000
/**
 * Samples per processing block; at 48000 Hz the 480 samples are 10 ms of audio.
 */
var globloccoaudio = 480

/** Tentativi di apertura del microfono. */
var glotentativimic = 3
/**
 * Pause in milliseconds between microphone opening attempts, passed to ritentafnz together with
 * glotentativimic.
 */
var gloattesamicms = 500L
/**
 * Minimum number of blocks the AudioRecord buffer must hold: 480 samples × 4 bytes per float × 8 =
 * 15360 bytes.
 */
var globuffermicblocchi = 8

/**
 * Volatile because it is cleared from other threads and polled by the microphone thread's loop to
 * end capture.
 */
@Volatile var glomicattivo: Boolean = false

/** Ring buffer della registrazione per la rilettura. */
var gloregpos = 0
/**
 * gloregpos is the next write index; gloregscritti counts valid samples up to the capacity, and
 * once it equals the capacity the oldest sample sits at gloregpos.
 */
var gloregscritti = 0

/** Vero se c'e' una rilettura in corso (evita rilanci paralleli). */
@Volatile var gloridecodificaincorso = false

/** Vero se e' stata chiesta da UI una rilettura della registrazione dal vivo. */
@Volatile var gloridecodificarichiesta = false

/** Thread del microfono (per poterne aspettare la fine). */
var glothreadmic: Thread? = null
/**
 * Longest time fermamicrofonofnz waits in join for the microphone thread.
 */
var glotimeoutthreadmicms = 500L

/** Metodo di decodifica usato dal microfono DAL VIVO. */
var glometodoaudiolive = MutableStateFlow(0)

/** Volume del microfono in percento (100 = invariato). */
var glovolumemiclive = MutableStateFlow(100)
/**
 * Bounds for the microphone volume percentage, from 20 to 400.
 */
var glovolumemicmin = 20
var glovolumemicmax = 400
/**
 * Recording duration limits in seconds; at 48 kHz the buffer ranges from 720000 to 5760000 floats.
 */
var gloduratamin = 15
var gloduratamax = 120
/**
 * Fill fraction of the ring, from 0 to 1, published for display.
 */
var glocapacitareg = MutableStateFlow(0f)

/**
 * One lock guards the buffer, gloregpos and gloregscritti together so a snapshot never sees a
 * half-updated ring.
 */
val gloreglock = Any()
var gloregbuffer = FloatArray(0)

fun iniziaregistrazionefnz() {
    synchronized(gloreglock) {
        // The stored duration is clamped first, for example 30 s gives 48000 × 30 = 1440000
        // samples.
        val durata = gloimpostazioni.value.durataregsec.coerceIn(gloduratamin, gloduratamax)
        gloregbuffer = FloatArray(glofrequenzaaudio * durata)
        gloregpos = 0
        gloregscritti = 0
    }
    // Reset outside the lock; it is only a display value.
    glocapacitareg.value = 0f
}

fun aggiungiregistrazionefnz(buf: FloatArray, n: Int) {
    synchronized(gloreglock) {
        val cap = gloregbuffer.size
        // Before iniziaregistrazionefnz has allocated a buffer the capacity is 0 and samples are
        // dropped.
        if (cap == 0) return
        for (i in 0 until n) {
            gloregbuffer[gloregpos] = buf[i]
            // Writes wrap to index 0, overwriting the oldest samples once the ring is full.
            gloregpos++
            if (gloregpos >= cap) gloregpos = 0
        }
        // Saturates at capacity, for example cap 100, 95 written, n 10 gives 100.
        if (gloregscritti < cap) gloregscritti = min(cap, gloregscritti + n)
    }
    // Capacity and count are read again outside the lock only to compute the displayed fraction.
    val cap2 = gloregbuffer.size
    if (cap2 > 0) glocapacitareg.value = (gloregscritti.toFloat() / cap2).coerceIn(0f, 1f)
}

/** Copia la registrazione in ordine cronologico (primo campione salvato -> ultimo). */
fun snapshotregistrazionefnz(): FloatArray {
    synchronized(gloreglock) {
        val cap = gloregbuffer.size
        // Empty result when nothing is allocated or recorded; callers treat an empty array as
        // nothing to do.
        if (cap == 0 || gloregscritti == 0) return FloatArray(0)
        val out = FloatArray(gloregscritti)
        // Not yet wrapped: the valid samples are simply the first gloregscritti entries.
        if (gloregscritti < cap) {
            System.arraycopy(gloregbuffer, 0, out, 0, gloregscritti)
        } else {
            // Wrapped: oldest part runs from gloregpos to the end, then 0 up to gloregpos; with
            // cap 10 and pos 3 it copies indices 3–9 and then 0–2.
            val fine = cap - gloregpos
            System.arraycopy(gloregbuffer, gloregpos, out, 0, fine)
            System.arraycopy(gloregbuffer, 0, out, fine, gloregpos)
        }
        return out
    }
}

/**
 * Chiede la rilettura della registrazione.
 * In ricezione dal microfono la fa il thread del microfono a fine blocco (mai
 * mentre scrive il ring buffer); da fermo la rilegge in background col canale
 * audio.
 */
fun richiediridecodificafnz() {
    // During live capture only a flag is set; the microphone thread performs the reread between
    // blocks.
    if (gloricezioneattiva.value == 1 && glomicattivo) {
        gloridecodificarichiesta = true
        return
    }
    // Any nonzero reception state other than live microphone leaves the request ignored.
    if (gloricezioneattiva.value != 0) return
    val buf = snapshotregistrazionefnz()
    if (buf.isEmpty()) return
    // Without a channel marked peraudio there is nothing to replay into.
    val ch = glocanali.firstOrNull { it.peraudio } ?: return
    // A reread already running wins and this request is dropped; the flag is cleared in finally
    // even on error.
    if (gloridecodificaincorso) return
    gloridecodificaincorso = true
    gloscope.launch {
        try { ripassabufferfnz(ch, buf) } catch (t: Throwable) {
            gloultimoerrore = t
        } finally {
            gloridecodificaincorso = false
        }
    }
}

/**
 * Replays stored samples through the channel's extractor in whole blocks, with timestamps in
 * milliseconds derived from the count of samples processed.
 */
fun ripassabufferfnz(canale: Canale, campioni: FloatArray) {
    // The channel is prepared for rereading before its extractor is fetched; a null extractor ends
    // the replay.
    canale.preparariletturafnz()
    val est = canale.estrattoreaudio ?: return
    val lettura = FloatArray(globloccoaudio)
    var elaborati = 0L
    var pos = 0
    // A trailing partial block is ignored, for example 1000 samples with 480 per block process 960
    // and skip 40.
    while (pos + lettura.size <= campioni.size) {
        System.arraycopy(campioni, pos, lettura, 0, lettura.size)
        // Timestamp from samples so far, for example after two blocks 960 / 48000 × 1000 = 20 ms.
        est.elaborablocco(lettura, lettura.size, 1000.0 * elaborati / glofrequenzaaudio)
        elaborati += lettura.size
        pos += lettura.size
    }
    // The identifier is finished once, after the last block.
    canale.identificatore.terminafnz()
    gloattivita?.let {
        GestoreLog.scrivilogfnz(
            it, "ricezione", "rilettura metodo", "OK",
            "metodo ${glometodoaudiolive.value} campioni ${campioni.size}"
        )
    }
}

/** Riquadro di confronto dei motori: visibilita' e risultati. */
var glomostraconfronto = MutableStateFlow(false)
var glorisultaticonfronto = MutableStateFlow<List<RisultatoMotore>>(emptyList())

/**
 * Euristica di qualita' della decodifica, usata nel confronto dei motori:
 * premia lettere e cifre e punisce i '?' (simboli non riconosciuti).
 * Piu' alto = migliore.
 */
fun punteggioconfrontofnz(t: String): Int {
    // Blank text scores -1000, while a nonblank text scores letters and digits minus twice the
    // question marks, for example "AB?" gives 2 − 2 = 0; other characters count zero.
    if (t.isBlank()) return -1000
    var buoni = 0
    var interrogativi = 0
    for (c in t) {
        if (c == '?') interrogativi++
        else if (c.isLetterOrDigit()) buoni++
    }
    return buoni - 2 * interrogativi
}

/**
 * Ridecodifica l'audio gia' in memoria con i motori da 1 a 5 in silenzioso.
 * Sceglie il migliore secondo punteggioconfrontofnz, lo imposta come motore
 * nelle impostazioni, ripassa il buffer col canale audio e apre il riquadro di
 * confronto con i risultati.
 * Si chiama da fermi.
 */
fun confrontamotorifnz() {
    // Comparison needs reception stopped so the ring is not being written.
    if (gloricezioneattiva.value != 0) {
        mostraavvisofnz("Ferma prima la ricezione, poi confronta i motori sull'audio registrato.")
        return
    }
    val buf = snapshotregistrazionefnz()
    if (buf.isEmpty()) {
        mostraavvisofnz("Nessuna registrazione in memoria da confrontare (avvia prima una ricezione).")
        return
    }
    if (gloridecodificaincorso) return
    gloridecodificaincorso = true
    gloscope.launch {
        try {
            val testi = mutableListOf<String>()
            // Each engine gets a fresh silent channel so results do not mix between engines.
            for (motore in 1..5) {
                val ch = Canale("confronto", true)
                ch.silenzioso = true
                // The forced engine is set only while this channel processes the audio and cleared
                // in finally so later channels are not affected.
                gloengineforzato = motore
                try {
                    val est = ch.estrattoreaudio
                    if (est != null) {
                        val lettura = FloatArray(globloccoaudio)
                        var elaborati = 0L
                        var pos = 0
                        while (pos + lettura.size <= buf.size) {
                            System.arraycopy(buf, pos, lettura, 0, lettura.size)
                            est.elaborablocco(lettura, lettura.size,
                                1000.0 * elaborati / glofrequenzaaudio)
                            elaborati += lettura.size
                            pos += lettura.size
                        }
                        ch.identificatore.terminafnz()
                    }
                } finally {
                    gloengineforzato = 0
                }
                // Texts are stored in engine order, so engine m is at index m − 1.
                testi.add(ch.testo.trim())
            }
            // Strict comparison makes ties go to the lowest engine number; if every text is blank,
            // engine 1 wins.
            var migliore = 1
            var punti = Int.MIN_VALUE
            for (motore in 1..5) {
                val p = punteggioconfrontofnz(testi[motore - 1])
                if (p > punti) { punti = p; migliore = motore }
            }
            val risultati = (1..5).map { m ->
                RisultatoMotore(
                    m,
                    glonomimotori[m],
                    testi[m - 1].ifEmpty { "(niente)" },
                    m == migliore
                )
            }
            glorisultaticonfronto.value = risultati
            glomostraconfronto.value = true
            // Imposta il migliore come motore attivo.
            modificaimpostazionifnz {
                // The winner becomes both motoretono and motoreenergia.
                it.copy(motoretono = migliore, motoreenergia = migliore)
            }
            glometodoaudiolive.value = 1
            // Ripassa il buffer col motore scelto.
            val ch = glocanali.firstOrNull { it.peraudio }
            if (ch != null) {
                // A failure of this replay is recorded but does not undo the results already
                // shown.
                try { ripassabufferfnz(ch, buf) } catch (t: Throwable) {
                    gloultimoerrore = t
                }
            }
            gloattivita?.let {
                GestoreLog.scrivilogfnz(
                    it, "ricezione", "confronto motori", "OK",
                    "campioni ${buf.size} migliore ${glonomimotori[migliore]}"
                )
            }
        } catch (t: Throwable) {
            gloultimoerrore = t
            // Cleared here too in case the failure happened outside the inner try.
            gloengineforzato = 0
            mostraavvisofnz("Impossibile confrontare i motori.")
        } finally {
            gloridecodificaincorso = false
        }
    }
}

fun avviamicrofonofnz() {
    // Starts only from the idle state, and marks live microphone reception at once so a second
    // call returns.
    if (gloricezioneattiva.value != 0) return
    gloricezioneattiva.value = 1
    val ch = creacanalifnz(false, true)[0]
    // The ring and the reread flag are reset before glomicattivo is set, so the new session starts
    // with an empty recording.
    iniziaregistrazionefnz()
    gloridecodificarichiesta = false
    glomicattivo = true
    gloscope.launch {
        val tentativo = ritentafnz(glotentativimic, gloattesamicms) { apririsorsamicfnz() }
        // After every attempt fails, the error is shown and reception goes back to idle.
        if (tentativo == null) {
            mostraavvisofnz("Microfono non disponibile: ${traduciefnz(gloultimoerrore)}")
            glomicattivo = false
            gloricezioneattiva.value = 0
            return@launch
        }
        // If a stop arrived while the microphone was being opened, the record is released and no
        // thread starts.
        if (!glomicattivo) { tentativo.release(); return@launch }
        val th = Thread { leggimicfnz(tentativo, ch) }
        // Maximum Java priority, raised further by leggimicfnz to the urgent audio level.
        th.priority = Thread.MAX_PRIORITY
        th.name = "morsemicrofono"
        glothreadmic = th
        th.start()
    }
}

fun apririsorsamicfnz(): AudioRecord {
    val prop = gloattivita?.getSystemService(AudioManager::class.java)
        ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
    // Preferisci la sorgente grezza (9) senza eco cancellato e soppressione
    // rumore, se il telefono dice di supportarla; altrimenti
    // VOICE_RECOGNITION (6).
    val sorgente = if (prop == "true") MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION
    val formato = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
        .setSampleRate(glofrequenzaaudio)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build()
    // Buffer size in bytes is the larger of the platform minimum and 15360 bytes (eight 480-sample
    // float blocks).
    val buffer = maxOf(
        AudioRecord.getMinBufferSize(
            glofrequenzaaudio, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT
        ),
        globloccoaudio * 4 * globuffermicblocchi
    )
    val rec = AudioRecord.Builder()
        .setAudioSource(sorgente)
        .setAudioFormat(formato)
        .setBufferSizeInBytes(buffer)
        .build()
    // An uninitialised record is released before throwing so the attempt fails without holding the
    // microphone.
    if (rec.state != AudioRecord.STATE_INITIALIZED) {
        rec.release()
        throw IllegalStateException("microfono occupato")
    }
    rec.startRecording()
    // The same applies when recording does not actually start.
    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        rec.release()
        throw IllegalStateException("microfono occupato")
    }
    return rec
}

fun leggimicfnz(rec: AudioRecord, canale: Canale) {
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
    val est = canale.estrattoreaudio
    val lettura = FloatArray(globloccoaudio)
    var elaborati = 0L
    try {
        // Il ciclo gira finche' il microfono non viene fermato.
        while (glomicattivo && est != null) {
            // Rilettura chiesta da UI: a fine blocco, mentre nessuno
            // scrive il ring buffer.
            if (gloridecodificarichiesta) {
                gloridecodificarichiesta = false
                try { ripassabufferfnz(canale, snapshotregistrazionefnz()) }
                catch (t: Throwable) { gloultimoerrore = t }
            }
            var letti = 0
            // Blocking reads may return fewer samples, so the block is filled in steps; a stop
            // interrupts the filling.
            while (letti < lettura.size && glomicattivo) {
                val x = rec.read(lettura, letti, lettura.size - letti, AudioRecord.READ_BLOCKING)
                // Negative values are AudioRecord error codes and end capture through the catch
                // below.
                if (x < 0) throw IllegalStateException("lettura del microfono interrotta")
                letti += x
            }
            // A partial block left by a stop is discarded; the loop condition then ends capture.
            if (letti != lettura.size) continue
            // Applica il volume del microfono.
            val v = (glovolumemiclive.value / 100.0).toFloat()
            if (v != 1f) for (i in 0 until letti) lettura[i] = (lettura[i] * v).coerceIn(-1f, 1f)
            // Samples are recorded after the gain, so rereads and saved WAVs match what was
            // decoded live.
            aggiungiregistrazionefnz(lettura, letti)
            est.elaborablocco(lettura, letti, 1000.0 * elaborati / glofrequenzaaudio)
            elaborati += letti
        }
    } catch (t: Throwable) {
        // An error ends reception and resets state before it is reported.
        glomicattivo = false
        gloricezioneattiva.value = 0
        erroregestitofnz(t)
    } finally {
        // stop may throw; its error is recorded and release still runs.
        try { rec.stop() } catch (t: Throwable) {
            gloultimoerrore = t
        }
        rec.release()
    }
}

fun fermamicrofonofnz() {
    glomicattivo = false
    val th = glothreadmic
    glothreadmic = null
    // Joining is skipped when called from the microphone thread itself, which would otherwise wait
    // on itself.
    if (th != null && th != Thread.currentThread()) {
        try {
            // The wait is bounded, so the thread may still be finishing when this returns.
            th.join(glotimeoutthreadmicms)
        } catch (t: InterruptedException) {
            gloultimoerrore = t
        }
    }
}
// ============================================================================
// SALVATAGGIO DELLA REGISTRAZIONE
// ----------------------------------------------------------------------------
// La registrazione del microfono si scrive in WAV e si condivide; per le
// sorgenti file si condivide il file selezionato.
// ============================================================================

fun scriviwavfnz(file: File, campioni: FloatArray, fs: Int) {
    // Two bytes per sample for 16-bit mono PCM.
    val dati = campioni.size * 2                       // PCM 16 bit mono
    BufferedOutputStream(file.outputStream()).use {
        fun ascii(s: String) = it.write(s.toByteArray(Charsets.UTF_8))
        fun le32(x: Int) { it.write(x and 0xFF); it.write((x shr 8) and 0xFF); it.write((x shr 16) and 0xFF); it.write((x shr 24) and 0xFF) }
        fun le16(x: Int) { it.write(x and 0xFF); it.write((x shr 8) and 0xFF) }
        // The RIFF size is 36 header bytes after this field plus the data.
        ascii("RIFF"); le32(36 + dati); ascii("WAVE")
        // 16-byte fmt chunk, format 1 for integer PCM, one channel.
        ascii("fmt "); le32(16); le16(1); le16(1)
        // Byte rate fs × 2, block alignment 2 bytes, 16 bits per sample.
        le32(fs); le32(fs * 2); le16(2); le16(16)
        ascii("data"); le32(dati)
        for (c in campioni) {
            // Scaling then clamping, for example 0.5 gives 16383 and 1.2 is clamped to 32767.
            val v = (c * 32767f).toInt().coerceIn(-32768, 32767)
            // Little-endian order: low byte first.
            le16(v and 0xFFFF)
        }
    }
}

fun salvaregistrazionefnz(ctx: Context) {
    val src = glosorgente.value
    when (src) {
        // File sources share the chosen URI; source 2 is typed as audio and source 4 as video.
        2, 4 -> {
            // Sorgenti file: si offre la condivisione del file selezionato.
            val uri = glofileselezionato.value
            if (uri == null) { mostraavvisofnz("Nessun file da salvare."); return }
            try {
                val invio = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = if (src == 2) "audio/*" else "video/*"
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                ctx.startActivity(
                    android.content.Intent.createChooser(invio, "Salva registrazione")
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (t: Throwable) {
                gloultimoerrore = t
                mostraavvisofnz("Impossibile condividere il file.")
            }
        }
        // Source 3 has no save path and only shows a notice.
        3 -> mostraavvisofnz(
            "Il salvataggio del video dalla fotocamera non e' ancora disponibile: " +
            "usa la sorgente File video."
        )
        else -> { // Microfono
            // Every source other than 2, 3 and 4 is treated as the microphone and writes the ring
            // snapshot to a WAV.
            val buf = snapshotregistrazionefnz()
            if (buf.isEmpty()) { mostraavvisofnz("Nessuna registrazione in memoria (avvia prima il microfono)."); return }
            gloscope.launch {
                try {
                    // The name has one-second resolution, so two saves in the same second write
                    // the same file.
                    val nome = "registrazione_" +
                        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY).format(Date()) + ".wav"
                    val file = File(ctx.filesDir, nome)
                    scriviwavfnz(file, buf, glofrequenzaaudio)
                    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", file)
                    val invio = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "audio/wav"
                        putExtra(android.content.Intent.EXTRA_STREAM, uri)
                        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // The chooser is started from gloattivita, not ctx, so nothing is shown when
                    // there is no activity.
                    gloattivita?.startActivity(
                        android.content.Intent.createChooser(invio, "Salva registrazione")
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    gloattivita?.let { attivita ->
                        GestoreLog.scrivilogfnz(
                            attivita, "ricezione", "salva registrazione", "OK",
                            "$nome campioni ${buf.size}"
                        )
                    }
                } catch (t: Throwable) {
                    gloultimoerrore = t
                    mostraavvisofnz("Impossibile salvare la registrazione.")
                }
            }
        }
    }
}
