package it.dortalin.morse

import kotlin.math.max
import kotlin.math.min

/**
 * Riconosce il tipo di trasmissione (morse o colpi) per ciascun canale a
 * partire dalle durate dei segmenti accesi e spenti. Quando determina il codice
 * inoltra i segmenti al decoder corrispondente del canale (morse o colpi) e gli
 * trasferisce i segmenti precaricati.
 *
 * Funzionamento a due fasi:
 *   1) ATTESA: finche' non c'e' una decisione i segmenti vengono accumulati
 *      nella coda pendenti e periodicamente valutati
 *   2) TRANSIZIONE: appena deciso, i segmenti accumulati vengono inviati al
 *      decoder scelto, dopodiche' si passa all'inoltro diretto
 *
 * Ogni segmento e' un DoubleArray [acceso (1/0), durata, impulso (1/0)].
 */
class Identificatore(val canale: Canale) {

    // ---- punteggi e stato ----
    var deciso = 0 // 0 nessuno, 1 morse, 2 colpi
    var scoremorse = 0.0; var scorecolpi = 0.0
    var nacc = 0
    var daultimavalutazione = 0
    var iniziato = false
    var logdecisofatto = false
    var diagnon = 0; var diagnoff = 0; var diagfimp = 0.0; var diagrapporto = 0.0
    // ultimi segmenti ricevuti, usati per la valutazione
    val recenti = ArrayList<DoubleArray>()
    // coda dei segmenti arrivati prima della decisione
    val pendenti = ArrayList<DoubleArray>()
    // primi segmenti della trasmissione (fino a glostoricoelementimax), usati
    // per rielaborare tutto quando la decisione cambia
    val storico = ArrayList<DoubleArray>()
    // log dei segmenti grezzi del flusso corrente, scritto una volta a fine
    // trasmissione
    val logstream = StringBuilder()

    // --------------------------------------------------------------- input
    fun riceviSegmentofnz(acc: Boolean, dur: Double, imp: Boolean) {
        if (!iniziato) {
            // After this check the first recorded segment is always an on segment.
            if (!acc) return // salta il silenzio iniziale
            iniziato = true
        }
        // memorizza per il log finale del flusso tenendo solo gli ultimi 4000
        // caratteri; la scrittura via GestoreLog avviene in finetrasmissionefnz
        logstream.append(if (acc) "+" else "-").append(dur.toInt()).append(" ")
        // The cut can fall in the middle of a token.
        if (logstream.length > 4000) logstream.delete(0, logstream.length - 4000)
        val s = doubleArrayOf(if (acc) 1.0 else 0.0, dur, if (imp) 1.0 else 0.0)
        recenti.add(s)
        // recenti is a sliding window, while storico keeps the earliest segments and never drops
        // any.
        if (recenti.size > gloelementirecentimax) recenti.removeAt(0)
        if (storico.size < glostoricoelementimax) storico.add(s)
        if (acc) { nacc++; daultimavalutazione++ }
        if (deciso == 0) {
            // codice impostato manualmente: se presente mentre ancora non
            // abbiamo deciso, adottalo subito. I segmenti accumulati nella
            // coda verranno instradati al decoder deciso in svuotapendentifnz().
            val manuale = glotipocodicelive.value
            // A manual code is taken only while undecided, and its value is used as given.
            if (manuale != 0) { deciso = manuale; pubblicacodicefnz() }
        }
        if (deciso == 0) {
            pendenti.add(s)
            // Once the minimum is reached, every segment, including off ones, triggers an
            // evaluation until a decision is made.
            if (nacc >= glosegmentiminimidecisione) valutafnz()
            // guardia anti-coda: se dopo la valutazione si e' accumulato troppo,
            // forza la decisione con quello che c'e'
            if (deciso == 0 && pendenti.size > gloelementipendentimax) forzadecisionefnz()
        } else {
            // niente in coda: passa diretto; altrimenti (codice manuale appena
            // adottato) si accoda dietro ai pendenti, svuotati qui sotto
            if (pendenti.isEmpty()) instradafnz(s) else pendenti.add(s)
            // rivaluta ogni glovalutaogniacc segmenti accesi
            if (acc && nacc >= glosegmentiminimidecisione && daultimavalutazione >= glovalutaogniacc) valutafnz()
        }
        if (deciso != 0 && pendenti.isNotEmpty()) svuotapendentifnz()
    }

