/*
 * Starts the back camera through CameraX, binding a preview and an image analysis use case that
 * share one resolution selector and one chosen AE target FPS range, then locks exposure and white
 * balance once a settling delay has passed. Each analysed frame is timed for an FPS estimate and
 * its first plane is passed to the channel's visual extractor. Top-level vars hold the state:
 * binding sets glocamera and gloprovider, and fermafotocamerafnz clears them. The start path is
 * avviafotocamerafnz, then collegacamerafnz on the main thread, then the delay, then
 * bloccaesposizionefnz.
 */
package it.dortalin.morse

import android.annotation.SuppressLint

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

var glopreviewview                  : PreviewView?            = null
var gloprovider                     : ProcessCameraProvider?  = null
var glocamera                       : Camera?                 = null
var glofps                          : MutableStateFlow<Int>   = MutableStateFlow(0)
/**
 * A single-thread executor runs every analyser call one at a time, so the FPS fields below are
 * only touched from that thread.
 */
var gloesecutoreanalisi             : ExecutorService         = Executors.newSingleThreadExecutor()
var glotentativicamera              : Int                     = 3
var gloattesacamerams               : Long                    = 1000L
var gloassestamentoms               : Long                    = 1000L
/**
 * Target analysis size. It is applied to both use cases with a closest-higher-then-lower fallback.
 */
var glolarghezzaanalisi             : Int                     = 640
var gloaltezzaanalisi               : Int                     = 480
var glofpsalti                      : Int                     = 60
var glofpsbasso                     : Int                     = 30
/**
 * Weight kept from the previous average in the exponential mean. With 0.9, each new frame
 * contributes 10%.
 */
var glofpsmedia                     : Double                  = 0.9
/**
 * A value of -1 means no previous frame yet. The first frame after a start then only records its
 * time.
 */
var glotempoframeprecedente         : Double                  = -1.0
var glofpsmisurato                  : Double                  = 0.0
var glofpsaggiornamentoms           : Double                  = 500.0
var glotempoultimofpsms             : Double                  = 0.0

fun avviafotocamerafnz() {
    // A nonzero state means reception is already active or starting, so a second call does
    // nothing.
    if (gloricezioneattiva.value != 0) return
    gloricezioneattiva.value = 3
    // Resetting these keeps a stale timestamp from a previous session from producing a huge
    // interval on the first frame.
    glotempoframeprecedente = -1.0
    glofpsmisurato          = 0.0
    val canale=creacanalifnz(conluce=true,conaudio=false)[0]
    gloscope.launch {
        // Binding runs on Dispatchers.Main. A null result is treated as failure: the warning is
        // shown and the state returns to 0.
        val collegata = ritentafnz(glotentativicamera,gloattesacamerams){
            withContext(Dispatchers.Main){collegacamerafnz(canale)}
        }
        if (collegata==null){
            mostraavvisofnz("Fotocamera non disponibile: ${traduciefnz(gloultimoerrore)}")
            gloricezioneattiva.value=0
            return@launch
        }
        // Waits for auto exposure and white balance to settle before locking them. Locking earlier
        // would freeze unsettled values.
        delay(gloassestamentoms)
        bloccaesposizionefnz()
    }
}

// Scelta del range AE della fotocamera posteriore: con 60 FPS richiesti preferisce 60-60, altrimenti 30-30
fun sceglifpsfnz(ctx: android.content.Context): android.util.Range<Int> {
    val manager = ctx.getSystemService(android.hardware.camera2.CameraManager::class.java)
    // Takes the FPS ranges of the first camera reporting LENS_FACING_BACK. If none is found, the
    // result is a fixed 30-30 range.
    val intervalli = manager.cameraIdList.firstNotNullOfOrNull { id ->
        val essenziali = manager.getCameraCharacteristics(id)
        if (essenziali.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) ==
            android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK)
            essenziali.get(android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        else null
    }
    return if (intervalli == null) {
        android.util.Range(glofpsbasso, glofpsbasso)
    } else {
        (if (gloimpostazioni.value.fps60)
            // 1) Preferenza utente alta e range 60-60
            intervalli.firstOrNull { it.lower == glofpsalti && it.upper == glofpsalti } ?:
            // 2) Se 60 richiesti, il range che arriva a 60 con il minimo piu alto
            intervalli.filter { it.upper >= glofpsalti }.maxByOrNull { it.lower }
        else null) ?:
        // 3) Fallback: 30-30
        intervalli.firstOrNull { it.lower == glofpsbasso && it.upper == glofpsbasso } ?:
        // 4) Ultima spiaggia: fissa sempre 30
        android.util.Range(glofpsbasso, glofpsbasso)
    }
}

