package it.dortalin.morse

import kotlin.math.ln
import kotlin.math.sqrt

// Sezione: Variabili globali

// Tipo di codice rilevato in tempo reale.
var glotipocodicelive = kotlinx.coroutines.flow.MutableStateFlow(0)

// Numero minimo di segmenti prima di decidere.
var glosegmentiminimidecisione = 8

// Margine per considerare inequivocabile l'identificazione.
var glomargineidentificazione = 0.15

var glopunteggiominimo = 0.35

// Limiti sul numero di elementi recenti e pendenti.
var gloelementirecentimax = 80
var gloelementipendentimax: Int = 300

// Soglie di affidabilita bassa e media.
var gloaffidabilitabassa: Double = 0.5
var gloaffidabilitamedia: Double = 0.75

// Iterazioni del k-means in dominio logaritmico usato da raggruppalogfnz.
var gloiterazioniraggruppamento: Int = 15

// ---- Decisione su "Attiva" ----
var glovalutaogniacc: Int = 4
var glominimoforzatura: Int = 3

var glofrazioneimpulsimorsemax: Double = 0.9

var glostoricoelementimax: Int = 300

var gloredecisionemaxacc: Int = 40

// ---- Decisione su "Linee" ----
// Rapporto minimo tra le durate delle linee e quelle dei colpi.
var glorapportolineecolpi: Double = 2.0

// Frazione minima di elementi nel cluster delle linee.
var glofrazionelineecolpi: Double = 0.2

// Raggruppa i valori in due cluster tramite k-means unidimensionale nello spazio logaritmico.
fun raggruppalogfnz(v: DoubleArray, n: Int): DoubleArray {
	// Raggruppamento del log dei valori in due cluster (brevi/grandi). Ritorna:
	// [medialinee, medialineep, pregranu, cvbrevi, cvgrandi, countbrevi, countgrandi]
	//	- medialinee: media GEOMETRICA del cluster brevi
	//	- medialineep: media GEOMETRICA del cluster grandi (se vuoto: quella dei brevi)
	//	- pregranu: confine tra i cluster
	//	- cvbrevi/cvgrandi: CV = dev.std/media di ciascun cluster
	//	- countbrevi/countgrandi: numero di elementi per cluster
	if (n <= 0) return doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
	// Values are clamped to 1e-6 so ln stays defined for zero or negative durations.
	var lbasso: Double = Double.MAX_VALUE
	var lalto: Double = 0.0
	for (i in 0 until n) {
		val p: Double = maxOf(v[i], 1e-6)
		if (p < lbasso) lbasso = p
		if (p > lalto) lalto = p
	}
	var centroB: Double = ln(lbasso)			// cluster "brevi"
	var centroG: Double = ln(lalto)		// cluster "grandi"
	var confine = 0.0
	// Runs a fixed number of passes with no convergence check.
	for (iter in 0 until gloiterazioniraggruppamento) {
		confine = (centroB + centroG) / 2.0
		var sommaB = 0.0
		var sommaG = 0.0
		var countB = 0
		var countG = 0
		for (i in 0 until n) {
			val lx: Double = ln(maxOf(v[i], 1e-6))
			// A value exactly on the boundary goes to the short cluster, so identical values all
			// end up there.
			if (lx <= confine) { sommaB += lx; countB += 1 } else { sommaG += lx; countG += 1 }
		}
		// An empty cluster keeps its previous centre.
		if (countB > 0) centroB = sommaB / countB
		if (countG > 0) centroG = sommaG / countG
	}
	// Recomputed because the last pass moved the centres after setting the boundary.
	confine = (centroB + centroG) / 2.0
	// accumulo della partizione finale: somma e somma dei quadrati di ciascun cluster per calcolarne il CV,
	// insieme al count
	var sommaB = 0.0
	var sommaB2 = 0.0
	var sommaG = 0.0
	var sommaG2 = 0.0
	var countB = 0
	var countG = 0
	for (i in 0 until n) {
		val x: Double = v[i]
		val lx: Double = ln(maxOf(x, 1e-6))
		// The split uses logs, but the CV sums use the raw values.
		if (lx <= confine) { sommaB += x; sommaB2 += x * x; countB += 1 } else { sommaG += x; sommaG2 += x * x; countG += 1 }
	}
	var cvbrevi = 0.0
	var cvgrandi = 0.0
	if (countB > 0 && sommaB > 0.0) {
		val mu: Double = sommaB / countB
		// Clamped at zero because rounding can make the variance slightly negative.
		cvbrevi = sqrt(kotlin.math.max(sommaB2 / countB - mu * mu, 0.0)) / mu
	}
	if (countG > 0 && sommaG > 0.0) {
		val mu: Double = sommaG / countG
		cvgrandi = sqrt(kotlin.math.max(sommaG2 / countG - mu * mu, 0.0)) / mu
	}
	val medialineep: Double = if (countG > 0) kotlin.math.exp(centroG) else kotlin.math.exp(centroB)
	val medialinee: Double = kotlin.math.exp(centroB)
	// The boundary is the geometric mean of the two centres: for [1, 1, 3, 3] the centres are 1
	// and 3 and the boundary is sqrt(3), about 1.73.
	val pregranu: Double = kotlin.math.exp(confine)
	return doubleArrayOf(medialinee, medialineep, pregranu, cvbrevi, cvgrandi, countB.toDouble(), countG.toDouble())
}

fun coefficientevariazionefnz(v: DoubleArray, n: Int): Double {
	// Coefficiente di variazione (dev.std/media) di un cluster dato l'array dei valori; 0 se piatto/vuoto
	if (n < 2) return 0.0
	var s = 0.0
	var s2 = 0.0
	// Population variance, dividing by n: for [2, 4] the mean is 3, the variance is 10 - 9 = 1,
	// and the CV is 1/3.
	for (i in 0 until n) { val x: Double = v[i]; s += x; s2 += x * x }
	val mu: Double = s / n
	// The negated test also returns 0 when the mean is NaN.
	if (!(mu > 0.0)) return 0.0
	return sqrt(kotlin.math.max(s2 / n - mu * mu, 0.0)) / mu
}