    // inoltra un segmento al decoder deciso; contastat viene passato al decoder
    fun instradafnz(e: DoubleArray, contastat: Boolean = true) {
        if (deciso == 1) canale.morse.riceviSegmentofnz(e[0] > 0.5, e[1], e[2] > 0.5, contastat)
        else canale.colpi.riceviSegmentofnz(e[0] > 0.5, e[1], e[2] > 0.5, contastat)
    }

    // scarica tutta la coda al decoder deciso: prima precaricafnz con tutte le
    // durate, poi l'instradamento dei singoli segmenti
    fun svuotapendentifnz() {
        val dOn = DoubleArray(pendenti.size)
        val dOff = DoubleArray(pendenti.size)
        var nOn = 0; var nOff = 0
        for (s in pendenti) {
            if (s[0] > 0.5) dOn[nOn++] = s[1]; else dOff[nOff++] = s[1]
        }
        // The colpi decoder gets only the off durations for preloading.
        if (deciso == 1) canale.morse.precaricafnz(dOn, nOn, dOff, nOff) else canale.colpi.precaricafnz(dOff, nOff)
        // copia della coda prima di svuotarla
        val copia = ArrayList(pendenti)
        pendenti.clear()
        // Replayed segments are sent with contastat false. The queue is already empty while they
        // are routed.
        for (s in copia) instradafnz(s, false)
    }

    // --------------------------------------------------------------- valutazione
    // Punteggio morse dal rapporto tra i due gruppi di durate accese (pieno tra
    // 2.0 e 4.5), ridotto in base alla dispersione dei gruppi.
    fun punteggiomorsefnz(on: DoubleArray, n: Int, frazioneimp: Double): Double {
        if (n < 4) return 0.0
        if (!canale.peraudio && frazioneimp > glofrazioneimpulsimorsemax) return 0.0
        val st = raggruppalogfnz(on, n)
        if (st[5] < 1.0 || st[6] < 1.0) return 0.0
        val rapporto = st[1] / st[0]
        val score = when {
            // Ranges are tested in order, so 2.0 and 4.5 score 1.0. Examples: a ratio of 1.75 or
            // 5.25 scores 0.5, and 3.0 scores 1.0.
            rapporto in 2.0..4.5 -> 1.0
            rapporto in 1.5..2.0 -> (rapporto - 1.5) / 0.5
            rapporto in 4.5..6.0 -> (6.0 - rapporto) / 1.5
            else -> 0.0
        }
        val dispersione = (st[3] + st[4]) / 2.0
        // An average dispersion of 0.25 halves the score, and 0.5 or more gives 0.
        return score * (1.0 - min(1.0, dispersione / 0.5))
    }

