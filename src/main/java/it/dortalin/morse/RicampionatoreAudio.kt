/*
 * Resamples incoming samples by linear interpolation and gathers the outputs into fixed-size
 * blocks. Each full block goes first to recording, then to the extractor along with its start time
 * in milliseconds. chiudifnz flushes the last partial block.
 */
package it.dortalin.morse

class RicampionatoreAudio(val srorigine: Int, val estrattore: EstrattoreAudio) {
    val blocco = FloatArray(globloccoaudio)
    var nblocco = 0
    var totale = 0L          // campioni già inviati; tempo del blocco in ms = totale * 1000 / glofrequenzaaudio
    var posizione = 0.0      // posizione di uscita, in campioni d'origine
    var indice = 0L          // indice del campione d'origine atteso
    var precedente = 0f
    var primo = true
    val passo = srorigine.toDouble() / glofrequenzaaudio

    fun aggiungifnz(x: Float) {
        if (primo) { precedente = x; primo = false }
        // Emits every output position that falls between the previous and the current source
        // sample; with passo 2, outputs land on every second source index.
        while (posizione <= indice) {
            val f = (posizione - (indice - 1)).toFloat()    // in [0,1]
            emettifnz(precedente + (x - precedente) * f)
            posizione += passo
        }
        precedente = x
        indice++
    }

    fun emettifnz(v: Float) {
        blocco[nblocco++] = v
        if (nblocco == blocco.size) {
            aggiungiregistrazionefnz(blocco, nblocco)
            estrattore.elaborablocco(blocco, nblocco, totale * 1000.0 / glofrequenzaaudio)
            totale += nblocco.toLong(); nblocco = 0
        }
    }

    fun chiudifnz() {
        if (nblocco > 0) {
            aggiungiregistrazionefnz(blocco, nblocco)
            // Zero-pads the tail so the extractor receives a full block, and totale counts the
            // padding too.
            for (k in nblocco until blocco.size) blocco[k] = 0f
            estrattore.elaborablocco(blocco, blocco.size, totale * 1000.0 / glofrequenzaaudio)
            totale += blocco.size.toLong(); nblocco = 0
        }
    }
}
