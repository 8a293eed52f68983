package it.dortalin.morse

/*
 * Motore di decodifica per Morse "a colpi": ogni lettera e' una coppia di gruppi di
 * colpi (riga, colonna) separati da pause. Le soglie fra colpo, gruppo e parola sono
 * stimate dalle pause ricevute.
 */
class DecoderColpi(val canale: Canale) {
    /**
     * Sliding window of the most recent pauses; every threshold below is recomputed from it.
     */
    val pause = ArrayList<Double>()
    var sogliaintra = 0.0
    var sogliaparola = 0.0
    var pausagruppo = 0.0
    var colpicorrenti = 0
    val gruppi = ArrayList<Int>()
    var spazioaggiunto = true

    fun precaricafnz(off: DoubleArray, noff: Int) {
        pause.clear()
        for (i in 0 until noff) pause.add(off[i])
        // Keeps only the newest glofinestrapausecolpi pauses by dropping the oldest first.
        while (pause.size > glofinestrapausecolpi) pause.removeAt(0)
        aggiornasoglie()
    }

    fun aggiornasoglie() {
        val n = pause.size
        if (n < 1) return
        val ord = pause.sorted()

        // seme percentile, poi raffinamento iterativo sulle pause corte (stimatore non supervisionato)
        val seme = glopercentilesemepausecolpi * n / 100
        // Clamped so that a percentile at or past the end still indexes the last sorted pause.
        val pi = seme.coerceIn(0, n - 1)
        var mezzocolpo: Double = ord[pi]
        // A zero seed would make every threshold zero, and ruolofnz skips zero thresholds, so the
        // seed is forced to at least 1.0.
        if (mezzocolpo <= 0.0) mezzocolpo = kotlin.math.max(1.0, ord[0])
        for (giro in 0 until glogiriraffinamentodot) {
            val sogliamezzamiste = glosogliaintracolpi * mezzocolpo
            var conta = 0
            var somma = 0.0
            for (p in pause) {
                if (p < sogliamezzamiste) {
                    somma += p
                    conta++
                }
            }
            // If no pause falls under the threshold, the previous estimate is kept for the next
            // round.
            if (conta > 0) mezzocolpo = somma / conta
        }

        // soglie derivate dal mezzocolpo
        sogliaintra = glosogliaintracolpi * mezzocolpo
        sogliaparola = glosogliaparolacolpi * mezzocolpo
        pausagruppo = glosogliagruppocolpi * mezzocolpo
        canale.unitams = mezzocolpo
    }

    fun mediarangofnz(s: List<Double>, da: Int, a: Int): Double {
        var t = 0.0
        // Inclusive range: da=2, a=4 averages three elements.
        if (da <= a) for (i in da..a) t += s[i]
        return t / (a - da + 1)
    }

    // Ruolo della pausa: 0 = fra colpi dello stesso gruppo, 1 = fine gruppo, 2 = fine parola.
    fun ruolofnz(p: Double): Int {
        // The word test runs first, so it wins over the intra-group test. Before any estimate both
        // thresholds are zero and every pause ends a group.
        if (sogliaparola > 0 && p > sogliaparola) return 2   // pausa di parola
        if (sogliaintra > 0 && p <= sogliaintra) return 0    // pausa fra colpi dello stesso gruppo
        // senza soglia di parola: una pausa oltre il fattore della pausa di gruppo chiude la parola
        if (sogliaparola <= 0 && pausagruppo > 0 && p > glopausaparolacolpifattore * pausagruppo) return 2
        return 1
    }

    fun ruolosilenziofnz(p: Double): Int {
        // Sotto una frazione minima della pausa di gruppo il silenzio non chiude nulla.
        if (pausagruppo <= 0.0) return 0
        if (p < glopausasilenziominimafrazione * pausagruppo) return 0
        return ruolofnz(p)
    }

