/*
 * Keeps the latest chart samples in five parallel arrays sized by glocapacitagrafico, all written
 * at the same head index, overwriting the oldest entry once full.
 */
package it.dortalin.morse

/**
 * Buffer ad anello dei campioni mostrati nel grafico.
 */
class BufferGrafico {
    val capacita: Int = glocapacitagrafico
    val tempo = DoubleArray(capacita)
    val livello = DoubleArray(capacita)
    val sogliaacc = DoubleArray(capacita)
    val sogliaspe = DoubleArray(capacita)
    val stato = BooleanArray(capacita)
    @Volatile var testa = 0
    @Volatile var conta = 0

    /**
     * Accoda un campione nel buffer.
     */
    fun aggiungifnz(
        t: Double,
        l: Double,
        acc: Double,
        spe: Double,
        acceso: Boolean
    ) {
        val i = testa
        tempo[i] = t
        livello[i] = l
        sogliaacc[i] = acc
        sogliaspe[i] = spe
        stato[i] = acceso
        // Wraps the head to zero, e.g. capacity 4 and index 3 gives 0; conta then stays capped at
        // capacity.
        testa = (i + 1) % capacita
        if (conta < capacita) conta++
    }
}
