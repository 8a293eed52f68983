/*
 * Draws a live scrolling chart of the visible channel's level samples and its two thresholds from
 * a ring buffer, with an on/off state bar underneath. graficofnz bumps a counter every
 * gloframegrafico milliseconds, and the Canvas reads that counter, so each bump redraws it.
 * disegnagraficofnz reads the buffer twice: first to find the level range inside the time window
 * for vertical scaling, then to draw line segments and bar pieces from each previous sample to the
 * current one. The top-level vars set the window, colours and sizes.
 */
package it.dortalin.morse

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlinx.coroutines.delay

var glocapacitagrafico = 1200
var glofinestragraficoms = 5000.0
var gloframegrafico = 33L
/**
 * Thresholds at or above this value count as absent, and their lines are not drawn.
 */
var glosogliavalidagrafico = 1.0e8
var glocolorelivello = Colori.graficolivello
var glocoloresogliaacc = Colori.graficosogliaacc
var glocoloresogliaspe = Colori.graficosogliaspe
var glocoloreacceso = Colori.graficoacceso
var glocolorespento = Colori.graficospento
var glospessoregrafico = 2.0f
var globarragraficodp = 10.0f
var glomargineverticalegrafico = 0.10

@Composable
fun graficofnz(modifier: Modifier) {
    val tick = remember { mutableIntStateOf(0) }
    // Periodic tick that forces the canvas to redraw
    LaunchedEffect(Unit) {
        while (true) {
            delay(gloframegrafico)
            tick.intValue = tick.intValue + 1
        }
    }
    Canvas(modifier) {
        // Reading tick here makes the draw block depend on that state.
        if (tick.intValue < 0) {
            return@Canvas
        }
        val b = glocanalevisibile?.grafico
        if (b != null) {
            disegnagraficofnz(this, b)
        }
    }
}

fun disegnagraficofnz(ds: DrawScope, b: BufferGrafico) {
    val W = ds.size.width
    val H = ds.size.height
    val conta = b.conta
    val testa = b.testa
    val cap = b.capacita
    if (conta < 2) {
        return
    }
    // Only samples inside the time window ending at the newest one are shown
    val tSoglia = b.tempo[(testa - 1 + cap) % cap] - glofinestragraficoms
    var minL = Double.MAX_VALUE
    var maxL = -Double.MAX_VALUE
    var i = 0
    while (i < conta) {
        // Ring buffer index, oldest sample first
        val idx = (testa - conta + i + cap * 2) % cap
        if (!(b.tempo[idx] < tSoglia)) {
            val l = b.livello[idx]
            if (l < minL) {
                minL = l
            }
            if (l > maxL) {
                maxL = l
            }
        }
        i++
    }
    // Flat data gets a span of 1 so hTot is never zero, so a level of 3 with a 0.10 margin scales
    // over 2.9 to 4.1.
    if (maxL <= minL) {
        maxL = minL + 1.0
    }
    val range = maxL - minL
    val marg = range * glomargineverticalegrafico
    val yMin = minL - marg
    val yMax = maxL + marg
    val hBarra = globarragraficodp * ds.density
    // The plot ends 4 px above the bar, which starts at yBase + 4.
    val yBase = H - hBarra - 4f
    val hGraf = yBase.toDouble()
    val hTot = yMax - yMin
    var px = 0f
    var py = 0f
    var pv = false
    var psa = 0f
    var pvs = false
    var psp = 0f
    var pstato = false
    var first = true
    var k = 0
    while (k < conta) {
        val idx = (testa - conta + k + cap * 2) % cap
        val t = b.tempo[idx]
        if (!(t < tSoglia)) {
            // A sample 2500 ms into a 5000 ms window on a 1000 px canvas maps to x = 500.
            val x = ((t - tSoglia) / glofinestragraficoms * W).toFloat()
            // The y axis is inverted, so yMin maps to the bottom (hGraf) and yMax to 0.
            val yLett = (hGraf - (b.livello[idx].coerceIn(yMin, yMax) - yMin) / hTot * hGraf).toFloat()
            val vA = b.sogliaacc[idx] < glosogliavalidagrafico
            val vS = b.sogliaspe[idx] < glosogliavalidagrafico
            val yA = (hGraf - (b.sogliaacc[idx].coerceIn(yMin, yMax) - yMin) / hTot * hGraf).toFloat()
            val yS = (hGraf - (b.sogliaspe[idx].coerceIn(yMin, yMax) - yMin) / hTot * hGraf).toFloat()
            if (!first) {
                // Each segment is coloured by the previous sample's state.
                val cRet = if (pstato) {
                    glocoloreacceso
                } else {
                    glocolorespento
                }
                val ySx = yBase + 4f
                ds.drawLine(glocolorelivello, Offset(px, py), Offset(x, yLett), glospessoregrafico)
                // A threshold segment needs valid values at both of its ends.
                if (pv && vA) {
                    ds.drawLine(glocoloresogliaacc, Offset(px, psa), Offset(x, yA), 1f)
                }
                if (pvs && vS) {
                    ds.drawLine(glocoloresogliaspe, Offset(px, psp), Offset(x, yS), 1f)
                }
                // State bar under the graph
                ds.drawRect(cRet, Offset(px, ySx), Size(almenounofnz(x - px), hBarra))
            }
            pstato = b.stato[idx]
            first = false
            px = x
            py = yLett
            pv = vA
            psa = yA
            pvs = vS
            psp = yS
        }
        k++
    }
}

/**
 * A bar piece is at least 1 px wide, so samples close in time stay visible.
 */
fun almenounofnz(v: Float): Float {
    if (v < 1f) {
        return 1f
    }
    return v
}
