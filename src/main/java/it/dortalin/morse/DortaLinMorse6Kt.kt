package it.dortalin.morse

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// DECODIFICA DI UN FILE VIDEO.
// Il file alimenta fino a due canali della stessa lista di Canale:
//   - il canale visivo, che riceve i fotogrammi decodificati;
//   - il canale audio, se il file contiene una traccia audio.
// Le due decodifiche vanno in parallelo.
//
// La decodifica visiva usa MediaExtractor + MediaCodec verso una ImageReader YUV.
// Una coda di PTS condivisa tra l'uscita del decoder e onImageAvailable assegna a ogni
// fotogramma il suo tempo nel video. Se la coda è piena il produttore attende il
// consumatore, per un numero limitato di tentativi. A fine decodifica si attende che la
// coda si svuoti, sempre entro un limite, e poi si chiudono decoder, reader, thread,
// estrattore e descrittore.

// ultimo fotogramma di anteprima del video
var glofotogrammaanteprima = MutableStateFlow<Bitmap?>(null)

// immagini massime che il reader detiene
var glovideoimmaginimax = 6

// soglia di accodamento oltre la quale il produttore attende il consumatore
var glovideoinattesamax = 3

// numero massimo di attese per un fotogramma prima di accodarlo comunque
var glovideoattesamassimams = 300

// numero massimo di attese per svuotare la coda dopo la fine della decodifica
var glovideosvuotamentoms = 1_000L

// intervallo di polling quando si attende il consumatore
var glovideoattesapollingms = 1L

fun preparavideofnz(uri: Uri) {
	val attivita = gloattivita ?: return
	glofotogrammaanteprima.value = null
	gloscope.launch(Dispatchers.IO) {
		val retriever = MediaMetadataRetriever()
		try {
			retriever.setDataSource(attivita, uri)
			// Takes the nearest sync frame at time 0 as the preview and derives the aspect ratio
			// from its size.
			val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
			if (frame != null) {
				gloaspettoanteprima.value = frame.width.toFloat() / frame.height
				glofotogrammaanteprima.value = frame
			}
		} catch (t: Throwable) {
			gloultimoerrore = t
		} finally {
			try {
				retriever.release()
			} catch (t: Throwable) {
				gloultimoerrore = t
			}
		}
	}
}

// indica se il container ha una traccia audio
fun contienetracciaaudiofnz(uri: Uri): Boolean {
	val attivita = gloattivita ?: return false
	val extractor = MediaExtractor()
	try {
		extractor.setDataSource(attivita, uri, null)
		// Any failure while reading the tracks is reported as no audio.
		for (indice in 0 until extractor.trackCount) {
			val formato = extractor.getTrackFormat(indice)
			val mime = formato.getString(MediaFormat.KEY_MIME) ?: ""
			if (mime.startsWith("audio/")) {
				return true
			}
		}
	} catch (t: Throwable) {
		gloultimoerrore = t
	} finally {
		extractor.release()
	}
	return false
}

fun avviafilevideofnz(uri: Uri) {
	// Starts only when no reception is active; 4 marks reception from a video file.
	if (gloricezioneattiva.value != 0) {
		return
	}
	// ricezione da file video
	gloricezioneattiva.value = 4
	gloavanzamento.value = 0f
	glojobricezione = gloscope.launch(Dispatchers.Default) {
		var canali = listOf<Canale>()
		var annullato = false
		try {
			val conaudio = contienetracciaaudiofnz(uri)
			canali = creacanalifnz(true, conaudio)
			val canalevisivo = canali[0]
			val canaleaudio = if (conaudio) canali[1] else null
			// le due decodifiche vanno in parallelo sullo stesso file;
			// l'avanzamento è riportato dal canale visivo
			coroutineScope {
				val p = async {
					decodificavideofnz(uri, canalevisivo) { p ->
						gloavanzamento.value = p
					}
				}
				val a = if (canaleaudio != null) {
					async {
						decodificaaudiofnz(uri, canaleaudio) { }
					}
				} else {
					null
				}
				val visivo = p.await()
				// A missing audio track counts as a failed audio decode.
				val audio = a?.await() ?: false
				if (!visivo && !audio) {
					mostraavvisofnz("File video non supportato")
				}
			}
		} catch (annullo: CancellationException) {
			annullato = true
			throw annullo
		} catch (t: Throwable) {
			gloultimoerrore = t
			mostraavvisofnz("File video non supportato")
		} finally {
			// chiude il flusso di ogni canale
			canali.forEach { it.terminaflussofnz() }
			// The warning is skipped on cancellation and when no channels were created.
			if (!annullato && canali.isNotEmpty() && canali.all { it.testo.isBlank() }) {
				mostraavvisofnz("Nessun segnale riconoscibile nel video")
			}
			gloricezioneattiva.value = 0
		}
	}
}