    // --------------------------------------------------------------- punteggio colpi
    // Criteri:
    //  1) regolarita' delle durate accese (peso 0.5), dal coefficiente di variazione
    //  2) frazione di impulsi (peso 0.2)
    //  3) separazione delle durate spente (peso 0.3)
    // Il totale e' attenuato se le durate accese hanno l'aspetto di punti e linee.
    fun punteggiocolpifnz(on: DoubleArray, n: Int, frazioneimp: Double, off: DoubleArray, m: Int): Double {
        if (n < 4) return 0.0
        val regolarita = coefficientevariazionefnz(on, n)
            .let { if (it <= 0.30) 1.0 else max(0.0, 1.0 - (it - 0.30) / 0.3) }
        val distribuzione = raggruppalogfnz(on, n)
        // rapporto tra i due gruppi di durate accese
        val rapportomorse = if (distribuzione[0] > 0.0) distribuzione[1] / distribuzione[0] else 1.0
        // frazione dei segmenti accesi nel gruppo delle linee
        val frazioneLinee = if (n > 0) distribuzione[6] / n.toDouble() else 0.0
        val peso = if (rapportomorse >= glorapportolineecolpi && frazioneLinee >= glofrazionelineecolpi)
            // Example: a ratio exceeding glorapportolineecolpi by 1.0 gives a weight of 0.5, and
            // by 2.0 or more gives 0.
            max(0.0, 1.0 - (rapportomorse - glorapportolineecolpi) / 2.0) else 1.0
        // separazione tra durate spente brevi e lunghe: senza due gruppi
        // distinti (rapporto >= 2.0) vale 0.4; con i gruppi vale 1.0, ma
        // scende a 0.3 se nei recenti c'e' una sequenza di piu' di 5 segmenti
        // accesi non interrotta da una pausa lunga
        val distOff = if (m >= 3) raggruppalogfnz(off, m) else null
        val separazione = if (distOff != null && distOff[5] >= 1.0 && distOff[6] >= 1.0) {
            val rapportospenti = distOff[1] / distOff[0]
            if (rapportospenti >= 2.0) {
                var picchi = 0; var run = 0
                for (s in recenti) {
                    // run counts consecutive on segments and is reset only by an off segment
                    // longer than distOff[2]. The sixth on segment in a row sets picchi.
                    if (s[0] > 0.5) { if (++run > 5) picchi = 1 }
                    else if (s[1] > distOff[2]) run = 0
                }
                if (picchi != 0) 0.3 else 1.0
            } else 0.4
        } else 0.4
        // The weights add up to 1.0, so with frazioneimp in 0..1 the result stays in 0..1.
        val totale = 0.5 * regolarita + 0.2 * frazioneimp + 0.3 * separazione
        return totale * peso
    }

    fun valutafnz() {
        daultimavalutazione = 0
        // separa durate accese e spente dei segmenti recenti
        val allOn = DoubleArray(recenti.size); val allOff = DoubleArray(recenti.size); var nOn = 0; var nOff = 0; var fimp = 0
        for (s in recenti) {
            if (s[0] > 0.5) {
                allOn[nOn] = s[1]
                if (s[2] > 0.5) fimp++
                nOn++
            } else allOff[nOff++] = s[1]
        }
        val frazioneImp = if (nOn > 0) fimp / nOn.toDouble() else 0.0
        scoremorse = punteggiomorsefnz(allOn, nOn, frazioneImp)
        scorecolpi = punteggiocolpifnz(allOn, nOn, frazioneImp, allOff, nOff)
        // diagnostica
        diagfimp = frazioneImp; diagnon = nOn; diagnoff = nOff; diagrapporto = 0.0
        // diagrapporto is used only in the decision log.
        if (nOn >= 2) { val st = raggruppalogfnz(allOn, nOn); if (st[0] > 0) diagrapporto = st[1] / st[0] }

        if (deciso == 0) {
            // A clear win needs the margin. Failing that, whichever score reaches the minimum
            // wins, and a tie goes to morse.
            if (scoremorse > scorecolpi + glomargineidentificazione && scoremorse >= glopunteggiominimo) {
                deciso = 1
            } else if (scorecolpi > scoremorse + glomargineidentificazione && scorecolpi >= glopunteggiominimo) {
                deciso = 2
            } else if (max(scoremorse, scorecolpi) >= glopunteggiominimo) {
                deciso = if (scoremorse >= scorecolpi) 1 else 2
            }
        }

        // A fresh decision in this same call never triggers the switch below, because every branch
        // above picks the higher score. So only a decision from an earlier evaluation can be
        // overturned here, and only while no manual code is set and nacc is still within
        // gloredecisionemaxacc.
        if (deciso != 0) {
            // cambio automatico consentito solo se nessun codice manuale e' attivo
            // e siamo entro gloredecisionemaxacc segmenti accesi
            pubblicacodicefnz()
            val manuale = glotipocodicelive.value
            if (manuale == 0 && nacc <= gloredecisionemaxacc) {
                val vincitore = if (deciso == 1) scoremorse else scorecolpi
                val altro = if (deciso == 1) scorecolpi else scoremorse
                if (altro > vincitore + glomargineidentificazione && altro >= glopunteggiominimo) {
                    ridecidifnz(if (deciso == 1) 2 else 1)
                }
            }
        }
    }

