package it.dortalin.morse

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Estrattore del segnale audio. Filtra il blocco grezzo e produce il livello per
 * il Segmentatore del canale nei due modi di ricezione (volume e tono con picco
 * FFT/Goertzel).
 */
class EstrattoreAudio(val canale: Canale) {

    val fs = glofrequenzaaudio.toDouble()
    val alto = passaaltofnz(glopassabandabassohz, fs)
    val basso = passabassofnz(glopassabandaaltohz, fs)

    val n = glofftpunti
    val fft = Fft(n)
    val anello = DoubleArray(n)
    var posanello = 0
    var riempiti = 0
    val re = DoubleArray(n)
    val im = DoubleArray(n)
    val finestra = DoubleArray(n) { i ->
        0.5 - 0.5 * cos(2.0 * PI * i / (n - 1))
    }

    var modotono = false
    var contastabili = 0
    var contasenzapicco = 0
    var frequenzapicco = 0.0
    var frequenzagoertzel = 0.0
    var riacquisisci = false

    var inviluppo = 0.0
    var rumore = 0.0
    val storia = DoubleArray(glofinestrarumoreblocchi)
    var nstoria = 0
    var pstoria = 0
    var iniziato = false
    /**
     * Coefficient 1-exp(-dt/tau). With a 10 ms block and a 10 ms time constant it is about 0.632.
     */
    val alfaattacco = 1.0 - exp(-glomsblocco / gloattaccoms)
    val alfarilascio = 1.0 - exp(-glomsblocco / glorilascioms)

    val filtrato = DoubleArray(globloccoaudio)
    val campione = CampioneSegnale()

    // Livello del blocco precedente, picco con decadimento e livello in dB
    // del bin FFT massimo.
    var livelloprecedente = 0.0
    var picco = 0.0
    var contablocchi = 0
    var livellomaxbin = 0.0
    var maxbinvalido = false

    /** Elabora un blocco di [nc] campioni grezzi al tempo [tempoms] e passa il
     *  livello al Segmentatore del canale. */
    fun elaborablocco(x: FloatArray, nc: Int, tempoms: Double) {
        // Passa-alto→passa-basso: da campioni grezzi al segnale della banda utile.
        var potenza = 0.0
        for (i in 0 until nc) {
            val s = basso.processafnz(alto.processafnz(x[i].toDouble()))
            filtrato[i] = s
            potenza += s * s
            anello[posanello] = s
            posanello++
            if (posanello == n) posanello = 0
        }
        // This saturates at n, and the FFT runs only once the ring has been filled.
        if (riempiti < n) riempiti = minOf(n, riempiti + nc)
        // The 1e-9 offset keeps log10 finite on silence, giving a floor of about -180 dB.
        val livelloVolume = 20.0 * log10(sqrt(potenza / nc) + 1e-9)

        // Il picco si cerca sempre, anche in voce.
        if (riempiti >= n) analizzatonofnz()

        // Motore attivo: quello forzato, altrimenti dal metodo audio e dalle impostazioni.
        val metodo = glometodoaudiolive.value
        val imp = gloimpostazioni.value
        val engine = when {
            // A forced engine overrides the choice. Otherwise it comes from the live method, and
            // engine 2 is the fallback.
            gloengineforzato in 1..5 -> gloengineforzato
            metodo == 1 -> imp.motoretono
            metodo == 2 -> imp.motoreenergia
            else -> 2
        }
        gloengineattivo = engine

        val livello = when (engine) {
            1 -> if (modotono) livellogoertzelfnz(nc) else livelloVolume   // Tono: Goertzel
            3 -> livelloVolume
            else -> if (maxbinvalido) livellomaxbin else livelloVolume
        }
        elaboralivellofnz(livello, tempoms)
    }