// Collega preview e analisi CameraX fissando il range FPS scelto
@SuppressLint("RestrictedApi")
suspend fun collegacamerafnz(canale: Canale): Boolean {
    val ctx      = gloattivita  ?: throw IllegalStateException("app non pronta")
    val preview  = glopreviewview ?: throw IllegalStateException("anteprima non pronta")
    val provider = androidx.camera.lifecycle.ProcessCameraProvider.awaitInstance(ctx)
    // Releases any earlier binding so this call can be repeated, for example by a retry, without
    // use cases piling up.
    provider.unbindAll()
    val intervalloFps    = sceglifpsfnz(ctx)
    val selezioneRisolu  = androidx.camera.core.resolutionselector.ResolutionSelector.Builder()
        .setAspectRatioStrategy(androidx.camera.core.resolutionselector.AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        .setResolutionStrategy(androidx.camera.core.resolutionselector.ResolutionStrategy(
            android.util.Size(glolarghezzaanalisi,gloaltezzaanalisi),
            androidx.camera.core.resolutionselector.ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
        ))
        .build()
    val preBuilder       = androidx.camera.core.Preview.Builder()
        .setResolutionSelector(selezioneRisolu)
    androidx.camera.camera2.interop.Camera2Interop.Extender(preBuilder)
        .setCaptureRequestOption(android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, intervalloFps)
    val preOpt           = preBuilder.build()
    preOpt.setSurfaceProvider(preview.surfaceProvider)
    val analisiBuilder   = androidx.camera.core.ImageAnalysis.Builder()
        .setResolutionSelector(selezioneRisolu)
        .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
    androidx.camera.camera2.interop.Camera2Interop.Extender(analisiBuilder)
        .setCaptureRequestOption(android.hardware.camera2.CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, intervalloFps)
    val analisi          = analisiBuilder.build()
    // The callback receives the channel captured at start, so frames always go to that channel's
    // extractor.
    analisi.setAnalyzer(gloesecutoreanalisi) { foto -> elaborafotogrammacamerafnz(foto,canale) }
    val gruppo           = androidx.camera.core.UseCaseGroup.Builder()
        .addUseCase(preOpt)
        .addUseCase(analisi)
        .also { group -> preview.viewPort?.let(group::setViewPort) }
        .build()
    // Any exception thrown here or above propagates to the caller instead of returning false.
    glocamera      = provider.bindToLifecycle(ctx,androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA,gruppo)
    gloprovider = provider
    return true
}

// Blocca esposizione automatica e bilanciamento del bianco
@SuppressLint("RestrictedApi")
suspend fun bloccaesposizionefnz() {
    val cam = glocamera ?: return
    // A failure is stored in gloultimoerrore and not rethrown, so the start coroutine still
    // completes.
    runCatching {
            withContext(Dispatchers.Main){
            androidx.camera.camera2.interop.Camera2CameraControl.from(cam.cameraControl).setCaptureRequestOptions(
                androidx.camera.camera2.interop.CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(android.hardware.camera2.CaptureRequest.CONTROL_AE_LOCK,true)
                    .setCaptureRequestOption(android.hardware.camera2.CaptureRequest.CONTROL_AWB_LOCK,true)
                    .build()
            )
        }
    }.onFailure { gloultimoerrore = it }
}

// Misura gli FPS e passa il primo piano del fotogramma all'estrattore visivo
@SuppressLint("UnsafeOptInUsageError")
fun elaborafotogrammacamerafnz(foto: androidx.camera.core.ImageProxy,canale: Canale) {
    runCatching {
        val piano  = foto.planes[0]
        // The image timestamp is in nanoseconds. Dividing by 1e6 gives milliseconds, matching the
        // other ms fields.
        val tempo = foto.imageInfo.timestamp/1_000_000.0
        misurafpsfnz(tempo)
        canale.estrattorevisivo?.elaborafotogrammafnz(
            piano.buffer,
            foto.width,
            foto.height,
            piano.rowStride,
            piano.pixelStride,
            tempo,
            foto.imageInfo.rotationDegrees
        )
        null
    }.onFailure { gloultimoerrore = it }
    // This is outside runCatching, so the image is closed even on failure. With KEEP_ONLY_LATEST,
    // CameraX delivers no further frames until each image is closed.
    foto.close()
}

// Media esponenziale degli FPS, pubblicata ogni glofpsaggiornamentoms millisecondi
fun misurafpsfnz(tempo: Double) {
    val precedente = glotempoframeprecedente
    if (precedente > 0.0) {
        val dt = tempo - precedente
        if (dt > 0.0) {
            // Example: frames 16.7 ms apart give inst ≈ 59.9. With a previous average of 30, the
            // new value is 30·0.9 + 0.1·59.9 ≈ 32.99.
            val inst = 1000.0 / dt
            glofpsmisurato =
            if (glofpsmisurato <= 0.0) inst
            else glofpsmisurato * glofpsmedia + (1.0 - glofpsmedia) * inst
        }
    }
    glotempoframeprecedente = tempo
    // Publishes at most once every 500 ms of frame time, rounded to an integer.
    // glotempoultimofpsms starts at 0, so the first frame publishes immediately.
    if (tempo - glotempoultimofpsms >= glofpsaggiornamentoms) {
        glotempoultimofpsms = tempo
        glofps.value = Math.round(glofpsmisurato).toInt()
    }
}

// Spegne preview e analisi
fun fermafotocamerafnz() {
    val provider = gloprovider
    // The globals are cleared before unbinding, so bloccaesposizionefnz finds no camera if it runs
    // after a stop.
    gloprovider = null
    glocamera = null
    // unbindAll runs on the UI thread, as CameraX requires, and any failure is stored in
    // gloultimoerrore.
    provider?.also { cam -> gloattivita?.runOnUiThread{ runCatching{ cam.unbindAll() }.onFailure { gloultimoerrore=it } } }
}
