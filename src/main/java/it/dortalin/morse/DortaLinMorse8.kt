package it.dortalin.morse

import kotlinx.coroutines.flow.MutableStateFlow

@Volatile
var gloareamanuale: AreaNorm? = null

var glorotazione: Int = 0

@Volatile
var gloversioneareamanuale: Int = 0

// area shown on screen; null when the area is chosen automatically
var gloareavisiva = MutableStateFlow<AreaNorm?>(null)

var gloaspettoanteprima = MutableStateFlow(0.75f)

var glogrigliacolonne = 16

var glogrigliarighe = 12

var glostoriaframemax = 400

var glolatoareafrazione = 0.10

var glovariazioneminima = 20.0

var glodifferenzaminima = 12.0

var gloricercaintervallo = 2000.0

var glofinestrasogliems = 3000.0

var gloperditasegnalems = 5000.0

var glosogliaaccensione = 0.6

var glosogliaspegnimento = 0.4

var glopercentualebassa = 0.1

var glopercentualealta = 0.9

var glofrazionescartoalto = 60

var gloimpulsoframe = 2.5

var glosmorzamentoframe = 0.9

var glopassoarea = 2

var glopassoriferimento = 8

var glopassocella = 4

var glopesoriferimento = 1.0

var gloframeminimisoglie = 15

var glofotogrammiminimiricerca = 20

var globandacentralefrazione = 0.3

// maps upright normalised coordinates to the camera buffer for the given rotation
fun uprightabufferfnz(u: Double, v: Double, rot: Int): DoubleArray = when (rot) {
    // At 90, (0.2, 0.7) maps to (0.7, 0.8). Any other rot passes through unchanged.
    90 -> doubleArrayOf(v, 1 - u)
    180 -> doubleArrayOf(1 - u, 1 - v)
    270 -> doubleArrayOf(1 - v, u)
    else -> doubleArrayOf(u, v)
}

// inverse of uprightabufferfnz
fun bufferauprightfnz(x: Double, y: Double, rot: Int): DoubleArray = when (rot) {
    90 -> doubleArrayOf(1 - y, x)
    180 -> doubleArrayOf(1 - x, 1 - y)
    270 -> doubleArrayOf(y, 1 - x)
    else -> doubleArrayOf(x, y)
}

/**
 * Both coordinates are clamped to 0..1. The area is written before the volatile version is bumped,
 * so a thread that sees the new version also reads the new area.
 */
fun impostaareamanualefnz(u: Double, v: Double) { val nuovo = AreaNorm(u.coerceIn(0.0, 1.0), v.coerceIn(0.0, 1.0)); gloareamanuale = nuovo; gloversioneareamanuale++; gloareavisiva.value = nuovo }

fun impostaareaautomaticafnz() { gloareamanuale = null; gloversioneareamanuale++; gloareavisiva.value = null }

// index of the highest value kept after discarding the top 1/glofrazionescartoalto of n sorted values
fun altoindicefnz(n: Int): Int {
    // With glofrazionescartoalto 60, n = 120 gives index 117, n below 60 discards nothing, and n =
    // 0 still returns 0. A zero divisor throws.
    return Math.max(0, n - 1 - (n / glofrazionescartoalto))
}
