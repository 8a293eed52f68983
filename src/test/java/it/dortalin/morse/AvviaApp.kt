/*
 * Launches MainActivity under Robolectric with native graphics so that real pixels are drawn. It
 * then gathers every text in the semantics tree and renders the window's decor view into a PNG.
 */
package it.dortalin.morse

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Avvio dell'app sotto Robolectric (l'ospite qui): stampa i testi della prima schermata e ne salva
// l'immagine in target/schermata.png. Si lancia con il comando di avvio del README.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvviaApp {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Test fun avvia() {
        // Lets composition and pending work settle before reading texts and view size.
        regola.waitForIdle()
        // Depth-first: a node's own Text values come first, then its children's. The unmerged tree
        // keeps each node's text separate.
        fun testi(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { testi(it) }
        println("Prima schermata: " + testi(regola.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        val vista = regola.activity.window.decorView
        // The bitmap is sized to the decor view, so the image matches the laid-out window.
        val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(immagine))
        // The root folder comes from the system property "radice", or ".." when it is not set. The
        // target folder must already exist, or opening the stream throws.
        val file = File(System.getProperty("radice", ".."), "target/schermata.png")
        file.outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Immagine: ${file.canonicalPath}")
    }
}
