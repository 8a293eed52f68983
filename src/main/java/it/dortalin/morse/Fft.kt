/*
 * Computes an unnormalized forward DFT of length n in place on separate real and imaginary arrays,
 * using the kernel e^(-2πik/n). The constructor precomputes the half-circle twiddle factors and a
 * bit-reversal table, and trasformafnz reorders the input with that table before running log2(n)
 * butterfly stages.
 */
package it.dortalin.morse

/**
 * Minimal FFT interna radix-2 per potenze di 2, senza dipendenze esterne.
 *
 * Minimal in-house radix-2 FFT for powers of 2, no external deps.
 */
class Fft(val n: Int) {
    val cosv = DoubleArray(n / 2)
    val sinv = DoubleArray(n / 2)
    val rev = IntArray(n)

    init {
        for (i in 0 until n / 2) {
            val angle = 2.0 * Math.PI * i / n
            cosv[i] = Math.cos(angle)
            sinv[i] = -Math.sin(angle)
        }
        // The bit count is log2(n) only for powers of two; with n=8 it is 3, so rev[1]=4.
        val bits = Integer.numberOfTrailingZeros(n)
        for (i in 0 until n) rev[i] = Integer.reverse(i) ushr (32 - bits)
    }

    fun trasformafnz(re: DoubleArray, im: DoubleArray) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2
            // The stride picks angle 2πj/len from the n-sized table; with n=8 and len=4, k takes 0
            // then 2.
            val step = n / len
            var i = 0
            while (i < n) {
                var k = 0
                for (j in 0 until half) {
                    val wr = cosv[k]
                    val wi = sinv[k]
                    val ar = re[i + j]
                    val ai = im[i + j]
                    val br = re[i + j + half]
                    val bi = im[i + j + half]
                    val trr = br * wr - bi * wi
                    val tii = br * wi + bi * wr
                    re[i + j + half] = ar - trr
                    im[i + j + half] = ai - tii
                    re[i + j] = ar + trr
                    im[i + j] = ai + tii
                    k += step
                }
                i += len
            }
            len = len shl 1
        }
    }
}
