/*
 * Drives the file sources end to end with Robolectric shadows in place of real media. prepara
 * writes a small file, maps every file descriptor opened on it to one fake data source, and
 * registers a PCM decoder that copies input to output. Each test then registers tracks for that
 * source, picks the file through the picker result and presses Analizza. Tracks must be registered
 * before the analysis, and the shadows are reset after each test so tracks do not carry over.
 */
package it.dortalin.morse

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

// J4 e J6: analisi di un file audio e di un file video scelti dal selettore.
@RunWith(RobolectricTestRunner::class)
class FileTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()
    /**
     * Set in prepara. Every track and frame is registered under its string form.
     */
    lateinit var file: Uri

    @Before fun prepara() {
        azzerastatofnz()
        // The 16 zero bytes only make the file exist. What gets analysed is the track registered
        // for its path.
        file = Uri.fromFile(File(regola.activity.cacheDir, "segnale.bin").apply { writeBytes(ByteArray(16)) })
        // Ogni descrittore aperto sul file è la stessa sorgente dei campioni finti.
        DataSource.setFileDescriptorTransform { _, _ -> file.toString() }
        // Decoder PCM: i byte passano come sono.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(9600, 9600) { dentro, fuori -> fuori.put(dentro) })
    }

    @After fun pulisci() { fermatuttofnz(); ShadowMediaExtractor.reset(); ShadowMediaMetadataRetriever.reset(); DataSource.reset() }

    // Traccia audio PCM a 16 bit con il tono del testo.
    fun tracciaaudiofnz(testo: String, codice: Int) {
        // Tone samples lie within ±0.5, so × 32767 gives 16-bit values up to about 16383.
        val tono = tonofnz(testo, codice)
        val pcm = ByteBuffer.allocate(tono.size * 2).order(ByteOrder.nativeOrder())
        for (c in tono) pcm.putShort((c * 32767).toInt().toShort())
        val formato = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, glofrequenzaaudio, 1)
        // Duration in microseconds: 48000 samples at 48000 Hz give 1,000,000.
        formato.setLong(MediaFormat.KEY_DURATION, tono.size * 1_000_000L / glofrequenzaaudio)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()), formato, pcm.array())
    }

    fun sceglifnz(sorgente: String) {
        regola.onNodeWithText(sorgente).performClick()
        // Opens the picker. receiveResult then answers the pending request with RESULT_OK and the
        // file's Uri.
        regola.onNodeWithText("Scegli da galleria").performScrollTo().performClick()
        val attivita = shadowOf(regola.activity)
        attivita.receiveResult(attivita.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        // The picked file's name appears in the UI.
        regola.onNodeWithText("segnale.bin").assertExists()
    }

    fun analizzafnz() {
        regola.onNodeWithText("Analizza").performScrollTo().performClick()
        // The reception state returns to 0 when analysis ends; the wait lasts up to 30 s.
        regola.waitUntil(30000) { gloricezioneattiva.value == 0 }
    }

    @Test fun fileAudioAColpiENonSupportato() {
        tracciaaudiofnz("SOS", 2)
        sceglifnz("File audio")
        analizzafnz()
        // Progress reaches 1, and the tap-code SOS is archived with the code "Colpi".
        assertEquals(1f, gloavanzamento.value)
        assertEquals("SOS", glocronologia.value.last().testo)
        assertEquals("Colpi", glocronologia.value.last().codice)

        // A file with only a video track is reported as unsupported audio.
        ShadowMediaExtractor.reset()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()), MediaFormat.createVideoFormat("video/avc", 64, 48), ByteArray(0))
        analizzafnz()
        assertEquals("File audio non supportato", gloavviso.value?.testo)
    }

    @Test fun fileVideoAnteprimaEDueCanali() {
        // One frame for the preview; its 64x48 size gives the aspect ratio checked below.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(regola.activity, file), 0L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        tracciaaudiofnz("CQ", 1)
        sceglifnz("File video")
        regola.waitUntil(5000) { glofotogrammaanteprima.value != null }
        assertEquals(64f / 48f, gloaspettoanteprima.value)
        analizzafnz()
        // A video with an audio track is analysed as two channels, light and audio, and the shown
        // channel follows the selection.
        assertTrue(gloduecanali.value)
        regola.onNodeWithText("Mostra:").performScrollTo()
        regola.onNodeWithText("Luce").performClick()
        assertEquals("Luce", glocanalevisibile!!.nome)
        regola.onNodeWithText("Audio").performClick()
        assertEquals("Audio", glocanalevisibile!!.nome)
        assertEquals("CQ", glostatoricezione.value.testo.trim())

        // Un video senza tracce leggibili avvisa.
        ShadowMediaExtractor.reset()
        analizzafnz()
        assertEquals("Nessun segnale riconoscibile nel video", gloavviso.value?.testo)
    }
}
