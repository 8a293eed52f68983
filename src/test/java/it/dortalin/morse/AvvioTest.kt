/*
 * Checks startup: the version string, that the DataStore becomes available, and that the first
 * screen shows its tabs, sources and indicators.
 */
package it.dortalin.morse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    /**
     * Resets the shared global state before each test.
     */
    @Before fun riposo() = azzerastatofnz()

    // J1: avviofnz legge la versione e le impostazioni, la schermata mostra schede, sorgenti e indicatori.
    @Test fun avvioMostraLaPrimaSchermata() {
        assertEquals("1.0", gloversione)
        // The DataStore is set only after launch, so the test waits up to 5 s before looking at
        // the screen.
        regola.waitUntil(5000) { glodatastore != null }
        for (t in listOf("Ricevi", "Trasmetti", "Impostazioni", "Microfono", "File audio", "Fotocamera", "File video", "Codice", "Velocità", "Affidabilità"))
            regola.onNodeWithText(t).assertExists()
    }
}
