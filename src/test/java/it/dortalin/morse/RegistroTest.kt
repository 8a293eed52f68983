/*
 * Robolectric tests drive MainActivity through Compose to check the test log: turning it on from
 * the settings, exporting a diagnostic zip through a share chooser, the switch-off sheet, and
 * recovery from a corrupt file with trimming. Each test starts from azzerastatofnz, since the app
 * state is global, and reads the log back as a JSON array from the activity's files directory.
 * Share intents are taken from Robolectric's queue of started activities, polled so that an intent
 * started after the click is still seen.
 */
package it.dortalin.morse

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// J14: il registro dei test.
@RunWith(RobolectricTestRunner::class)
class RegistroTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun riposo() = azzerastatofnz()

    /**
     * The file is re-read and parsed on every call, so the mapping expressions parse it once per
     * index; content that is not a JSON array makes this throw.
     */
    fun voci(): JSONArray = JSONArray(File(regola.activity.filesDir, glonomefilelog).readText())

    /**
     * nextStartedActivity pops one intent each time it returns one, so each call consumes exactly
     * one started activity.
     */
    fun attendiintentfnz(): Intent {
        var intent: Intent? = null
        // If nothing starts within 5000 ms, waitUntil throws instead of returning, so the !! below
        // is reached only with an intent.
        regola.waitUntil(5000) { intent = shadowOf(regola.activity).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test fun interruttorePacchettoESpegnimento() {
        regola.onNodeWithText("Impostazioni").performClick()
        // The log switch is taken to be the last toggleable node on the settings screen; the same
        // lookup later flips it back off.
        regola.onAllNodes(isToggleable()).onLast().performClick()
        assertTrue(GestoreLog.logattivofnz(regola.activity))
        mostraavvisofnz("prova")
        // Turning the log on and showing a user message each add one entry, in that order.
        assertEquals(listOf("attivazione log", "messaggio utente"), (0 until voci().length()).map { voci().getJSONObject(it).getString("azione") })
        // Dismisses the message just shown before the next clicks; set on the UI thread because
        // gloavviso drives the composition.
        regola.runOnUiThread { gloavviso.value = null }

        // Pacchetto diagnostico condiviso: log, registrazione WAV e testo.
        iniziaregistrazionefnz()
        // 4800 samples at level 0.5 give the recording some content to export as WAV.
        aggiungiregistrazionefnz(FloatArray(4800) { 0.5f }, 4800)
        regola.onNodeWithText("Ricevi").performClick()
        regola.onNodeWithText("Salva registro dei test").performScrollTo().performClick()
        regola.onNodeWithText("Condividi").performClick()
        val invio = attendiintentfnz()
        assertEquals(Intent.ACTION_CHOOSER, invio.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // holds the zip's content Uri.
        val uri = invio.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // generateSequence stops at the first null nextEntry, so the names come out in archive
        // order.
        val nomi = ZipInputStream(regola.activity.contentResolver.openInputStream(uri)).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf(glonomefilelog, "registrazione.wav", "testo.txt"), nomi)

        // Spegnendo con un file presente si apre il foglio; Condividi con "Cancella" lascia il log spento ma il file.
        regola.onNodeWithText("Impostazioni").performClick()
        regola.onAllNodes(isToggleable()).onLast().performClick()
        regola.onNodeWithText("Salvataggio log").assertExists()
        regola.onNodeWithText("Cancella dopo\nil salvataggio").performClick()
        regola.onNodeWithText("Condividi").performClick()
        assertEquals(Intent.ACTION_CHOOSER, attendiintentfnz().action)
        assertFalse(GestoreLog.statoattivo.value)
        assertFalse(GestoreLog.logattivofnz(regola.activity))
        assertTrue(GestoreLog.fileesistefnz(regola.activity))
        // The sheet is gone once sharing has started.
        regola.onNodeWithText("Salvataggio log").assertDoesNotExist()
    }

    @Test fun logDanneggiatoMessoDaParteERotazione() {
        val ctx = regola.activity
        GestoreLog.attivafnz(ctx)
        // Text that is not valid JSON, so the next write has to cope with it.
        File(ctx.filesDir, glonomefilelog).writeText("{rotto")
        GestoreLog.scrivilogfnz(ctx, "prova", "dopo il danno", "OK", "")
        // The unreadable content is kept unchanged in glonomefilelogdanneggiato and the log
        // restarts with only the new entry.
        assertEquals("{rotto", File(ctx.filesDir, glonomefilelogdanneggiato).readText())
        assertEquals(1, voci().length())
        // Oltre la soglia cadono le voci più vecchie, gli errori restano.
        val massimo = glomaxvocilog
        // The limit is global, so finally restores it even if a write throws; otherwise it would
        // leak into later tests.
        glomaxvocilog = 3
        try {
            GestoreLog.scrivilogfnz(ctx, "prova", "errore", "ERRORE", "")
            repeat(4) { GestoreLog.scrivilogfnz(ctx, "prova", "voce $it", "OK", "") }
        } finally { glomaxvocilog = massimo }
        // Worked example: five entries against a limit of 3 leave four, because the ERRORE entry
        // stays and only the oldest OK one, "voce 0", falls; errors therefore survive trimming
        // even when this leaves more than glomaxvocilog entries.
        assertEquals(listOf("errore", "voce 1", "voce 2", "voce 3"), (0 until voci().length()).map { voci().getJSONObject(it).getString("azione") })
        GestoreLog.disattivafnz(ctx)
        // Turning the log off through disattivafnz also removes the file.
        assertFalse(GestoreLog.fileesistefnz(ctx))
    }
}
