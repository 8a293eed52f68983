/*
 * Runs one decoding channel: it builds its segmenter, identifier, Morse and tap decoders and one
 * audio or visual extractor, all bound to itself, and gathers their results into text and status
 * fields. Synchronized mutators change these fields and call pubblicafnz, which refreshes the view
 * unless the channel is silent. iniziotrasmissione splits the text into transmissions: ending one
 * archives it, then flags nuovatrasmissione so the next appended text starts on a new line.
 */
package it.dortalin.morse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Un canale indipendente di decodifica: segmenta l'audio/flash, identifica il tipo
 * di codice, decodifica e accumula il testo, con grafico proprio.
 */
class Canale(
    val nome: String,
    val peraudio: Boolean,   // true = suono audio, false = flash
) {
    /**
     * When true, pubblicafnz skips the refresh and archiviafnz only moves the transmission start,
     * storing nothing.
     */
    var silenzioso: Boolean = false   // canale non pubblicato né archiviato
    val grafico = BufferGrafico()
    val segmentatore = Segmentatore(this, peraudio)
    val identificatore = Identificatore(this)
    val morse = DecoderMorse(this)
    val colpi = DecoderColpi(this)
    val estrattoreaudio = if (peraudio) EstrattoreAudio(this) else null
    val estrattorevisivo = if (!peraudio) EstrattoreVisivo(this) else null

    // Stato decodifica (scritto da motore/decoder, letto dall'UI).
    var codice = 0
    var wpm = 0
    var affidabilita = 0
    var acceso = false
    var punteggio = 0.0
    var simboli = ""
    var unitams = 0.0
    var terminato = false

    var testo = ""
    var nuovatrasmissione = false
    var iniziotrasmissione = 0

    fun statofnz(): StatoRicezione =
        StatoRicezione(testo, simboli, codice, wpm, acceso, affidabilita)

    fun pubblicafnz() {
        if (silenzioso) return
        aggiornavistafnz()
    }

    @Synchronized
    fun aggiungitestofnz(testo: String) {
        // The first text after an end adds a newline unless the text is empty or already ends with
        // one, then marks the start offset that limits archiving and word deletion.
        if (nuovatrasmissione) {
            if (this.testo.isNotEmpty() && !this.testo.endsWith("\n")) this.testo += "\n"
            iniziotrasmissione = this.testo.length
            nuovatrasmissione = false
        }
        this.testo += testo
        pubblicafnz()
    }

    @Synchronized
    fun spaziofnz() {
        // No space right after an end, at a transmission's start, or twice in a row.
        if (nuovatrasmissione) return
        if (this.testo.length > iniziotrasmissione && !this.testo.endsWith(" ")) {
            this.testo += " "
            pubblicafnz()
        }
    }

    @Synchronized
    fun cancellaparolafnz() {
        // Walks back over trailing spaces, then the last word, never before iniziotrasmissione;
        // e.g. "ab cd " with start 0 becomes "ab ".
        var p = testo.length
        while (p > iniziotrasmissione && testo[p - 1] == ' ') p--
        while (p > iniziotrasmissione && testo[p - 1] != ' ') p--
        this.testo = this.testo.substring(0, p)
        pubblicafnz()
    }

    @Synchronized
    fun impostasimbolifnz(s: String) {
        simboli = s
        pubblicafnz()
    }

    @Synchronized
    fun impostaaccesofnz(a: Boolean) {
        acceso = a
        pubblicafnz()
    }

    @Synchronized
    fun impostawpmfnz(v: Int) {
        wpm = v
        pubblicafnz()
    }

    @Synchronized
    fun impostacodicefnz(c: Int, aff: Int, punti: Double) {
        codice = c
        affidabilita = aff
        punteggio = punti
        pubblicafnz()
    }

    private fun archiviafnz() {
        if (silenzioso) { iniziotrasmissione = testo.length; return }  // non archivia né salva nulla
        // Clamped so substring cannot throw if the start exceeds the text length.
        val inizio = minOf(iniziotrasmissione, testo.length)
        val txt = testo.substring(inizio).trim()
        if (txt.isNotEmpty()) {
            val ora = SimpleDateFormat(glopatternora, Locale.ITALY)
                .format(Date())
            // The lock keeps the read-and-replace of the history list from interleaving with other
            // writers; codice is clamped to 0..2 to index glonomicodice.
            synchronized(glolockcronologia) {
                glocronologia.value = glocronologia.value +
                    VoceCronologia(ora, nome, glonomicodice[codice.coerceIn(0, 2)], txt)
            }
            gloattivita?.let {
                GestoreLog.scrivilogfnz(it, "risultato", "testo $nome",
                    glonomicodice[codice.coerceIn(0, 2)], txt)
            }
        }
        // Moved even when nothing was stored, so the same text is never archived twice.
        iniziotrasmissione = testo.length
    }

    @Synchronized
    fun finetrasmissionecanalefnz() {
        // Archives first, so the entry uses the codice still set for this transmission before it
        // is reset below.
        archiviafnz()
        estrattoreaudio?.resetsessionefnz()
        // Scrive la traccia dell'ultima trasmissione nel log se esiste.
        if (estrattoreaudio != null && estrattoreaudio.tracciastream.isNotEmpty()) {
            val riga = estrattoreaudio.tracciastream.toString()
            gloattivita?.let {
                GestoreLog.scrivilogfnz(it, "audio", "traccia $nome", "liv/soglia/rumore coda", riga)
            }
            estrattoreaudio.tracciastream.setLength(0)
        }
        // Flags a new transmission only if text exists, so the next appended text gets a line
        // break.
        if (testo.isNotEmpty()) nuovatrasmissione = true
        wpm = 0
        codice = 0
        affidabilita = 0
        punteggio = 0.0
        simboli = ""
        unitams = 0.0
        pubblicafnz()
    }

    @Synchronized
    fun preparariletturafnz() {
        morse.azzerafnz(); colpi.azzerafnz(); identificatore.azzerafnz()
        estrattoreaudio?.resetsessionefnz()
        testo = ""; simboli = ""; codice = 0; wpm = 0; affidabilita = 0
        punteggio = 0.0; iniziotrasmissione = 0; nuovatrasmissione = false; terminato = false
        pubblicafnz()
    }

    /**
     * Tronca la trasmissione in corso al suo inizio, scartandone il testo
     * senza fermare il canale.
     */
    @Synchronized
    fun troncatrasmissionefnz() {
        // Discards only this transmission's text, keeping the start and flags, without archiving.
        testo = testo.substring(0, minOf(iniziotrasmissione, testo.length))
        simboli = ""
        pubblicafnz()
    }

    // Archivia e azzera il testo senza terminare il canale.
    @Synchronized
    fun puliscifnz() {
        archiviafnz()
        testo = ""; simboli = ""; iniziotrasmissione = 0; nuovatrasmissione = false
        pubblicafnz()
    }

    // Chiude il canale segnalando la fine flusso
    fun terminaflussofnz() {
        // Repeated calls do nothing, so segmenter and identifier close once; preparariletturafnz
        // clears the flag.
        if (terminato) return
        terminato = true
        segmentatore.chiudifnz()
        identificatore.terminafnz()
    }
}
