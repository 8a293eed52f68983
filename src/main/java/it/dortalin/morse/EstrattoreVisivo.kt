package it.dortalin.morse

import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * Extracts a light signal from camera frames.
 *
 * In automatic mode the frame is split into a grid; the cell whose level
 * (minus the weighted frame average) varies the most is locked and its
 * levels are passed to the channel's segmenter. With a manual area the
 * lock is placed on the area chosen by the user.
 *
 * Adaptive thresholds:
 * - soglia_acc and soglia_spe sit between the low percentile and the high
 *   level of the recent window
 * - when the signal is lost in automatic mode, the lock is released
 */
class EstrattoreVisivo(val canale: Canale) {

    val colonne = glogrigliacolonne
    val righe = glogrigliarighe
    val cap = glostoriaframemax

    // history of cell levels for the automatic search
    val celle = Array(colonne * righe) { DoubleArray(cap) }
    val storiaref = DoubleArray(cap)
    val storiatempo = DoubleArray(cap)
    var pstoria = 0
    var nstoria = 0

    val livelli = DoubleArray(cap)
    val tempilivelli = DoubleArray(cap)
    var plivelli = 0
    var nlivelli = 0
    val temporaneo = DoubleArray(cap)

    // sample passed to the segmenter and lock state
    val campione = CampioneSegnale()
    var x0 = 0.0; var y0 = 0.0; var x1 = 0.0; var y1 = 0.0
    var agganciato = false
    var modoauto = true
    var ultimosegnale = 0.0
    var ultimaricerca = -1.0e12
    var versioneletta = -1

    // measured time interval between frames
    var primofotogramma = true
    var tempoframeprec = -1.0
    var intervalloframe = 0.0

    fun elaborafotogrammafnz(
        piano: ByteBuffer, w: Int, h: Int, rs: Int, ps: Int, t: Double, rot: Int
    ) {
        glorotazione = rot

        // smoothed frame interval; it sets the segmenter's maximum
        // impulsive duration
        if (tempoframeprec >= 0.0 && t > tempoframeprec) {
            val dt = t - tempoframeprec
            // The first interval is used as measured, and later ones are exponentially smoothed.
            intervalloframe = if (intervalloframe <= 0.0) dt
                else glosmorzamentoframe * intervalloframe + (1.0 - glosmorzamentoframe) * dt
            canale.segmentatore.impulsivomaxms =
                max(gloimpulsivomaxms, gloimpulsoframe * intervalloframe)
        }
        tempoframeprec = t

        // aspectRatio 
        if (primofotogramma) {
            primofotogramma = false
            // At 90 or 270 degrees the sides swap. For example, a 640x480 buffer gives 0.75.
            val aspect = if (rot == 90 || rot == 270) h.toFloat() / w.toFloat()
                         else w.toFloat() / h.toFloat()
            gloaspettoanteprima.value = aspect
        }

        // applies the user area if its version changed
        sincronizzafnz(rot, w, h)

        // average dell'intero fotogramma (media)
        val media = mediafnz(piano, 0, 0, w, h, rs, ps, glopassoriferimento)

        if (modoauto && !agganciato) {
            // media di ogni cella della griglia
            for (riga in 0 until righe) {
                for (colonna in 0 until colonne) {
                    // Integer division makes the cells tile the frame exactly. For example, w =
                    // 640 with 3 columns gives edges 0, 213, 426, 640.
                    val x = colonna * w / colonne
                    val y = riga * h / righe
                    val x2 = (colonna + 1) * w / colonne
                    val y2 = (riga + 1) * h / righe
                    celle[riga * colonne + colonna][pstoria] =
                        mediafnz(piano, x, y, x2, y2, rs, ps, glopassocella)
                }
            }
            storiaref[pstoria] = media
            storiatempo[pstoria] = t
            pstoria = (pstoria + 1) % cap
            if (nstoria < cap) nstoria++
            if (t - ultimaricerca >= gloricercaintervallo &&
                nstoria >= glofotogrammiminimiricerca) {
                ultimaricerca = t
                cercafnz(t, rot)
            }
        } else if (agganciato) {
            // Normalized bounds are turned into pixels on every frame, so they follow the frame
            // size.
            val xs = (x0 * w).toInt(); val xd = (x1 * w).toInt()
            val ys = (y0 * h).toInt(); val yd = (y1 * h).toInt()
            val mediaarea = mediafnz(piano, xs, ys, xd, yd, rs, ps, glopassoarea)
            processalivellofnz(mediaarea - glopesoriferimento * media, t)
        }
    }

