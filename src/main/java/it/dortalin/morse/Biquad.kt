package it.dortalin.morse

/**
 * Biquad in Direct Form II Transposed.
 * @property b0 coefficiente feed-forward di ordine zero.
 * @property b1 coefficiente feed-forward del ritardo di un campione.
 * @property b2 coefficiente feed-forward del ritardo di due campioni.
 * @property a1 coefficiente feedback del ritardo di un campione.
 * @property a2 coefficiente feedback del ritardo di due campioni.
 */
class Biquad(
    val b0: Double,
    val b1: Double,
    val b2: Double,
    val a1: Double,
    val a2: Double
) {
    var z1 = 0.0
    var z2 = 0.0
    fun processafnz(x: Double): Double {
        val y = b0 * x + z1
        // Reads the previous z2, so it must run before z2 is reassigned; the feedback terms are
        // subtracted, which assumes a0 = 1.
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }
}
