/*
 * Robolectric tests of the transmitter started from the Trasmetti tab: screen flashing in Morse
 * and tap code, the elements built from a text, a round trip back through the receiver, and
 * stopping and resource conflicts. trasmettifnz fills the form, subscribes to glostaschermotx with
 * an Unconfined coroutine so that each screen change is stamped in milliseconds, then presses the
 * start button. attendiriposofnz waits for the end and checks that every transmitter state is back
 * at rest. Durations are rounded to whole units so that timing jitter does not fail the checks.
 */
package it.dortalin.morse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// J12: il trasmettitore dalla scheda Trasmetti.
@RunWith(RobolectricTestRunner::class)
class TrasmettitoreTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun riposo() = azzerastatofnz()

    // Avvia dalla scheda e registra ogni cambio dello schermo con il suo istante (ms).
    fun trasmettifnz(testo: String, codice: String, uscita: String = "Schermo"): MutableList<Pair<Int, Long>> {
        // Index 0 is the tab; index 1, pressed below, is the start button on its page.
        regola.onAllNodesWithText("Trasmetti")[0].performClick()
        regola.onNodeWithText("Testo da trasmettere").performTextInput(testo)
        regola.onNodeWithText(codice).performScrollTo().performClick()
        regola.onNodeWithText(uscita).performScrollTo().performClick()
        val cambi = mutableListOf<Pair<Int, Long>>()
        // Unconfined runs the collector in the thread that emits, without dispatching, so the
        // stamp is taken right at the change.
        val raccolta = CoroutineScope(Dispatchers.Unconfined)
        // The list is guarded because the emitting thread can differ from the test's.
        raccolta.launch { glostaschermotx.collect { synchronized(cambi) { cambi.add(it to System.nanoTime() / 1_000_000) } } }
        regola.onAllNodesWithText("Trasmetti")[1].performScrollTo().performClick()
        return cambi
    }

    fun attendiriposofnz() {
        // At rest the character highlight is (-1, -1), the screen state is -1 and glotxrisorsa is
        // 0.
        regola.waitUntil(15000) { !glotrasmissioneattiva.value }
        assertEquals(Pair(-1, -1), glocaratteretx.value)
        assertEquals(-1, glostaschermotx.value)
        assertEquals(0, glotxrisorsa)
    }

    // Durate accese in unità arrotondate (unità = 1200 / 15 = 80 ms).
    fun unitaaccesefnz(cambi: List<Pair<Int, Long>>): List<Int> =
        cambi.zipWithNext().filter { it.first.first == 1 }.map { Math.round((it.second.second - it.first.second) / 80.0).toInt() }

    @Test fun sosSulloSchermoInMorseEAColpi() {
        val evidenziati = mutableSetOf<Int>()
        val raccolta = CoroutineScope(Dispatchers.Unconfined)
        // Records every highlighted character index, so that each of S, O, S is shown to be
        // highlighted.
        raccolta.launch { glocaratteretx.collect { evidenziati.add(it.first) } }
        val cambi = trasmettifnz("SOS", "Morse")
        attendiriposofnz()
        raccolta.cancel()
        val accese = unitaaccesefnz(cambi)
        // Counting anything of 2 units or more as 3 tolerates timing error while still telling
        // dots from dashes.
        assertEquals(listOf(1, 1, 1, 3, 3, 3, 1, 1, 1), accese.map { if (it >= 2) 3 else 1 })
        assertTrue(evidenziati.containsAll(listOf(0, 1, 2)))
        // The last recorded state is -1, so the screen ends off.
        assertEquals(-1, cambi.last().first)

        // An empty input leaves the earlier "SOS" in the field, sent this time as tap code.
        val colpi = trasmettifnz("", "Colpi")
        attendiriposofnz()
        // S = 4 colpi + 3, O = 3 + 4, S = 4 + 3
        assertEquals(21, unitaaccesefnz(colpi).size)
    }

    @Test fun elementiDelTesto() {
        // u is the unit length in ms at the current speed.
        val u = 1200.0 / gloimpostazioni.value.velocitatx
        val parole = elementitxfnz("E E", 1)
        // "E E" gives a dot, a seven-unit word gap and a dot; inizio is the text index each
        // element comes from: 0, 1 and 2.
        assertEquals(listOf(true to u, false to 7 * u, true to u), parole.map { it.acceso to it.durams })
        assertEquals(listOf(0, 1, 2), parole.map { it.inizio })
        // <AR> va come un solo segno, ciò che la tabella non ha si salta.
        val ar = elementitxfnz("<AR>ç", 1)
        // Dots and dashes are read back by length: anything longer than one unit is a dash.
        assertEquals(".-.-.", ar.filter { it.acceso }.joinToString("") { if (it.durams > u) "-" else "." })
        // The last element belongs to <AR>, ending at index 3, so ç at index 4 added none.
        assertEquals(3, ar.last().fine)
        // E a colpi: 1 colpo, pausa di gruppo, 5 colpi; K come C
        val e = elementitxfnz("E", 2)
        // Tap-code E is (1,5): one pulse, a three-unit group pause, then five pulses.
        assertEquals(listOf(u, 3 * u, u), e.take(3).map { it.durams })
        assertEquals(6, e.count { it.acceso })
        // K has the same coordinates as C, so the durations match exactly.
        assertEquals(elementitxfnz("C", 2).map { it.durams }, elementitxfnz("K", 2).map { it.durams })
    }

    @Test fun ilTestoTrasmessoSiRileggeUguale() {
        costruiscitabellefnz()
        // Elements built for sending, sampled back through a light channel, must decode to the
        // same text in both codes.
        assertEquals("CQ DE IT", ricevielementifnz(elementitxfnz("CQ DE IT", 1)).testo.trim())
        assertEquals("CIAO MONDO", ricevielementifnz(elementitxfnz("CIAO MONDO", 2)).testo.trim())
    }

    @Test fun stopDallOverlayERisorsaOccupata() {
        trasmettifnz("PARIS PARIS", "Morse")
        // Waits until the screen is lit, so the click hits a transmission that is running.
        regola.waitUntil(3000) { glostaschermotx.value == 1 }
        // A tap anywhere on the overlay stops the transmission.
        regola.onRoot().performClick()
        attendiriposofnz()

        trasmettifnz("", "Morse", "Suono")
        // A sound transmission sets glotxrisorsa to 1 while it runs.
        assertEquals(1, glotxrisorsa)
        // Reception with source 1 is refused while the transmission holds the resource: an alert
        // appears and gloricezioneattiva stays 0.
        avviaricezionefnz(1, null)
        assertEquals("Ferma prima la trasmissione: usa la stessa risorsa.", gloavviso.value?.testo)
        assertEquals(0, gloricezioneattiva.value)
        // Dismisses the alert so that Stop can be pressed.
        regola.onNodeWithText("OK").performClick()
        regola.onNodeWithText("Stop").performScrollTo().performClick()
        // glotrasmissioneattiva is already false right after Stop, before the wait for rest.
        assertEquals(false, glotrasmissioneattiva.value)
        attendiriposofnz()

        // Senza una fotocamera con il flash: avviso e nessuna trasmissione.
        trasmettifnz("", "Morse", "Flash")
        // The check runs right after the click: no transmission starts at all.
        assertEquals("Questo dispositivo non ha il flash.", gloavviso.value?.testo)
        assertEquals(false, glotrasmissioneattiva.value)
    }
}
