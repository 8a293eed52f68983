/*
 * Turns text into a timed list of on/off elements and plays them as a speaker tone, on the camera
 * torch, or as a screen overlay state. avviatrasmissionefnz acquires the output, marks the
 * transmission active and launches a coroutine. For each element, that coroutine publishes the
 * character span, switches the output and then waits the element's duration. fermatrasmissionefnz
 * serves as both the natural end and the manual stop: it cancels the job, releases tone and torch,
 * and resets every shared state flow. Both the loop and the stop hold glolocktx, so no element can
 * switch the output on again once the stop has run.
 */
package it.dortalin.morse

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Trasmettitore: testo in Morse o a colpi, come suono, flash o schermo.

// Ampiezza del tono (volume del cursore / 100)
var gloampiezzatx = Impostazioni().volumetx / 100.0
/**
 * True from a successful start until fermatrasmissionefnz runs. While it is true, a second
 * avviatrasmissionefnz call returns at once.
 */
var glotrasmissioneattiva = MutableStateFlow(false)
// Primo e ultimo indice nel testo del carattere in invio, (-1, -1) a riposo
var glocaratteretx = MutableStateFlow(Pair(-1, -1))
// Overlay dello schermo: 1 acceso, 0 spento, -1 nessuna trasmissione
var glostaschermotx = MutableStateFlow(-1)
// Risorsa in uso: 1 suono (altoparlante), 2 flash, 3 schermo, 0 nessuna
var glotxrisorsa = 0
var glojobtrasmissione: Job? = null
var glotonotx: AudioTrack? = null
/**
 * Running sample index of the tone, reset by creatonofnz, so that each element's sine continues
 * the phase of the ones before it.
 */
var glocampionetx = 0L
/**
 * Id of the camera whose flash is used. It is non-null only while transmitting on the torch.
 */
var glotorciatx: String? = null
/**
 * Shared by the element loop and fermatrasmissionefnz.
 */
val glolocktx = Any()

// Elementi acceso/spento del testo; l'unità segue la regola PARIS (1200 / parole al minuto).
fun elementitxfnz(testo: String, codice: Int): List<ElementoTx> {
    // One unit in milliseconds: at 20 words per minute, 1200 / 20 = 60 ms, so a dot lasts 60 ms
    // and a dash 180 ms.
    val unita = 1200.0 / gloimpostazioni.value.velocitatx
    val el = mutableListOf<ElementoTx>()
    // Uno spazio dopo una lettera: la prossima pausa è fra parole, legata allo spazio
    var parola = false
    // Index of the first whitespace after a letter, used as the highlighted span of the word gap.
    var spazio = -1
    var i = 0
    while (i < testo.length) {
        if (testo[i].isWhitespace()) {
            // Whitespace before the first letter adds nothing. A run of spaces sets the flag only
            // once, so it still yields a single 7-unit gap.
            if (el.isNotEmpty() && !parola) { parola = true; spazio = i }
            i++; continue
        }
        // Matches a literal service name such as "<AR>" in the text, so it is sent as one
        // character whose span covers all four positions. In tap mode '<' is not in the square, so
        // the whole name is skipped.
        val servizio = glosegnaliservizio.entries.firstOrNull { testo.startsWith(it.value, i) }
        val fine = if (servizio != null) i + servizio.value.length - 1 else i
        // Gruppi di impulsi (in unità) della lettera: uno per il Morse, riga e colonna per i colpi
        val gruppi: List<List<Int>>? = if (codice == 2) {
            // Tap code sends the row count and then the column count as single-unit taps: 'S' is
            // row 4, column 3, giving [[1,1,1,1],[1,1,1]].
            coordinatecolpifnz(testo[i])?.map { n -> List(n) { 1 } }
        } else {
            (servizio?.key ?: glomorse[testo[i].uppercase()])?.let { seq -> listOf(seq.map { if (it == '.') 1 else 3 }) }
        }
        // Characters with no code give null and are skipped silently, with no element and no gap.
        // A pending word gap stays pending.
        if (gruppi != null) {
            // The gap before a letter is 7 units, highlighted on the space, if a space came in
            // between. Otherwise it is 3 units, highlighted on the previous letter's span. The
            // first letter gets no leading gap.
            if (el.isNotEmpty()) el.add(if (parola) ElementoTx(false, 7 * unita, spazio, spazio) else ElementoTx(false, 3 * unita, el.last().inizio, el.last().fine))
            // Groups are separated by 3 units and impulses within a group by 1 unit; a dot is 1
            // unit on and a dash 3. Example: "A" at 60 ms per unit gives on 60, off 60, on 180.
            gruppi.forEachIndexed { g, impulsi ->
                if (g > 0) el.add(ElementoTx(false, 3 * unita, i, fine))
                impulsi.forEachIndexed { k, u ->
                    if (k > 0) el.add(ElementoTx(false, unita, i, fine))
                    el.add(ElementoTx(true, u * unita, i, fine))
                }
            }
            parola = false
        }
        // Jumps past a whole service name, or past one character otherwise.
        i = fine + 1
    }
    // The list never starts or ends with an off element, because gaps are added only before a
    // letter that follows another one.
    return el
}

