package it.dortalin.morse

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.min

/**
 * Plain variables rather than Compose state, so changing them does not by itself trigger a redraw.
 * The rectangle picks them up on the next draw.
 */
private var glocolorearea: Color = Color.Unspecified
private var glolatoareaschermo: Float = 0f

@Composable
fun anteprimafnz(sorg: Int) {
    val aspetto by gloaspettoanteprima.collectAsState()
    val area by gloareavisiva.collectAsState()
    val fotogramma by glofotogrammaanteprima.collectAsState()
    // Source 3 shows the live camera, source 4 the last captured frame.
    if (sorg == 3 || (sorg == 4 && fotogramma != null)) {
        // The box takes the source's aspect ratio, so a normalised point on the canvas lands on
        // the same spot of the image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspetto)
                .clip(RoundedCornerShape(8.dp))
                .background(Colori.sfondoanteprima)
        ) {
            if (sorg == 3) {
                AndroidView(
                    factory = { c ->
                        val view = PreviewView(c)
                        view.scaleType = PreviewView.ScaleType.FILL_CENTER
                        view.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        glopreviewview = view
                        view
                    },
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                fotogramma?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Taps are normalised to 0..1 by the canvas size. For example, (150, 100)
                        // on a 300x200 canvas gives (0.5, 0.5).
                        detectTapGestures { tocco ->
                            impostaareamanualefnz(tocco.x / size.width, tocco.y / size.height)
                        }
                    }
            ) {
                // A delegated property cannot be smart-cast, so it is copied to a local before the
                // null check.
                val norm = area
                if (norm != null) {
                    // Square side scaled on the shorter edge of the canvas, centred on the area.
                    val lato = glolatoareaschermo * min(size.width, size.height)
                    // Subtracting half the side centres the square on the point. With a factor of
                    // 0.2 on a 400x300 canvas, the side is 60, and cx 0.5 gives a left edge of
                    // 170.
                    val meta = lato / 2f
                    drawRect(
                        color = glocolorearea,
                        topLeft = Offset((norm.cx * size.width).toFloat() - meta, (norm.cy * size.height).toFloat() - meta),
                        size = Size(lato, lato),
                        style = Stroke(width = 3f)
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(onClick = { impostaareaautomaticafnz() }) {
                Text("Auto")
            }
            Text("Tocca l'immagine per scegliere l'area, oppure Auto.", fontSize = 12.sp)
        }
    }
}