    fun analizzatonofnz() {
        // Riordina l'anello e applica la finestra di Hann.
        for (i in 0 until n) {
            // posanello points at the oldest sample once the ring has wrapped, so this reads
            // oldest to newest and the window lines up in time. With n=8 and posanello=3, re[0]
            // comes from anello[3].
            re[i] = anello[(posanello + i) % n] * finestra[i]
            im[i] = 0.0
        }
        fft.trasformafnz(re, im)

        val binLow = ceil(glopassabandabassohz * n / fs).toInt()
        // Capping at n/2-2 keeps idxMax+1 below the Nyquist bin.
        val binHigh = minOf(n / 2 - 2, (glopassabandaaltohz * n / fs).toInt())
        var sommaPot = 0.0
        var pMax = 0.0
        var idxMax = binLow
        for (i in binLow..binHigh) {
            val p = re[i] * re[i] + im[i] * im[i]
            sommaPot += p
            if (p > pMax) {
                pMax = p
                idxMax = i
            }
        }
        val pMedia = sommaPot / (binHigh - binLow + 1)
        livellomaxbin = 10.0 * log10(pMax + glopotenzaminima)
        // The first max-bin level is on another scale than the volume before it, so the envelope
        // and noise history restart, as when leaving Tono below.
        if (!maxbinvalido) { iniziato = false; nstoria = 0; pstoria = 0 }
        maxbinvalido = true
        val picco = 10.0 * log10((pMax + glopotenzaminima) / (pMedia + glopotenzaminima))
        // The peak must lie strictly inside the scanned range so that both neighbours exist for
        // the interpolation.
        if (picco >= glotonosogliadb && idxMax > binLow && idxMax < binHigh) {
            val pSx = re[idxMax - 1] * re[idxMax - 1] + im[idxMax - 1] * im[idxMax - 1]
            val pDx = re[idxMax + 1] * re[idxMax + 1] + im[idxMax + 1] * im[idxMax + 1]
            val aSx = 10.0 * log10(pSx + glopotenzaminima)
            val aCe = 10.0 * log10(pMax + glopotenzaminima)
            val aDx = 10.0 * log10(pDx + glopotenzaminima)
            val conv = aSx - 2.0 * aCe + aDx
            // This fits a parabola through three dB values and clamps the vertex to one bin. With
            // aSx=-3, aCe=0 and aDx=-1, conv=-4 and dove=0.25, which leans toward the louder right
            // bin. If conv is zero the points are collinear, so dove stays 0.
            val dove = if (conv != 0.0) (0.5 * (aSx - aDx) / conv).coerceIn(-1.0, 1.0) else 0.0
            // The frequency is the fractional bin times the bin width, fs/n.
            val freqStimata = (idxMax + dove) * fs / n

            // Riaggancio richiesto (riarmatonofnz): mi risintonizzo sul picco e
            // lo segnalo nel log.
            if (modotono && riacquisisci) {
                frequenzagoertzel = freqStimata
                riacquisisci = false
                contasenzapicco = 0
                gloattivita?.let {
                    GestoreLog.scrivilogfnz(it, "audio", "modo ${canale.nome}", "Tono RIAGGANCIO parola", "freq=${freqStimata.toInt()} db=${picco.toInt()}")
                }
            }

            // This counts consecutive peaks whose estimates stay within glotonostabilitahz of the
            // previous one.
            if (abs(freqStimata - frequenzapicco) <= glotonostabilitahz) contastabili++
            else contastabili = 0
            frequenzapicco = freqStimata
            contasenzapicco = 0

            if (!modotono && contastabili >= glotonoblocchistabili) {
                // Aggancio il tono e mi sintonizzo sul picco.
                modotono = true
                frequenzagoertzel = freqStimata
                gloattivita?.let {
                    GestoreLog.scrivilogfnz(it, "audio", "modo ${canale.nome}", "Tono ON", "freq=${freqStimata.toInt()} db=${picco.toInt()}")
                }
            } else if (modotono && abs(freqStimata - frequenzagoertzel) <= glotonoinseguimentohz) {
                // Inseguo solo spostamenti entro la tolleranza.
                frequenzagoertzel = frequenzagoertzel * 0.9 + freqStimata * 0.1
            } else if (modotono && abs(freqStimata - frequenzagoertzel) > glotonoinseguimentohz && contastabili >= glotonoblocchistabili) {
                // Spostamento oltre la tolleranza ma stabile su più blocchi: ri-aggancio.
                frequenzagoertzel = freqStimata
                gloattivita?.let {
                    GestoreLog.scrivilogfnz(it, "audio", "modo ${canale.nome}", "Tono RIAGGANCIO", "freq=${freqStimata.toInt()} db=${picco.toInt()}")
                }
            }
        } else {
            contasenzapicco++
            if (!modotono && contasenzapicco >= glotonoblocchiassenzamax) contastabili = 0
            if (modotono && contasenzapicco >= glotonoblocchiperdita) {
                // Perso il tono: torno a Volume.
                modotono = false
                // Goertzel and volume levels are on different scales, so the envelope and noise
                // history restart from the next level.
                iniziato = false
                nstoria = 0
                pstoria = 0
                gloattivita?.let {
                    GestoreLog.scrivilogfnz(it, "audio", "modo ${canale.nome}", "Tono OFF", "torno a Volume")
                }
            }
        }
    }

    /** Livello in dB a frequenzagoertzel (Goertzel) sul blocco filtrato. */
    fun livellogoertzelfnz(nc: Int): Double {
        val coeff = 2.0 * cos(2.0 * PI * frequenzagoertzel / fs)
        var s1 = 0.0
        var s2 = 0.0
        for (i in 0 until nc) {
            val s0 = filtrato[i] + coeff * s1 - s2
            s2 = s1
            s1 = s0
        }
        // This clamps small negative results caused by rounding, so sqrt is never given a negative
        // value.
        val potenza = maxOf(s1 * s1 + s2 * s2 - coeff * s1 * s2, 0.0)
        val rmsLike = sqrt(potenza) * sqrt(2.0)
        return 20.0 * log10(rmsLike / nc + 1e-9)
    }