    /** Strided average of the plane bytes in [xa,xb) x [ya,yb); ret in unit 0..255.
     * The byte of (x, y) is read at x*ps + y*rs. */
    fun mediafnz(
        b: ByteBuffer, xa: Int, ya: Int, xb: Int, yb: Int,
        rs: Int, ps: Int, passo: Int
    ): Double {
        val lim = b.limit()
        var somma = 0L
        var conteggio = 0
        // Only start bounds are clamped. The limit check guards reads past the end.
        var y = max(ya, 0)
        while (y < yb) {
            val riga = y * rs
            var x = max(xa, 0)
            while (x < xb) {
                val idx = riga + x * ps
                if (idx < lim) { somma += (b.get(idx).toInt() and 0xFF).toLong(); conteggio++ }
                x += passo
            }
            y += passo
        }
        // An empty area averages to 0.
        return if (conteggio > 0) somma.toDouble() / conteggio else 0.0
    }

    /** (re)sets the state when the user changes the area. Rot - clockwise angle of the frame. */
    fun sincronizzafnz(rot: Int, w: Int, h: Int) {
        val v = gloversioneareamanuale
        if (v == versioneletta) return
        versioneletta = v
        // The histories belonged to the previous area, so they are discarded.
        nlivelli = 0; plivelli = 0; nstoria = 0; pstoria = 0
        // A very old search time lets the first search run as soon as enough frames exist.
        ultimaricerca = -1.0e12
        agganciato = false
        val manuale = gloareamanuale
        if (manuale == null) {
            modoauto = true
            gloareavisiva.value = null
        } else {
            modoauto = false
            // centre of the manual area in buffer coordinates
            val img = uprightabufferfnz(manuale.cx, manuale.cy, rot)
            // The half side comes from the shorter dimension. Dividing it by w and by h keeps the
            // area square in pixels. For example, 640x480 with a fraction of 0.2 gives 48 px, lw =
            // 0.075 and lh = 0.1.
            val dim = min(w, h)
            val lato = dim * glolatoareafrazione * 0.5
            val lw = lato / w
            val lh = lato / h
            x0 = (img[0] - lw).coerceIn(0.0, 1.0); x1 = (img[0] + lw).coerceIn(0.0, 1.0)
            y0 = (img[1] - lh).coerceIn(0.0, 1.0); y1 = (img[1] + lh).coerceIn(0.0, 1.0)
            agganciato = true
            ultimosegnale = 0.0
            pubblicaareafnz(rot)
        }
    }

    /** Publishes the centre of the locked area in upright preview coordinates. */
    fun pubblicaareafnz(rot: Int) {
        val cx = (x0 + x1) / 2.0; val cy = (y0 + y1) / 2.0
        val img = bufferauprightfnz(cx, cy, rot)
        gloareavisiva.value = AreaNorm(img[0], img[1])
    }

