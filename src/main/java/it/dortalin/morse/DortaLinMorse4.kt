/*
 * Decodes a chosen audio file on a background coroutine and feeds it, mixed down to mono, into a
 * channel's resampler while publishing progress between 0 and 1. avviafileaudiofnz uses
 * gloricezioneattiva as a busy flag, prepares one channel, then launches decodificaaudiofnz. Its
 * finally block ends the channel stream and clears the flag whatever the outcome.
 * decodificaaudiofnz reads compressed samples with MediaExtractor and pushes them into a
 * MediaCodec decoder. In the same loop it drains the PCM output, and it rebuilds the resampler
 * when the decoder reports a different sample rate.
 */
package it.dortalin.morse

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** 0..1 durante l'elaborazione di un file audio. */
var gloavanzamento = MutableStateFlow(0f)

/** Timeout delle operazioni MediaCodec (µs). */
var glotimeoutcodecus = 10_000L

/** Apre e decodifica l'audio scelto. */
fun avviafileaudiofnz(uri: Uri) {
    // Any nonzero value means a reception is already running, so the call returns without changing
    // any state.
    if (gloricezioneattiva.value != 0) return   // un'operazione per volta
    gloricezioneattiva.value = 2                // 2: ricezione da file
    gloavanzamento.value = 0f

    val canale = creacanalifnz(false, true)[0]
    iniziaregistrazionefnz()
    gloridecodificarichiesta = false
    // The decode runs on Dispatchers.Default, off the main thread, and its Job is kept in
    // glojobricezione.
    glojobricezione = gloscope.launch(Dispatchers.Default) {
        try {
            val ok = decodificaaudiofnz(uri, canale) { gloavanzamento.value = it }
            // A false result covers an unreadable file, a missing activity or extractor, and a
            // file with no audio track.
            if (!ok) mostraavvisofnz("File audio non supportato")
        } catch (e: CancellationException) { throw e }
        catch (e: Throwable) { gloultimoerrore = e; mostraavvisofnz("File audio non supportato") }
        finally {
            // The finally block runs on success, error and cancellation, so every path ends the
            // channel stream and resets the flag to 0.
            canale.terminaflussofnz()
            gloricezioneattiva.value = 0
        }
    }
}

/**
 * Decodifica la prima traccia audio del file, miscela i canali in mono e
 * passa i campioni al ricampionatore del canale. Restituisce false se il
 * file non si può leggere o non contiene audio.
 */
