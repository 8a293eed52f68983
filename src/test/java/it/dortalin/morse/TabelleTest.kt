/*
 * Plain JUnit tests, without Robolectric, of the Morse and tap-code tables and of reception
 * through a channel, whose identifier picks Morse or tap code and records the choice in
 * glocronologia. The functions after the class are shared by the package's other tests:
 * ricevielementifnz samples on/off elements every 5 ms into a light channel's Segmentatore,
 * ricevischemafnz turns a string of 0 and 1 into 60 ms elements, and azzerastatofnz puts the
 * global state back to rest.
 */
package it.dortalin.morse

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

// Le tabelle Morse e a colpi, e la ricezione che le usa (Canale -> Segmentatore -> Identificatore -> decoder).
class TabelleTest {
    /**
     * Settings, the live code choice and the history are global and read by the decoder, and the
     * tests check the history's last entry, so all three are reset.
     */
    @Before fun prepara() {
        costruiscitabellefnz()
        gloimpostazioni.value = Impostazioni()
        glotipocodicelive.value = 0
        glocronologia.value = emptyList()
    }

    @Test fun morseLettereCifrePunteggiaturaESconosciuti() {
        assertEquals("A", decodificamorsefnz(".-"))
        assertEquals("0", decodificamorsefnz("-----"))
        assertEquals("@", decodificamorsefnz(".--.-."))
        // A code the table lacks decodes to "?".
        assertEquals("?", decodificamorsefnz(".-.-.-.-.-"))
        // glomorse maps the other way, from a character to its code.
        assertEquals(".-..-.", glomorse["\""])
    }

    @Test fun segnaliDiServizioSeguonoLImpostazione() {
        val codici = listOf(".-.-.", "-...-", "-.--.", ".-...")
        assertEquals(listOf("<AR>", "<BT>", "<KN>", "<AS>"), codici.map { decodificamorsefnz(it) })
        // segnaliservizio = 1 turns the same four codes from prosign names into punctuation.
        gloimpostazioni.value = Impostazioni(segnaliservizio = 1)
        assertEquals(listOf("+", "=", "(", "&"), codici.map { decodificamorsefnz(it) })
    }

    @Test fun quadratoAColpiNeiDueSensi() {
        // The expected values fit a 5×5 square without K: rows A–E, F–J, L–P, Q–U, V–Z, so (3,1)
        // is L and S is row 4, column 3.
        assertEquals("A", letteracolpifnz(1, 1))
        assertEquals("L", letteracolpifnz(3, 1))
        assertEquals("Z", letteracolpifnz(5, 5))
        assertEquals(listOf(4, 3), coordinatecolpifnz('s')!!.toList())
        assertEquals(coordinatecolpifnz('C')!!.toList(), coordinatecolpifnz('K')!!.toList())
        // Characters outside the square, such as digits, give null.
        assertNull(coordinatecolpifnz('7'))
    }

    @Test fun sosInMorseERiconosciuto() {
        // Worked example: each '1' is a 60 ms on unit, so "10101" is three dots, "111" is a dash,
        // and "000" is the three-unit gap between letters: S, O, S.
        val canale = ricevischemafnz("10101" + "000" + "11101110111" + "000" + "10101")
        assertEquals("SOS", canale.testo.trim())
        assertEquals("Morse", glocronologia.value.last().codice)
    }

    @Test fun sosAColpiERiconosciuto() {
        // gruppo(n) gives n single-unit pulses separated by single-unit gaps.
        fun gruppo(n: Int) = List(n) { "1" }.joinToString("0")
        // Each letter is its row group, a three-unit gap, then its column group; letters are
        // joined by the same gap, with S at (4,3) and O at (3,4).
        val schema = listOf(4 to 3, 3 to 4, 4 to 3).joinToString("000") { (r, c) -> gruppo(r) + "000" + gruppo(c) }
        val canale = ricevischemafnz(schema)
        assertEquals("SOS", canale.testo.trim())
        // Only single-unit pulses are sent, and the identifier settles on tap code rather than
        // Morse.
        assertEquals("Colpi", glocronologia.value.last().codice)
    }

    // Il codice scelto a mano mentre i primi segmenti attendono la decisione: nessuno va perso.
    @Test fun codiceManualeInAttesaNonPerdeSegmenti() {
        val canale = Canale("Luce", peraudio = false)
        // Each run of equal symbols becomes one segment lasting its length times 60 ms.
        Regex("1+|0+").findAll("10101000" + "11101110111" + "000" + "10101").forEachIndexed { i, s ->
            if (i == 6) glotipocodicelive.value = 1
            canale.identificatore.riceviSegmentofnz(s.value[0] == '1', s.value.length * 60.0, false)
        }
        // No final silence is fed here, so the transmission is ended explicitly.
        canale.identificatore.finetrasmissionefnz()
        assertEquals("SOS", canale.testo.trim())
    }
}

// Passa gli elementi acceso/spento al Segmentatore di un canale luce, campione per campione ogni 5 ms,
// poi il silenzio finale (6 s chiudono la trasmissione).
fun ricevielementifnz(elementi: List<ElementoTx>, canale: Canale = Canale("Luce", peraudio = false), silenzioms: Double = 6000.0): Canale {
    // t keeps running across elements, so a duration that is not a multiple of 5 ms moves later
    // samples; a 60 ms element gives 12 samples, at 0, 5, … 55 ms of its span.
    var t = 0.0
    for (e in elementi + ElementoTx(false, silenzioms, -1, -1)) {
        val fine = t + e.durams
        while (t < fine) {
            // Level 1.0 is above the 0.5 on threshold and 0.0 below the 0.4 off threshold, so each
            // sample is plainly on or off.
            canale.segmentatore.riceviCampionefnz(CampioneSegnale().apply { livello = if (e.acceso) 1.0 else 0.0; sogliaacc = 0.5; sogliaspe = 0.4; tempoms = t })
            t += 5.0
        }
    }
    return canale
}

// '1' un'unità accesa di 60 ms, '0' un'unità spenta.
fun ricevischemafnz(schema: String): Canale = ricevielementifnz(schema.map { ElementoTx(it == '1', 60.0, 0, 0) })

// Lo stato dell'app è globale e resta da una prova all'altra: ogni prova riparte da riposo.
fun azzerastatofnz() {
    fermatuttofnz()
    for (f in listOf(glomostraconfronto, glomostracronologia, gloaiuto, glomostrasalvalog, glomostrasalvapacchetto)) f.value = false
    gloavviso.value = null
    glosorgente.value = 1; glofileselezionato.value = null; glonomefile.value = ""
    creacanalifnz(false, false)
    // The recording buffer and its count are reset together under gloreglock.
    synchronized(gloreglock) { gloregbuffer = FloatArray(0); gloregscritti = 0 }
    glocronologia.value = emptyList()
    glotipocodicelive.value = 0; glometodoaudiolive.value = 0
    gloimpostazioni.value = Impostazioni()
    costruiscitabellefnz()
    // FileProvider tiene le cartelle del primo contesto, e ogni prova di Robolectric ne ha di nuove.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
