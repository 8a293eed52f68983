package it.dortalin.morse

import kotlin.math.roundToInt

/*
 * Motore di decodifica per Morse a punti e linee.
 *
 *  - Velocita' = stimatore non supervisionato a due classi: seme percentile della durata,
 *    raffinamento iterativo su punti e linee, poi smorzamento.
 *  - Separa punto da linea con un confine dinamico rispetto all'unita'.
 *  - Le pause chiudono lettera e parola secondo multipli dell'unita'.
 */
class DecoderMorse(val canale: Canale) {
    val durate = ArrayList<Double>()
    val pause = ArrayList<Double>()
    var unita = 0.0
    var confine = 0.0
    val letteradurate = ArrayList<Double>()
    val letterapause = ArrayList<Double>()  // pause fra simboli della lettera corrente
    var ultimapausams = 0.0                 // ultima pausa classificata
    var spazioaggiunto = true

    fun precaricafnz(on: DoubleArray, non: Int, off: DoubleArray, noff: Int) {
        durate.clear(); pause.clear()
        for (i in 0 until non) durate.add(on[i])
        for (i in 0 until noff) pause.add(off[i])
        // Marks and pauses share the same window size.
        while (durate.size > glofinestraduratemorse) durate.removeAt(0)
        while (pause.size > glofinestraduratemorse) pause.removeAt(0)
        // Cleared so the preloaded data sets the unit directly instead of being smoothed with the
        // old speed.
        unita = 0.0
        aggiornastimefnz()
    }

    fun aggiornastimefnz() {
        val n = durate.size
        if (n == 0) return

        val ord = durate.sorted()
        val pi = (glopercentileseme * n / 100).coerceIn(0, n - 1)
        var uProvv: Double = ord[pi]
        if (uProvv <= 0.0) uProvv = kotlin.math.max(1.0, ord[0])
        for (giro in 0 until glogiriraffinamentodot) {
            val limMarca = glomaxmarkfattore * uProvv
            val limConfine = glorapportodotdash * uProvv
            var nPunti = 0
            var nLinee = 0
            var sPunti = 0.0
            var sLinee = 0.0
            for (d in durate) {
                if (d > limMarca) continue // marca lunghissima: non calibra la velocita' base
                if (d < limConfine) {
                    nPunti++
                    sPunti += d
                } else {
                    nLinee++
                    sLinee += d
                }
            }
            if (nPunti > 0) uProvv = sPunti / nPunti
            // A dash counts three units. Example: 4 dots averaging 60 and 2 dashes averaging 210
            // give 70 from the dashes and (60*4 + 70*2)/6 = 63.3.
            val uDaLinee = if (nLinee > 0) (sLinee / nLinee) / 3.0 else uProvv
            if (nLinee > 0) uProvv = (uProvv * nPunti + uDaLinee * nLinee) / (nPunti + nLinee)
        }

        // Engine 5: unita' (km[0]) e confine (km[2]) dal raggruppamento delle durate,
        // con smorzamento dell'unita'; senza valori validi si usa la stima iterativa.
        if (gloengineattivo == 5 && n >= 4) {
            val km = raggruppalogfnz(durate.toDoubleArray(), n)
            var uraw = km[0]
            // The negated test also rejects NaN as well as zero or negative values.
            if (!(uraw > 0.0)) uraw = uProvv
            if (unita <= 0.0) unita = uraw
            else unita = glosmorzamentounita * unita + (1.0 - glosmorzamentounita) * uraw
            confine = if (km[2] > 0.0) km[2] else glorapportodotdash * unita
        } else {
            // Altri engine: unita' smorzata, confine = glorapportodotdash * unita'.
            if (unita <= 0.0) unita = uProvv
            else unita = glosmorzamentounita * unita + (1.0 - glosmorzamentounita) * uProvv
            confine = glorapportodotdash * unita
        }
        canale.unitams = unita
        // pubblica la velocita' in wpm
        if (unita > 0) canale.impostawpmfnz((1200.0 / unita).roundToInt())
    }

    // Media della frazione piu' corta delle pause (stima della pausa interna).
    fun pausainternafnz(): Double {
        if (pause.isEmpty()) return 0.0
        val ord = pause.sorted()
        // At least one pause is used. With 10 pauses and a fraction of 0.25, k = 2 because of
        // truncation.
        val k = kotlin.math.max(1, ((ord.size * glofrazionepauseinterne).toInt()))
        var s = 0.0
        for (i in 0 until k) s += ord[i]
        return s / k
    }

