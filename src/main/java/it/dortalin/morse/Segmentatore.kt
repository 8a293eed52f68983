package it.dortalin.morse

// ============================================================
// SEGMENTATORE
// ============================================================
class Segmentatore(val canale: Canale, val peraudio: Boolean) {
    /**
     * A state change must persist this many ms before it becomes a segment boundary.
     */
    var minaccesoms = 15.0
    var minspentoms = 15.0
    var impulsivomaxms = gloimpulsivomaxms
    var statoraw = false        // isteresi: durante il tono serve scendere sotto spegni per spegnere
    var iniziato = false
    var statoconf = false
    var iniziostatoms = 0.0
    var ultimotempo = 0.0
    var candidato = false
    var iniziocandms = 0.0
    var attaccocand = false
    var attaccoconf = false
    var parolafatta = false   // fine parola già segnalata per il silenzio corrente
    var trasmfatta = false

    fun riceviCampionefnz(c: CampioneSegnale) {
        val tt = c.tempoms
        ultimotempo = tt
        if (gloimpostazioni.value.grafico) canale.grafico.aggiungifnz(tt, c.livello, c.sogliaacc, c.sogliaspe, statoconf)
        // Isteresi (Schmitt): da acceso si confronta con la soglia di spegnimento,
        // da spento con quella di accensione.
        statoraw = if (statoraw) c.livello > c.sogliaspe else c.livello > c.sogliaacc
        if (!iniziato) {
            // The first sample only fixes the starting state and emits no segment.
            iniziato = true; statoconf = statoraw; iniziostatoms = tt
            // L'attacco impulsivo vale solo se si parte già acceso.
            attaccoconf = c.attaccoimpulsivo && statoraw
            candidato = false
            canale.impostaaccesofnz(statoconf)
            return
        }
        if (statoraw != statoconf) {
            if (!candidato) { candidato = true; iniziocandms = tt; attaccocand = c.attaccoimpulsivo }
            // An impulsive attack confirms a switch to on at once; otherwise on and off use their
            // own minimums.
            val soglia = if (statoraw) if (attaccocand) 0.0 else minaccesoms else minspentoms
            // The boundary is backdated to when the candidate began, so segment lengths exclude
            // the debounce delay.
            if (tt - iniziocandms >= soglia) { confermafnz(iniziocandms, statoraw, attaccocand); candidato = false }
        } else if (candidato) {
            // Il candidato è rientrato: se è durato abbastanza si registra il breve cambio e il ritorno.
            val vero = !statoconf
            // Here !statoconf means the candidate that has just ended was on.
            val soglia = if (!statoconf) (if (attaccocand) 0.0 else minaccesoms) else minspentoms
            if (tt - iniziocandms >= soglia) { confermafnz(iniziocandms, vero, attaccocand); confermafnz(tt, !vero, false) }
            candidato = false
        }
        // Silence is measured from the start of the current off state and rechecked on every
        // sample.
        if (!statoconf) silenziofnz(tt - iniziostatoms)
    }

    fun confermafnz(tt: Double, nuovo: Boolean, imp: Boolean) {
        val dur = tt - iniziostatoms
        // Zero-length segments are dropped, and only on segments can be flagged impulsive.
        if (dur > 0) canale.identificatore.riceviSegmentofnz(statoconf, dur, statoconf && attaccoconf && dur <= impulsivomaxms)
        statoconf = nuovo
        iniziostatoms = tt
        attaccoconf = imp && nuovo
        // Nuovo segmento, nuovo stato acceso/spento: sblocca i rilevamenti successivi di parola/trasmissione.
        parolafatta = false; trasmfatta = false
        canale.impostaaccesofnz(statoconf)
    }

    fun silenziofnz(sil: Double) {
        // Soglia di parola scalata sull'unità del canale, se nota; altrimenti il valore di sicurezza.
        val u = canale.unitams
        // With a 60 ms unit, 7 units give a 420 ms word gap.
        val sogliaparola = if (u > 0) glosilenzioparolaunita * u else glosilenzioparoladefaultms
        canale.identificatore.silenziofnz(sil)
        if (!parolafatta && sil > sogliaparola) {
            parolafatta = true
            canale.estrattoreaudio?.riarmatonofnz()  // riarma il tono per la prossima parola
            canale.identificatore.fineparolafnz()
        }
        if (!trasmfatta && sil > glosilenziotrasmms) { trasmfatta = true; canale.identificatore.finetrasmissionefnz() }
    }

    fun chiudifnz() {
        if (!iniziato) return
        val tt = ultimotempo; val dur = tt - iniziostatoms
        // Only a pending on segment is flushed; trailing silence is not reported.
        if (statoconf && dur > 0) canale.identificatore.riceviSegmentofnz(true, dur, attaccoconf && dur <= impulsivomaxms)
        statoconf = false; iniziostatoms = tt
        canale.impostaaccesofnz(false)
    }
}
