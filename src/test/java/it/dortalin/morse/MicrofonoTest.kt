/*
 * Tests microphone reception end to end: ShadowAudioRecord is fed a synthetic Morse tone for "CQ
 * DE IT" with light noise. The tests check live decoding, speed, the in-memory recording and the
 * graph buffer. They also cover re-decoding after a change of code type or method, WAV export
 * through a share intent, and the engine comparison. Each test starts with azzerastatofnz and a
 * fresh source, and ferma stops everything and removes the source. FileTest also uses tonofnz to
 * build its file tracks.
 */
package it.dortalin.morse

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

// Tono di 700 Hz a 48 kHz battuto con gli elementi del testo, tra 0,5 s di silenzio prima e dopo.
fun tonofnz(testo: String, codice: Int): FloatArray {
    // Half a second of zeros, fs / 2 samples, goes before and after the elements.
    val fs = glofrequenzaaudio
    val campioni = ArrayList<Float>()
    repeat(fs / 2) { campioni.add(0f) }
    // Each element becomes durams × fs / 1000 samples, e.g. 60 ms at 48000 Hz gives 2880. The sine
    // phase comes from the total sample count, leading silence included, so it runs on across
    // gaps; the amplitude is 0.5.
    for (e in elementitxfnz(testo, codice)) repeat((e.durams * fs / 1000).toInt()) {
        campioni.add(if (e.acceso) (0.5 * sin(2 * PI * 700 * campioni.size / fs)).toFloat() else 0f)
    }
    repeat(fs / 2) { campioni.add(0f) }
    return campioni.toFloatArray()
}