    // Simboli correnti: gruppi chiusi e contatore corrente, separati da virgola.
    fun simbolifnz(): String {
        val b = StringBuilder()
        for (g in gruppi) {
            if (b.isNotEmpty()) b.append(',')
            b.append(g)
        }
        if (colpicorrenti > 0) {
            if (b.isNotEmpty()) b.append(',')
            b.append(colpicorrenti)
        }
        return b.toString()
    }

    // riceviSegmentofnz = unico punto di ascolto live.
    // contastat=false => niente aggiornamento pause/soglie.
    fun riceviSegmentofnz(acc: Boolean, dur: Double, imp: Boolean, contastat: Boolean = true) {
        // A hit only bumps the counter; its duration never enters the statistics.
        if (acc) {
            colpicorrenti++
            spazioaggiunto = false
            canale.impostasimbolifnz(simbolifnz())
            return
        }
        // The pause joins the window before it is classified, so it already shapes the thresholds
        // that judge it.
        if (contastat) {
            pause.add(dur)
            if (pause.size > glofinestrapausecolpi) pause.removeAt(0)
            aggiornasoglie()
        }
        applicafnz(ruolofnz(dur))
    }

    // ruolo 1 chiude il gruppo, ruolo 2 chiude anche la parola
    fun applicafnz(ruolo: Int) {
        if (ruolo == 0) return
        chiudigruppofnz()
        if (ruolo == 2) chiudiparolafnz()
    }

    fun chiudigruppofnz() {
        // Repeated closing pauses add no empty groups.
        if (colpicorrenti > 0) {
            gruppi.add(colpicorrenti)
            colpicorrenti = 0
            // con due gruppi (riga, colonna) la lettera si emette subito
            if (gruppi.size >= 2) emettifnz()
            canale.impostasimbolifnz(simbolifnz())
        }
    }

    fun emettifnz() {
        val riga = gruppi[0]; val col = gruppi[1]
        gruppi.clear()
        // A count outside 1..glomaxcolpigruppo yields "?" instead of a lookup.
        val car = if (riga in 1..glomaxcolpigruppo && col in 1..glomaxcolpigruppo) letteracolpifnz(riga, col) else "?"
        canale.aggiungitestofnz(car)
        spazioaggiunto = false
        // DIAGNOSI: ogni lettera chiusa col suo gruppo e le soglie in vigore
        val lg = gloattivita
        if (lg != null) GestoreLog.scrivilogfnz(lg, "decodifica", "colpi ${canale.nome}", car,
            "r=$riga c=$col intra=${sogliaintra.toInt()} gruppo=${pausagruppo.toInt()} parola=${sogliaparola.toInt()}")
    }

    fun chiudiparolafnz() {
        // A lone row group left at the end of a word has no column, so it shows up as "?".
        if (gruppi.isNotEmpty()) {
            gruppi.clear()
            canale.aggiungitestofnz("?")
            spazioaggiunto = false
        }
        // Starts true, so no leading space is added, and consecutive word ends add only one space.
        if (!spazioaggiunto) {
            canale.spaziofnz(); spazioaggiunto = true
        }
        canale.impostasimbolifnz("")
    }

    // percorso silenzio
    fun silenziofnz(p: Double) {
        applicafnz(ruolosilenziofnz(p))
    }

    // Chiude gruppo e parola senza attendere la pausa successiva.
    fun fineparolafnz() {
        chiudigruppofnz()
        chiudiparolafnz()
    }

    /**
     * Pending groups are dropped without being emitted, and canale.unitams keeps its last value.
     */
    fun azzerafnz() {
        pause.clear(); gruppi.clear(); colpicorrenti = 0
        sogliaintra = 0.0; sogliaparola = 0.0; pausagruppo = 0.0
        spazioaggiunto = true
    }

    // Fine della trasmissione: chiude gruppo e parola, poi pulisce tempi e soglie.
    fun finetrasmissionefnz() {
        // Closes first, so a pending letter is emitted before the state is cleared.
        chiudigruppofnz()
        chiudiparolafnz()
        pause.clear(); gruppi.clear(); colpicorrenti = 0
        sogliaintra = 0.0; sogliaparola = 0.0; pausagruppo = 0.0
        spazioaggiunto = true
    }
}