    // Sequenza di punti e linee della lettera corrente rispetto al confine.
    fun simbolifnz(): String {
        val b = StringBuilder()
        // Uses the current boundary, so earlier symbols of the letter can change after each new
        // estimate. A duration equal to the boundary counts as a dash.
        for (dur in letteradurate) b.append(if (dur < confine) '.' else '-')
        return b.toString()
    }

    fun chiudilettera() {
        if (letteradurate.isEmpty()) return
        val sequenza = simbolifnz()
        val logDurate = letteradurate.joinToString(separator = ",") { it.toInt().toString() }
        val logPause = letterapause.joinToString(separator = ",") { it.toInt().toString() }
        letteradurate.clear()
        letterapause.clear()
        canale.impostasimbolifnz("")
        // The error sequence deletes the current word instead of adding text.
        val s = if (sequenza == glosegnaleerrore) "<canc>" else decodificamorsefnz(sequenza)
        if (sequenza == glosegnaleerrore) canale.cancellaparolafnz() else canale.aggiungitestofnz(s)
        spazioaggiunto = false
        // DIAGNOSI: ogni lettera chiusa va nel log con sequenza, carattere e misure in vigore.
        val lg = gloattivita
        if (lg != null) GestoreLog.scrivilogfnz(lg, "decodifica", "lettera ${canale.nome}",
            if (s.isBlank()) "?" else s,
            "seq=$sequenza unita=${unita.toInt()} confine=${confine.toInt()} " +
            "chiusa=${ultimapausams.toInt()} dur=[$logDurate] gap=[$logPause]")
    }

    fun parolafnz() {
        if (!spazioaggiunto) { canale.spaziofnz(); spazioaggiunto = true }
    }

    // riceviSegmentofnz = unico punto di ascolto live.
    // contastat=false => niente aggiornamento delle finestre di durate e pause.
    fun riceviSegmentofnz(acc: Boolean, dur: Double, imp: Boolean, contastat: Boolean = true) {
        if (acc) {
            // Checked only once a unit exists, so the first mark after a reset is always accepted.
            if (unita > 0.0 && dur > glomaxmarkfattore * unita) {
                // accensione troppo lunga: chiude lettera e parola, non entra nelle stime
                chiudilettera(); parolafnz()
                canale.impostasimbolifnz("")
                return
            }
            if (contastat) {
                durate.add(dur)
                if (durate.size > glofinestraduratemorse) durate.removeAt(0)
            }
            letteradurate.add(dur)          // durate dei simboli della lettera corrente
            spazioaggiunto = false
            // Runs even when contastat is false, so smoothing still moves unita toward the current
            // estimate.
            aggiornastimefnz()
            canale.impostasimbolifnz(simbolifnz())
        } else {
            if (contastat) {
                pause.add(dur)
                if (pause.size > glofinestraduratemorse) pause.removeAt(0)
            }
            classificapausafnz(dur)
        }
    }

    // Classifica la pausa: parola, lettera o pausa fra simboli della stessa lettera.
    fun classificapausafnz(dur: Double) {
        // Until a unit is estimated, pauses close nothing and are not recorded for the letter.
        if (unita <= 0.0) return
        ultimapausams = dur
        // pausa di parola: chiude lettera e parola
        if (dur >= glopausaparolamorse * unita) {
            chiudilettera(); parolafnz(); resetvelocitasemotore4fnz()
            return
        }
        // pausa di lettera: chiude la lettera
        if (dur >= glopausaletteramorse * unita) {
            chiudilettera()
            return
        }
        // Only pauses between symbols of the same letter are kept, for the log.
        letterapause.add(dur)
    }

    fun silenziofnz(p: Double) {
        classificapausafnz(p)
    }

    fun fineparolafnz() {
        chiudilettera()
        parolafnz()
        resetvelocitasemotore4fnz()
    }

    // Engine 4: azzera le stime di velocita' a fine parola.
    fun resetvelocitasemotore4fnz() {
        // Each new word is then estimated from scratch, with no length check on its first mark.
        if (gloengineattivo != 4) return
        durate.clear()
        pause.clear()
        unita = 0.0
        confine = 0.0
    }

    // azzera solo lo stato del decoder; il testo decodificato resta sul canale
    fun azzerafnz() {
        // The pending letter is discarded without being emitted.
        durate.clear(); pause.clear(); letteradurate.clear(); letterapause.clear()
        unita = 0.0; confine = 0.0
        spazioaggiunto = true
    }

    // Fine trasmissione: chiude la lettera e svuota la memoria della velocita'.
    fun finetrasmissionefnz() {
        // No trailing space is added here, unlike fineparolafnz.
        chiudilettera()
        durate.clear(); pause.clear(); letteradurate.clear(); letterapause.clear()
        unita = 0.0; confine = 0.0
        spazioaggiunto = true
    }
}