// codice: 1 Morse, 2 Colpi; scelta: 1 Suono, 2 Flash, 3 Schermo
fun avviatrasmissionefnz(testo: String, codice: Int, scelta: Int) {
    // Returns without doing anything if a transmission is already running, if there is no
    // activity, or if the text yields no elements (only spaces or uncoded characters).
    if (glotrasmissioneattiva.value) return
    val ctx = gloattivita ?: return
    val elementi = elementitxfnz(testo, codice)
    if (elementi.isEmpty()) return
    // Any failure while acquiring the output is recorded and shown to the user, then
    // fermatrasmissionefnz brings the state back to rest.
    try {
        // The screen needs no resource: its overlay only follows glostaschermotx.
        when (scelta) {
            1 -> glotonotx = creatonofnz()
            2 -> {
                val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                glotorciatx = cm.cameraIdList.firstOrNull {
                    cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
                // This return leaves the state at rest, because glotrasmissioneattiva has not been
                // set yet.
                if (glotorciatx == null) { mostraavvisofnz("Questo dispositivo non ha il flash."); return }
            }
        }
    } catch (e: Throwable) { gloultimoerrore = e; mostraavvisofnz(traduciefnz(e)); fermatrasmissionefnz(); return }
    // Set only once the output is ready, together with the active flag.
    glotxrisorsa = scelta
    glotrasmissioneattiva.value = true
    GestoreLog.scrivilogfnz(ctx, "trasmissione", "avvio", "OK", "codice $codice uscita $scelta elementi ${elementi.size}")
    // The job runs on gloscope. Keeping its reference lets fermatrasmissionefnz cancel it.
    glojobtrasmissione = gloscope.launch {
        for (e in elementi) {
            // Sotto il lucchetto: dopo uno stop nessun elemento riaccende l'uscita.
            synchronized(glolocktx) {
                if (!isActive) return@launch
                glocaratteretx.value = Pair(e.inizio, e.fine)
                // For the tone, the element's samples are written now. Torch and screen switch
                // state and stay that way until the next element.
                impostauscitafnz(ctx, scelta, e.acceso, e.durams)
            }
            // delay runs outside the lock, so fermatrasmissionefnz can take the lock while the
            // loop sleeps, and the cancellation also ends this delay.
            delay(e.durams.toLong())
        }
        // Reached only after the last element. The cancel inside fermatrasmissionefnz then hits
        // this same job, but the cleanup after it never suspends, so it runs to the end.
        fermatrasmissionefnz()
    }
}

// Accende o spegne l'uscita scelta.
fun impostauscitafnz(ctx: Context, scelta: Int, acceso: Boolean, durams: Double = 0.0) {
    // Errors are stored in gloultimoerrore and not rethrown, so a failing torch call does not end
    // the transmission loop.
    try {
        when (scelta) {
            // durams matters only for the tone; torch and screen ignore it.
            1 -> glotonotx?.let { suonafnz(it, acceso, durams) }
            2 -> glotorciatx?.let { (ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager).setTorchMode(it, acceso) }
            3 -> glostaschermotx.value = if (acceso) 1 else 0
        }
    } catch (e: Throwable) { gloultimoerrore = e }
}

// Traccia del tono in flusso, con due secondi di spazio: ogni elemento vi scrive la sua durata.
fun creatonofnz(): AudioTrack {
    // The buffer holds fs samples × 2 bytes per 16-bit mono sample × 2, i.e. two seconds of audio.
    val fs = glofrequenzaaudio
    val traccia = AudioTrack.Builder()
        .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(fs).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(fs * 2 * 2)
        .build()
    // Playback starts before any write, so in stream mode each element sounds as soon as it is
    // written.
    traccia.play()
    glocampionetx = 0L
    return traccia
}

// Scrive senza bloccare la durata di un elemento, sinusoide o silenzio: il tempo lo scandisce delay.
fun suonafnz(traccia: AudioTrack, acceso: Boolean, durams: Double) {
    val fs = traccia.sampleRate
    // Sample count for the element: 60 ms at 48000 Hz gives 2880. Frequency and gloampiezzatx are
    // read for each element, so a settings change takes effect at the next one.
    val n = (durams * fs / 1000).toInt()
    val f = gloimpostazioni.value.frequenzatx
    // La fase prosegue da un elemento all'altro, senza scatti.
    val campioni = ShortArray(n) { if (acceso) (sin(2 * PI * f * (glocampionetx + it) / fs) * gloampiezzatx * 32767).toInt().toShort() else 0 }
    // The counter also advances over silence, so the sine keeps the phase of a continuous
    // oscillator across gaps.
    glocampionetx += n
    traccia.write(campioni, 0, n, AudioTrack.WRITE_NON_BLOCKING)
}

// Ferma la trasmissione, spegne e libera tono e torcia, rimette lo stato a riposo.
fun fermatrasmissionefnz() { synchronized(glolocktx) {
    glojobtrasmissione?.cancel()
    glojobtrasmissione = null
    // pause and then flush drop any samples still queued, so the tone stops at once before
    // release. Failures here are only recorded.
    glotonotx?.let { try { it.pause(); it.flush(); it.release() } catch (e: Throwable) { gloultimoerrore = e } }
    glotonotx = null
    // The torch is switched off through impostauscitafnz while glotorciatx still holds its id.
    // Clearing the id first would leave the flash on.
    if (glotorciatx != null) gloattivita?.let { impostauscitafnz(it, 2, false) }
    glotorciatx = null
    glocaratteretx.value = Pair(-1, -1)
    glostaschermotx.value = -1
    glotxrisorsa = 0
    // Per ultimo: chi vede la trasmissione finita trova già tutto a riposo.
    val eraattiva = glotrasmissioneattiva.value
    glotrasmissioneattiva.value = false
    if (eraattiva) gloattivita?.let { GestoreLog.scrivilogfnz(it, "trasmissione", "stop", "OK", "") }
} }
