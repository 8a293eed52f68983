/*
 * Mutable top-level tuning settings shared across the package, plus two functions that turn a
 * cutoff frequency and sample rate into second-order filter coefficients.
 */
package it.dortalin.morse

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Index 0 is an empty string, so the five labels sit at positions 1 to 5.
 */
var glonomimotori: List<String> = listOf("", "Tono bloccato", "Tono inseguito", "Energia", "Ritmo per parola", "Raggruppamento")

var gloengineattivo = 2

var gloengineforzato = 0

var glopassabandabassohz = 100.0

var glopassabandaaltohz = 8000.0

/**
 * The default of 1024 is a power of two.
 */
var glofftpunti = 1024

var glotonosogliadb = 15.0

var glotonostabilitahz = 30.0

var glotonoinseguimentohz = 60.0

var glotonoblocchistabili = 10

var glotonoblocchiperdita = 3000

var glotonoblocchiassenzamax = 50

var gloattaccoms = 5.0

var glorilascioms = 10.0

var glomsblocco = 10.0

var glofinestrarumoreblocchi = 60

var glorisalitarumoredb = 0.02

var glomarginebassadb = 15.0

var glomarginemediadb = 10.0

var glomarginealtadb = 6.0

var gloisteresidb = 4.0

var glolivelloassolutodb = -70.0

var gloimpulsosalitadb = 20.0

var globlocchiassestamento = 20

var glominaccesoaudioms = 45.0

var glominspentotonoms = 15.0

var glominspentovocems = 40.0

var glopotenzaminima = 1e-18

var glodistanzapiccodb = 15.0

var glodecadimentopiccodb = 0.05

var glofrazionesogliabassa = 0.72

var glofrazionesogliamedia = 0.65

var glofrazionesogliaalta = 0.55

var gloampiezzaminimasegnaledb = 10.0

var glofrazioneenergiaextra = 0.0

var glofrazioneenergiamax = 0.9

var glomaxdinamicadb = 40.0

// Biquad coefficients with Q ~ 1/sqrt(2), normalised by a0
fun passaaltofnz(fc: Double, fs: Double): Biquad { val w=2*PI*fc/fs; val a=cos(w); val al=sin(w)/1.4142;
    // The five values are three feed-forward and two feedback terms, each already divided by a0 =
    // 1 + alpha. For example, at fc = fs/4 the cosine is 0 and alpha is about 0.7071, giving
    // 0.2929, -0.5858, 0.2929, 0 and 0.1716.
    val a0=1+al; return Biquad((1+a)/2/a0,-(1+a)/a0,(1+a)/2/a0,-2*a/a0,(1-al)/a0) }

fun passabassofnz(fc: Double, fs: Double): Biquad { val w=2*PI*fc/fs; val a=cos(w); val al=sin(w)/1.4142;
    // This differs from passaaltofnz only in using (1 - cos) in the numerator and a positive
    // middle term, so at fc = fs/4 it gives 0.2929, 0.5858, 0.2929, 0 and 0.1716.
    val a0=1+al; return Biquad((1-a)/2/a0,(1-a)/a0,(1-a)/2/a0,-2*a/a0,(1-al)/a0) }