    fun cercafnz(t: Double, rot: Int) {
        var migliore = -1
        var migliorsc = 0.0
        var migliorrange = 0.0
        for (idx in celle.indices) {
            var n = 0
            for (k in 0 until nstoria) {
                // Steps back k entries from the newest one. Adding 2*cap keeps the index
                // non-negative, because Kotlin's % keeps the sign of the dividend.
                val i = (pstoria - 1 - k + cap * 2) % cap
                // Entries get older as k grows, so the first one outside the search interval ends
                // the scan.
                if (t - storiatempo[i] > gloricercaintervallo) break
                // cell level minus the weighted reference of the same frame
                temporaneo[n] = celle[idx][i] - glopesoriferimento * storiaref[i]
                n++
            }
            // Cells with fewer than 10 samples in the window are not scored.
            if (n < 10) continue
            java.util.Arrays.sort(temporaneo, 0, n)
            // The low percentile index is truncated. For example, n = 21 with a fraction of 0.1
            // gives index 2.
            val bass = temporaneo[((n - 1) * glopercentualebassa).toInt()]
            val alt = temporaneo[altoindicefnz(n)]
            val range = alt - bass
            if (range < glovariazioneminima) continue
            // fraction of values outside the central band of the range
            val lo = bass + range * globandacentralefrazione
            val hi = alt - range * globandacentralefrazione
            var dentro = 0
            for (k in 0 until n) if (temporaneo[k] > lo && temporaneo[k] < hi) dentro++
            val frazione = 1.0 - dentro.toDouble() / n
            // An on/off signal puts most samples near the extremes. For example, range 40 with 30
            // of 40 samples outside the band scores 0.75 * 40 = 30.
            val sc = frazione * range
            if (sc > migliorsc) { migliorsc = sc; migliorrange = range; migliore = idx }
        }
        // A lock only happens when some cell scored above zero.
        if (migliore >= 0 && migliorrange >= glovariazioneminima) {
            // normalized bounds of the chosen cell
            val colonna = migliore % colonne
            val riga = migliore / colonne
            x0 = colonna.toDouble() / colonne; x1 = (colonna + 1).toDouble() / colonne
            y0 = riga.toDouble() / righe; y1 = (riga + 1).toDouble() / righe
            agganciato = true
            ultimosegnale = t
            nlivelli = 0; plivelli = 0
            pubblicaareafnz(rot)
            // pass on the history already accumulated: the signal has existed
            // already from the onset of the search window
            for (k in 0 until nstoria) {
                // Replays the history oldest first, so the segmenter receives levels in time
                // order.
                val i = (pstoria - nstoria + k + cap * 2) % cap
                processalivellofnz(celle[migliore][i] - glopesoriferimento * storiaref[i], storiatempo[i])
            }
            // The history is cleared because it has already been replayed into the levels.
            nstoria = 0; pstoria = 0
        }
    }

    fun processalivellofnz(liv: Double, t: Double) {
        livelli[plivelli] = liv; tempilivelli[plivelli] = t
        plivelli = (plivelli + 1) % cap
        if (nlivelli < cap) nlivelli++

        var nw = 0
        for (k in 0 until nlivelli) {
            val i = (plivelli - 1 - k + cap * 2) % cap
            // Only levels inside the threshold window take part in the percentiles.
            if (t - tempilivelli[i] > glofinestrasogliems) break
            temporaneo[nw] = livelli[i]; nw++
        }
        java.util.Arrays.sort(temporaneo, 0, nw)
        val bass = temporaneo[((nw - 1) * glopercentualebassa).toInt()]
        val alt = temporaneo[altoindicefnz(nw)]
        val range = alt - bass
        val valido = nw >= gloframeminimisoglie && range >= glodifferenzaminima
        campione.livello = liv; campione.tempoms = t
        // visual samples always have an impulsive attack
        campione.attaccoimpulsivo = true
        if (valido) {
            campione.sogliaacc = bass + range * glosogliaaccensione
            campione.sogliaspe = bass + range * glosogliaspegnimento
            ultimosegnale = t
        } else {
            // Both thresholds are far above any level a 0..255 average can give, so nothing
            // switches on. The off threshold stays just below the on threshold.
            campione.sogliaacc = 1.0e9
            campione.sogliaspe = 9.99999999e8
        }
        // no minimum on/off durations for the frame-based signal
        canale.segmentatore.minaccesoms = 0.0
        canale.segmentatore.minspentoms = 0.0
        canale.segmentatore.riceviCampionefnz(campione)
        // Only automatic mode releases the lock after a long gap without a valid window. A manual
        // area stays locked.
        if (!valido && modoauto && t - ultimosegnale > gloperditasegnalems) {
            agganciato = false
            nstoria = 0; pstoria = 0; nlivelli = 0; plivelli = 0
            // Using t here delays the next search by a full search interval.
            ultimaricerca = t
            gloareavisiva.value = null
        }
    }

}