    // La decisione si e' ribaltata: la trasmissione in corso viene troncata,
    // entrambi i decoder vengono azzerati e lo storico viene rielaborato con il
    // nuovo codice.
    fun ridecidifnz(nuovo: Int) {
        // Both decoders are reset before deciso changes, so nothing from the old code is left in
        // them when storico is replayed.
        canale.troncatrasmissionefnz(); canale.morse.azzerafnz(); canale.colpi.azzerafnz()
        deciso = nuovo; pubblicacodicefnz()
        // pendenti is cleared first because storico holds the same segments, which would otherwise
        // be sent twice. Only the first glostoricoelementimax segments are replayed.
        pendenti.clear(); pendenti.addAll(storico)
        svuotapendentifnz()
    }

    fun pubblicacodicefnz() {
        val punteggio = if (deciso == 1) scoremorse else scorecolpi
        // bassa affidabilità se nessun punteggio o score sotto soglia; media se
        // sopra soglia bassa ma sotto soglia media; alta da soglia media in su
        val conf = when {
            (punteggio <= 0.0 && nacc < glosegmentiminimidecisione) || punteggio < gloaffidabilitabassa -> 1
            punteggio < gloaffidabilitamedia -> 2
            else -> 3
        }
        canale.impostacodicefnz(deciso, conf, punteggio)
        if (deciso != 0 && !logdecisofatto) {
            logdecisofatto = true
            // logdecisofatto is set even without an activity, so the decision is never logged
            // later.
            gloattivita?.let { act ->
                GestoreLog.scrivilogfnz(act,"riconoscimento","deciso ${canale.nome}",glonomicodice[deciso.coerceIn(0, 2)],
                    "nacc=$nacc morse=${(scoremorse*100).toInt()} colpi=${(scorecolpi*100).toInt()} acc=$diagnon spe=$diagnoff fimp=${(diagfimp*100).toInt()} rapp=${(diagrapporto*100).toInt()} pendenti=${pendenti.size}")
            }
        }
    }

    // Forza la decisione quando il riconoscimento non e' arrivato entro la soglia.
    fun forzadecisionefnz() {
        valutafnz()
        // Here too a tie goes to morse.
        if (deciso == 0) { deciso = if (scorecolpi > scoremorse) 2 else 1; pubblicacodicefnz() }
        if (pendenti.isNotEmpty()) svuotapendentifnz()
    }

    // --------------------------------------------------------------- interfaccia operazioni
    fun silenziofnz(dur: Double) { if (deciso == 1) canale.morse.silenziofnz(dur) else if (deciso == 2) canale.colpi.silenziofnz(dur) }
    fun fineparolafnz() { if (deciso == 1) canale.morse.fineparolafnz() else if (deciso == 2) canale.colpi.fineparolafnz() }
    fun finetrasmissionefnz() {
        // se non abbiamo deciso, forza la decisione ora da quanto accumulato
        // cosi' la coda pendenti viene instradata al decoder prima di azzerarla
        if (deciso == 0 && nacc >= glominimoforzatura) forzadecisionefnz()
        if (deciso == 1) canale.morse.finetrasmissionefnz() else if (deciso == 2) canale.colpi.finetrasmissionefnz()
        // log del flusso corrente, scritto a blocchi di 800 caratteri
        if (logstream.isNotEmpty()) {
            val testo = logstream.toString().trim()
            gloattivita?.let { a ->
                var offset = 0; var blocco = 1
                while (offset < testo.length) {
                    // Example: 2000 characters give blocks of 800, 800 and 400. The 4000-character
                    // cap allows at most 5 blocks.
                    val fine = min(offset + 800, testo.length)
                    GestoreLog.scrivilogfnz(a,"segmenti", "flusso ${canale.nome}", "blocco $blocco", testo.substring(offset, fine))
                    offset = fine; blocco++
                }
            }
            logstream.setLength(0)
        }
        azzerafnz(); canale.finetrasmissionecanalefnz()
    }
    fun terminafnz() { finetrasmissionefnz() }

    fun azzerafnz() {
        pendenti.clear(); recenti.clear(); storico.clear(); deciso = 0; iniziato = false
        nacc = 0; scoremorse = 0.0; scorecolpi = 0.0; daultimavalutazione = 0
        logdecisofatto = false
    }
}