// J3, J7, J8, J9, J11: la ricezione dal microfono e ciò che lavora sulla sua registrazione.
@RunWith(RobolectricTestRunner::class)
class MicrofonoTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun microfono() {
        azzerastatofnz()
        shadowOf(regola.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Morse at the current transmit speed.
        val audio = tonofnz("CQ DE IT", 1)
        var pos = 0
        // Un fruscio debole (-60 dB, seme fisso) sta sotto tutto, come in ogni microfono.
        val fruscio = java.util.Random(7)
        // Il segnale esce subito, poi silenzio al ritmo reale di un microfono.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Always reports the full count requested, so the recorder never sees a short read.
            override fun readInFloatArray(dati: FloatArray, inizio: Int, quanti: Int, blocca: Boolean): Int {
                // The noise is 0.001 against the tone's 0.5, and it is added on top of the signal
                // as well as the silence.
                for (i in 0 until quanti) dati[inizio + i] = (if (pos < audio.size) audio[pos++] else 0f) + 0.001f * fruscio.nextGaussian().toFloat()
                // Once the audio is used up, each read sleeps for its real length: 480 samples at
                // 48000 Hz sleep 10 ms, and never less than 1 ms.
                if (pos >= audio.size) Thread.sleep((1000L * quanti / glofrequenzaaudio).coerceAtLeast(1))
                return quanti
            }
        })
    }

    @After fun ferma() { fermatuttofnz(); ShadowAudioRecord.clearSource() }

    fun ricevifnz() {
        // Starts the default microphone source and waits up to 20 s for the trimmed decoded text.
        regola.onNodeWithText("Avvia").performScrollTo().performClick()
        regola.waitUntil(20000) { glostatoricezione.value.testo.trim() == "CQ DE IT" }
    }

    @Test fun avviaDecodificaEFermaArchivia() {
        ricevifnz()
        // Code 1 means Morse was detected. The shown speed must match its label and fall within
        // 15..25 words per minute.
        assertEquals(1, glostatoricezione.value.codice)
        regola.onNodeWithText("${glostatoricezione.value.wpm} p/m").assertExists()
        assertTrue(glostatoricezione.value.wpm in 15..25)
        // The recording capacity used is above zero after reception.
        assertTrue(glocapacitareg.value > 0f)
        regola.onNodeWithText("Registrazione in memoria", substring = true).assertExists()
        // Stopping archives the decoded text as the last history entry.
        regola.onNodeWithText("Ferma").performScrollTo().performClick()
        regola.waitUntil(5000) { gloricezioneattiva.value == 0 }
        assertEquals("CQ DE IT", glocronologia.value.last().testo)
        // J11: con il grafico acceso il buffer del canale mostrato si riempie.
        assertTrue(glocanalevisibile!!.grafico.conta > 0)
    }

    // J11: con il grafico spento il buffer non si riempie.
    @Test fun graficoSpentoNonAlimentato() {
        // The graph is off before starting, so no samples reach the graph buffer.
        gloimpostazioni.value = Impostazioni(grafico = false)
        ricevifnz()
        assertEquals(0, glocanalevisibile!!.grafico.conta)
    }

    @Test fun tipoDiCodiceEMetodoRidecodificano() {
        ricevifnz()
        regola.onNodeWithText("Ferma").performScrollTo().performClick()
        regola.waitUntil(5000) { gloricezioneattiva.value == 0 }
        val voci = glocronologia.value.size
        // After stopping, each change re-decodes the stored recording and adds one history entry.
        // Tap code cannot read the Morse, Automatico reads it again, and Energia sets the live
        // method to 2.
        regola.onAllNodesWithText("Colpi")[0].performScrollTo().performClick()
        regola.waitUntil(10000) { glocronologia.value.size == voci + 1 }
        assertNotEquals("CQ DE IT", glocronologia.value.last().testo)
        regola.onNodeWithText("Automatico").performScrollTo().performClick()
        regola.waitUntil(10000) { glocronologia.value.size == voci + 2 }
        assertEquals("CQ DE IT", glocronologia.value.last().testo)
        regola.onNodeWithText("Energia").performScrollTo().performClick()
        regola.waitUntil(10000) { glocronologia.value.size == voci + 3 }
        assertEquals(2, glometodoaudiolive.value)
    }

    @Test fun salvaRegistrazioneInWav() {
        // With no recording yet the notice appears, and OK dismisses it before receiving.
        regola.onNodeWithText("Salva registrazione in memoria").performScrollTo().performClick()
        assertEquals("Nessuna registrazione in memoria (avvia prima il microfono).", gloavviso.value?.testo)
        regola.onNodeWithText("OK").performClick()
        ricevifnz()
        regola.onNodeWithText("Salva registrazione in memoria").performScrollTo().performClick()
        var invio: Intent? = null
        regola.waitUntil(5000) { invio = shadowOf(regola.activity).nextStartedActivity; invio != null }
        // The share intent is wrapped in a chooser, so the Uri sits inside EXTRA_INTENT under
        // EXTRA_STREAM.
        val uri = invio!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("it.dortalin.morse.provider", uri.authority)
        // The file is read from filesDir, using the Uri's last segment as its name.
        val wav = File(regola.activity.filesDir, uri.lastPathSegment!!).readBytes()
        // The canonical 44-byte WAV header is little-endian: channels at 22 = 1, sample rate at
        // 24, bits per sample at 34 = 16, and data size at 40 = file size minus 44.
        val intestazione = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(1.toShort(), intestazione.getShort(22))
        assertEquals(glofrequenzaaudio, intestazione.getInt(24))
        assertEquals(16.toShort(), intestazione.getShort(34))
        assertEquals(wav.size - 44, intestazione.getInt(40))
    }

    @Test fun confrontaIMotori() {
        ricevifnz()
        // The comparison is refused while reception is running.
        confrontamotorifnz()
        assertEquals("Ferma prima la ricezione, poi confronta i motori sull'audio registrato.", gloavviso.value?.testo)
        regola.onNodeWithText("OK").performClick()
        regola.onNodeWithText("Ferma").performScrollTo().performClick()
        regola.waitUntil(5000) { gloricezioneattiva.value == 0 }
        // Both engines are set to 5 before comparing. Afterwards both must equal the best result's
        // id.
        modificaimpostazionifnz { it.copy(motoretono = 5, motoreenergia = 5) }
        regola.onNodeWithText("Confronta i motori sulla registrazione").performScrollTo().performClick()
        regola.waitUntil(30000) { glomostraconfronto.value }
        val risultati = glorisultaticonfronto.value
        // Five engines are compared, exactly one is marked best, and it decodes the message.
        assertEquals(5, risultati.size)
        val migliore = risultati.single { it.migliore }
        assertEquals("CQ DE IT", migliore.testo)
        regola.waitUntil(5000) { gloimpostazioni.value.motoretono == migliore.id && gloimpostazioni.value.motoreenergia == migliore.id }
        regola.onNodeWithText("${migliore.nome} - migliore (impostato)").assertExists()
        regola.onAllNodesWithText("Chiudi").onLast().performClick()
    }
}