suspend fun decodificavideofnz(
	uri: Uri,
	canale: Canale,
	avanzamento: (Float) -> Unit
): Boolean {
	val activity = gloattivita ?: return false
	val estrattorevisivo = canale.estrattorevisivo ?: return false
	val extractor = MediaExtractor()
	val threadvideo = HandlerThread("morsevideo")
	var decoder: MediaCodec? = null
	var reader: ImageReader? = null
	var fdleggibile: ParcelFileDescriptor? = null
	try {
		// il file è aperto tramite il ContentResolver
		val fd = activity.contentResolver.openFileDescriptor(uri, "r") ?: return false
		fdleggibile = fd
		extractor.setDataSource(fd.fileDescriptor)
		var indicetraccia = -1
		var formato: MediaFormat? = null
		for (indice in 0 until extractor.trackCount) {
			val f = extractor.getTrackFormat(indice)
			val mime = f.getString(MediaFormat.KEY_MIME) ?: ""
			if (mime.startsWith("video/")) {
				indicetraccia = indice
				formato = f
				break
			}
		}
		if (indicetraccia < 0 || formato == null) {
			return false
		}
		extractor.selectTrack(indicetraccia)
		val mime = formato.getString(MediaFormat.KEY_MIME) ?: return false
		val larghezza = formato.getInteger(MediaFormat.KEY_WIDTH)
		val altezza = formato.getInteger(MediaFormat.KEY_HEIGHT)
		val rotazione = if (formato.containsKey(MediaFormat.KEY_ROTATION)) {
			formato.getInteger(MediaFormat.KEY_ROTATION)
		} else {
			0
		}
		val durata = if (formato.containsKey(MediaFormat.KEY_DURATION)) {
			formato.getLong(MediaFormat.KEY_DURATION)
		} else {
			0L
		}
		threadvideo.start()
		// The image listener runs on this thread, not in the decoding coroutine.
		val consumatore = Handler(threadvideo.looper)
		// coda dei PTS per assegnare a ogni fotogramma il suo tempo nel video
		val codapts = ConcurrentLinkedQueue<Long>()
		reader = ImageReader.newInstance(
			larghezza, altezza, ImageFormat.YUV_420_888, glovideoimmaginimax
		)
		reader.setOnImageAvailableListener({ r ->
			val immagine = try {
				r.acquireNextImage()
			} catch (t: Throwable) {
				null
			}
			if (immagine != null) {
				try {
					// Rendered frames and queued PTS values pair up in FIFO order. If the queue is
					// empty, the image timestamp in nanoseconds is used instead. Both paths give
					// milliseconds: 2_500_000 µs and 2_500_000_000 ns both become 2500.0.
					val ptsmicros = codapts.poll()
					val tempo = if (ptsmicros != null) {
						ptsmicros / 1000.0
					} else {
						immagine.timestamp / 1_000_000.0
					}
					// Only plane 0, the luma plane of YUV_420_888, is passed on, with its own
					// strides.
					val piano = immagine.planes[0]
					val buffer = piano.buffer
					estrattorevisivo.elaborafotogrammafnz(
						buffer, immagine.width, immagine.height,
						piano.rowStride, piano.pixelStride, tempo, rotazione
					)
				} catch (t: Throwable) {
					gloultimoerrore = t
				} finally {
					immagine.close()
				}
			}
		}, consumatore)
		decoder = MediaCodec.createDecoderByType(mime)
		decoder.configure(formato, reader.surface, null, 0)
		decoder.start()
		val info = MediaCodec.BufferInfo()
		var fineinput = false
		var fineoutput = false
		while (!fineoutput) {
			// Cancellation ends the loop with an exception, and the finally block still releases
			// everything.
			coroutineContext.ensureActive()
			if (!fineinput) {
				val indiceinput = decoder.dequeueInputBuffer(glotimeoutcodecus)
				if (indiceinput >= 0) {
					// Returning here still runs the cleanup in finally.
					val buffer = decoder.getInputBuffer(indiceinput) ?: return false
					val dimensione = extractor.readSampleData(buffer, 0)
					if (dimensione < 0) {
						decoder.queueInputBuffer(
							indiceinput, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM
						)
						fineinput = true
					} else {
						decoder.queueInputBuffer(
							indiceinput, 0, dimensione, extractor.sampleTime, 0
						)
						extractor.advance()
					}
				}
			}
			val indiceoutput = decoder.dequeueOutputBuffer(info, glotimeoutcodecus)
			if (indiceoutput >= 0) {
				// Only buffers with data are rendered and given a PTS. An empty end-of-stream
				// buffer is released without rendering, which keeps the queue aligned with the
				// images.
				val rendi = info.size > 0
				if (rendi) {
					// backpressure verso il consumatore: attendi che scenda sotto soglia
					var tentativi = 0
					// Waits at most glovideoattesamassimams polls of glovideoattesapollingms each,
					// about 300 ms with the defaults. After that the PTS is queued anyway, so the
					// queue can grow past the threshold.
					while (codapts.size >= glovideoinattesamax
						&& tentativi < glovideoattesamassimams) {
						delay(glovideoattesapollingms)
						tentativi++
					}
					// The PTS is queued before releaseOutputBuffer renders the frame, so the
					// listener normally finds it when the image arrives.
					codapts.add(info.presentationTimeUs)
					if (durata > 0) {
						// Progress is PTS over duration, for example 5_000_000 / 10_000_000 = 0.5.
						// With no known duration, progress stays still until the final 1f.
						avanzamento((info.presentationTimeUs.toDouble() / durata)
							.toFloat().coerceIn(0f, 1f))
					}
				}
				decoder.releaseOutputBuffer(indiceoutput, rendi)
				if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
					fineoutput = true
				}
			}
		}
		// attende che il consumatore smaltisca i fotogrammi rimasti in coda
		var svuotamento = 0L
		// Drains for at most glovideosvuotamentoms polls, about 1 s. Frames still queued after
		// that are lost when the reader closes.
		while (codapts.isNotEmpty() && svuotamento < glovideosvuotamentoms) {
			delay(glovideoattesapollingms)
			svuotamento++
		}
		avanzamento(1f)
		return true
	} finally {
		// The decoder is stopped before the reader is closed, because it renders onto the reader's
		// surface. Each release error is recorded and does not stop the later releases.
		decoder?.let { codec ->
			try {
				codec.stop()
			} catch (t: Throwable) {
				gloultimoerrore = t
			}
			try {
				codec.release()
			} catch (t: Throwable) {
				gloultimoerrore = t
			}
		}
		reader?.let { r ->
			try {
				r.close()
			} catch (t: Throwable) {
				gloultimoerrore = t
			}
		}
		try {
			threadvideo.quitSafely()
		} catch (t: Throwable) {
			gloultimoerrore = t
		}
		try {
			extractor.release()
		} catch (t: Throwable) {
			gloultimoerrore = t
		}
		fdleggibile?.let { fd ->
			try {
				fd.close()
			} catch (t: Throwable) {
				gloultimoerrore = t
			}
		}
	}
}
