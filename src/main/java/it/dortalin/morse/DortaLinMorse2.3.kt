package it.dortalin.morse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Apri/chiudi il pannello guida. */
private val gloaiuto = kotlinx.coroutines.flow.MutableStateFlow(false)

/** Colore di accento dei testi dell'intestazione. */
private var glocoloreaccento: androidx.compose.ui.graphics.Color = Color.Unspecified

// ===================================================================
//  Intestazione
// ===================================================================
/** Carica il logo da assets/media/DortaLin.png, oppure null se manca o non si legge. */
fun caricalogofnz(ctx: android.content.Context):
        androidx.compose.ui.graphics.ImageBitmap? = try {
    // The use block closes the stream even when decoding throws. decodeStream gives null for data
    // it cannot decode, so the result is null without an exception. Any Throwable is passed to
    // setGloultimoerrore before returning null.
    ctx.assets.open("media/DortaLin.png").use { st ->
        android.graphics.BitmapFactory.decodeStream(st)
    }?.asImageBitmap()
} catch (e: Throwable) { setGloultimoerrore(e); null }

@androidx.compose.runtime.Composable
fun intestazionefnz() {
    // In testa all'app: logo + nome (tap per aprire il sito). Il bottone "?"
    // a destra è trasparente (senza bordo né sfondo): tap per aprire il
    // pannello guida.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Remembered so the asset is read and decoded once, not on every recomposition. A null result
    // is remembered too, so the text fallback stays.
    val logo = androidx.compose.runtime.remember { caricalogofnz(ctx) }
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Same 44dp as the "?" box on the right, so the weighted column sits centred in the row.
        androidx.compose.foundation.layout.Spacer(Modifier.size(44.dp))
        // The clip comes before clickable so the press ripple follows the rounded corners.
        Column(
            modifier = Modifier.weight(1f)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp))
                .clickable { aprisitofnz() },
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
        ) {
            if (logo != null) {
                androidx.compose.foundation.Image(
                    bitmap = logo, contentDescription = "DortaLin",
                    modifier = Modifier.height(34.dp),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit
                )
            } else {
                Text("DortaLin", color = glocoloreaccento, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
            }
            Text(nomeappepuratofnz(ctx), color = glocoloreaccento, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        // This only opens the guide panel by setting the flag to true; nothing here sets it back
        // to false.
        Box(
            modifier = Modifier.size(44.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .clickable { gloaiuto.value = true },
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            Text("?", color = glocoloreaccento, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