suspend fun decodificaaudiofnz(uri: Uri, canale: Canale, avanzamento: (Float) -> Unit): Boolean {
    val contesto = gloattivita ?: return false
    val estrattoreaudio = canale.estrattoreaudio ?: return false
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    var descrittore: ParcelFileDescriptor? = null
    try {
        // Returning here still reaches the outer finally, which releases the extractor.
        descrittore = contesto.contentResolver.openFileDescriptor(uri, "r") ?: return false
        extractor.setDataSource(descrittore.fileDescriptor)
        var indicetraccia = -1
        var formato: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            // A track with no MIME type falls back to an empty string and counts as non-audio; the
            // loop keeps only the first audio track.
            if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                indicetraccia = i
                formato = f
                break
            }
        }
        if (indicetraccia < 0 || formato == null) return false
        extractor.selectTrack(indicetraccia)
        val mime = formato.getString(MediaFormat.KEY_MIME) ?: return false
        codec = MediaCodec.createDecoderByType(mime)
        codec.configure(formato, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        // These are starting guesses from the container; INFO_OUTPUT_FORMAT_CHANGED may replace
        // them before any PCM is read.
        var canali = if (formato.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
            formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
        var frequenza = if (formato.containsKey(MediaFormat.KEY_SAMPLE_RATE))
            formato.getInteger(MediaFormat.KEY_SAMPLE_RATE) else glofrequenzaaudio
        // A duration of 0 disables progress updates, so the value jumps straight to 1 at the end.
        val durataus = if (formato.containsKey(MediaFormat.KEY_DURATION))
            formato.getLong(MediaFormat.KEY_DURATION) else 0L
        var ricampionatore = RicampionatoreAudio(frequenza, estrattoreaudio)
        var outputfinito = false
        var inputfinito = false
        var pcmencoding = AudioFormat.ENCODING_PCM_16BIT
        // Feeding and draining alternate in one loop, which ends only when an output buffer
        // carries END_OF_STREAM.
        while (!outputfinito) {
            coroutineContext.ensureActive()
            if (!inputfinito) {
                // A negative index means no input buffer was free within the timeout; the next
                // pass tries again.
                val i = codec.dequeueInputBuffer(glotimeoutcodecus)
                if (i >= 0) {
                    val buf = codec.getInputBuffer(i) ?: return false
                    val letti = extractor.readSampleData(buf, 0)
                    if (letti < 0) {
                        // An empty buffer flagged END_OF_STREAM tells the decoder that input is
                        // over, and no further input is queued.
                        codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputfinito = true
                    } else {
                        val tempous = extractor.sampleTime
                        codec.queueInputBuffer(i, 0, letti, tempous, 0)
                        if (durataus > 0L) {
                            // For example, a sample at 30,000,000 µs in a 120,000,000 µs file
                            // reports 0.25; timestamps past the declared duration are clamped to
                            // 1.
                            avanzamento((tempous.toDouble() / durataus).toFloat().coerceIn(0f, 1f))
                        }
                        extractor.advance()
                    }
                }
            }
            val i = codec.dequeueOutputBuffer(info, glotimeoutcodecus)
            if (i >= 0) {
                val buf = codec.getOutputBuffer(i)
                if (buf != null && info.size > 0) {
                    buf.position(info.offset)
                    buf.limit(info.offset + info.size)
                    // The decoded PCM is read in the platform's native byte order.
                    buf.order(ByteOrder.nativeOrder())
                    // 4 = PCM float, altrimenti PCM a 16 bit; i canali vengono mediati in mono
                    if (pcmencoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        val riga = buf.asFloatBuffer()
                        // Only whole frames are averaged, and fewer than canali leftover values
                        // are dropped; stereo floats 0.5 and -0.1 give 0.2.
                        while (riga.remaining() >= canali) {
                            var somma = 0f
                            for (ch in 0 until canali) somma += riga.get()
                            ricampionatore.aggiungifnz(somma / canali)
                        }
                    } else {
                        val riga = buf.asShortBuffer()
                        while (riga.remaining() >= canali) {
                            var somma = 0f
                            // Dividing by 32768 maps shorts onto roughly -1..1, matching the float
                            // path; stereo 16384 and 0 give 0.25.
                            for (ch in 0 until canali) somma += riga.get() / 32768f
                            ricampionatore.aggiungifnz(somma / canali)
                        }
                    }
                }
                // Every dequeued buffer is returned, even an empty one, so the decoder does not
                // run out of output buffers.
                codec.releaseOutputBuffer(i, false)
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputfinito = true
            } else if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // il codec comunica il formato effettivo dell'uscita
                val nuovo = codec.outputFormat
                if (nuovo.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    canali = nuovo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                val nf = if (nuovo.containsKey(MediaFormat.KEY_SAMPLE_RATE))
                    nuovo.getInteger(MediaFormat.KEY_SAMPLE_RATE) else frequenza
                if (nf != frequenza) {
                    // The old resampler is closed before one at the new rate nf takes over.
                    ricampionatore.chiudifnz()
                    ricampionatore = RicampionatoreAudio(nf, estrattoreaudio)
                    frequenza = nf
                }
                pcmencoding = if (nuovo.containsKey(MediaFormat.KEY_PCM_ENCODING))
                    // When the key is absent, the output is read as 16-bit PCM.
                    nuovo.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
            }
        }
        // The resampler is closed only after all decoder output has been drained.
        ricampionatore.chiudifnz()
        avanzamento(1f)
        return true
    } finally {
        // Each cleanup step has its own try, so one failure does not skip the rest; errors are
        // stored in gloultimoerrore instead of being thrown.
        if (codec != null) {
            try { codec.stop() } catch (e: Throwable) { gloultimoerrore = e }
            try { codec.release() } catch (e: Throwable) { gloultimoerrore = e }
        }
        try { extractor.release() } catch (e: Throwable) { gloultimoerrore = e }
        if (descrittore != null) {
            try { descrittore.close() } catch (e: Throwable) { gloultimoerrore = e }
        }
    }
}
