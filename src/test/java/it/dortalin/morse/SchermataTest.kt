/*
 * Robolectric Compose tests of MainActivity's header and decoded-text panel: the help sheet with
 * its sections, the logo link, and the copy, send, clear and history actions. Both tests reset the
 * global state first. The second feeds a Morse SOS straight into the first channel built by
 * creacanalifnz, then presses the panel buttons and checks the clipboard, the chooser intent and
 * glocronologia.
 */
package it.dortalin.morse

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchermataTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun riposo() = azzerastatofnz()

    // J2: "?" apre l'aiuto (uso, Morse, quadrato a colpi), una sezione alla volta, Chiudi e indietro lo chiudono; il logo apre il sito.
    @Test fun intestazioneAiutoESito() {
        regola.onNodeWithText("?").performClick()
        regola.onNodeWithText("Come si usa").performClick()
        // A substring match is needed because the usage text continues past this opening phrase.
        regola.onNodeWithText("Ricevi: scegli la sorgente", substring = true).assertExists()
        regola.onNodeWithText("Alfabeto Morse").performClick()
        regola.onNodeWithText("·-").assertExists()
        regola.onNodeWithText("Alfabeto a colpi (tap code)").performClick()
        // Opening one section closes the other, so the Morse table entry disappears.
        regola.onNodeWithText("·-").assertDoesNotExist()
        regola.onNodeWithText("1,3  (come C)").assertExists()
        // Aperto, il quadrato spinge Chiudi sotto lo schermo piccolo del test: lo si richiude.
        regola.onNodeWithText("Alfabeto a colpi (tap code)").performClick()
        regola.onNodeWithText("1,3  (come C)").assertDoesNotExist()
        regola.onNodeWithText("Chiudi").performClick()
        regola.onNodeWithText("Aiuto").assertDoesNotExist()
        regola.onNodeWithText("?").performClick()
        // Lets the reopened sheet finish composing before the back press is sent.
        regola.waitForIdle()
        // The back press goes through the activity's OnBackPressedDispatcher on the UI thread, and
        // the sheet must close on it.
        regola.runOnUiThread { regola.activity.onBackPressedDispatcher.onBackPressed() }
        regola.onNodeWithText("Aiuto").assertDoesNotExist()

        regola.onNodeWithText("DortaLin Morse").performClick()
        // The logo click starts a VIEW intent whose data must equal glositoufficiale.
        val apri = shadowOf(regola.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, apri.action)
        assertEquals(glositoufficiale, apri.dataString)
    }

    // J10: Copia, Invia, Puliz. (archivia) e Storia con la sua Copia.
    @Test fun testoDecodificatoCopiaInviaPulisciStoria() {
        // The receiver decodes through the tables, so they are built before feeding signals.
        costruiscitabellefnz()
        // Code 1 yields Morse elements; they go into the first channel of creacanalifnz, followed
        // by 1000 ms of final silence instead of the 6000 ms default.
        ricevielementifnz(elementitxfnz("SOS", 1), creacanalifnz(true, false)[0], 1000.0)
        regola.onNodeWithText("SOS", substring = true).assertExists()
        val appunti = regola.activity.getSystemService(ClipboardManager::class.java)
        regola.onNodeWithText("Copia").performScrollTo().performClick()
        // Trimmed because the decoded text can carry spaces around the letters.
        assertEquals("SOS", appunti.primaryClip!!.getItemAt(0).text.trim())
        regola.onNodeWithText("Invia").performScrollTo().performClick()
        val invio = shadowOf(regola.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, invio.action)
        assertEquals("SOS", invio.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.trim())
        // Clearing removes the text from the panel but archives it, so the last glocronologia
        // entry still holds it.
        regola.onNodeWithText("Puliz.").performScrollTo().performClick()
        regola.onNodeWithText("SOS", substring = true).assertDoesNotExist()
        assertEquals("SOS", glocronologia.value.last().testo)
        regola.onNodeWithText("Storia").performScrollTo().performClick()
        regola.onNodeWithText("SOS").assertExists()
        // Overwrites the clipboard so the next check proves that the history's Copia wrote SOS,
        // not the earlier copy.
        appunti.setPrimaryClip(android.content.ClipData.newPlainText("", "altro"))
        // Both Copia buttons are in the tree; onLast picks the one in the history sheet, and the
        // same holds for Chiudi below.
        regola.onAllNodesWithText("Copia").onLast().performClick()
        assertEquals("SOS", appunti.primaryClip!!.getItemAt(0).text)
        regola.onAllNodesWithText("Chiudi").onLast().performClick()
        assertEquals(false, glomostracronologia.value)
    }
}