    /** Livello → inviluppo, rumore e soglie per il Segmentatore del canale. */
    fun elaboralivellofnz(livello: Double, tempoms: Double) {
        // This is computed against the previous block before livelloprecedente is overwritten.
        val attaccoImpulsivo = livello - livelloprecedente > gloimpulsosalitadb
        livelloprecedente = livello
        if (!iniziato) {
            inviluppo = livello
            rumore = livello
            picco = livello
            iniziato = true
        } else {
            // Rises follow the attack constant and falls follow the release constant.
            val a = if (livello > inviluppo) alfaattacco else alfarilascio
            inviluppo += a * (livello - inviluppo)
        }
        storia[pstoria] = inviluppo
        pstoria = (pstoria + 1) % storia.size
        if (nstoria < storia.size) nstoria++
        var minimo = inviluppo
        // Noise is the minimum of the envelope over the last storia.size blocks. Only the first
        // nstoria slots hold data until the buffer is full.
        for (i in 0 until nstoria) if (storia[i] < minimo) minimo = storia[i]
        rumore = minimo

        // Soglia fra rumore e picco con la frazione scelta in impostazioni,
        // più isteresi.
        contablocchi++
        picco = maxOf(inviluppo, picco - glodecadimentopiccodb)   // picco con decadimento
        // This limits the noise-to-peak span to glomaxdinamicadb.
        if (rumore < picco - glomaxdinamicadb) rumore = picco - glomaxdinamicadb
        val ampiezza = maxOf(picco - rumore, 0.0)
        val frazione = when (gloimpostazioni.value.sensibilita) {
            0 -> glofrazionesogliabassa
            2 -> glofrazionesogliaalta
            else -> glofrazionesogliamedia
        }
        // Con l'energia la frazione della soglia è più alta.
        val modoAudio = glometodoaudiolive.value
        val energiaAttiva = modoAudio == 2 || (modoAudio == 0 && !modotono)
        val frazioneEff = if (energiaAttiva) (frazione + glofrazioneenergiaextra).coerceAtMost(glofrazioneenergiamax) else frazione
        val centro = rumore + frazioneEff * ampiezza
        // The thresholds are split around centro. For centro -40 and hysteresis 6, it switches on
        // above -37 and off below -43.
        var soglia = centro + gloisteresidb / 2.0
        var spegni = centro - gloisteresidb / 2.0
        // When the signal is too weak or the estimator is still settling, thresholds of 1e9 put
        // switch-on out of reach. The trace prints these as "X".
        if (ampiezza < gloampiezzaminimasegnaledb || contablocchi < globlocchiassestamento) {
            soglia = 1e9
            spegni = 1e9 - gloisteresidb
        }

        campione.livello = inviluppo
        campione.sogliaacc = soglia
        campione.sogliaspe = spegni
        campione.tempoms = tempoms
        campione.attaccoimpulsivo = attaccoImpulsivo

        // Traccia livello/soglia/rumore (una voce ogni 2 blocchi) nel log,
        // scritta a lotti oltre 800 caratteri.
        gloattivita?.let { attivita ->
            tracciacont++
            if (tracciacont % 2 == 0) {
                val s = if (soglia > 1e8) "X" else soglia.toInt().toString()
                tracciastream.append(if (modotono) "T" else "V").append(inviluppo.toInt())
                    .append("/").append(s).append("/").append(rumore.toInt()).append(" ")
                if (tracciastream.length > 800) {
                    GestoreLog.scrivilogfnz(attivita, "audio", "traccia ${canale.nome}", "liv/soglia/rumore", tracciastream.toString())
                    tracciastream.setLength(0)
                }
            }
        }

        // Tolleranza sulla chiusura dei gap: valore del tono anche con l'energia,
        // della voce altrimenti.
        canale.segmentatore.minaccesoms = glominaccesoaudioms
        // These are set on every block because modotono and the audio method can change between
        // blocks.
        canale.segmentatore.minspentoms = when {
            modotono -> glominspentotonoms
            energiaAttiva -> glominspentotonoms
            else -> glominspentovocems
        }
        canale.segmentatore.riceviCampionefnz(campione)
    }

    val tracciastream = StringBuilder()
    var tracciacont = 0

    /** Nuova sessione: riparte da zero. */
    fun resetsessionefnz() {
        // The FFT ring and riempiti are kept, so peak analysis resumes without refilling.
        modotono = false
        contastabili = 0
        contasenzapicco = 0
        frequenzapicco = 0.0
        frequenzagoertzel = 0.0
        riacquisisci = false
        maxbinvalido = false
        iniziato = false
        nstoria = 0
        pstoria = 0
        contablocchi = 0
        picco = 0.0
        rumore = 0.0
        inviluppo = 0.0
    }

    /** Se il modo tono è attivo, chiede di riagganciare il tono al prossimo picco. */
    fun riarmatonofnz() {
        // This does nothing outside tone mode. The next valid peak retunes frequenzagoertzel.
        if (!modotono) return
        riacquisisci = true
        contastabili = 0
        contasenzapicco = 0
    }
}
