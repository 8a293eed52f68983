/*
 * Feeds synthetic camera frames straight to elaborafotogrammacamerafnz to test camera reception.
 * It covers automatic location of the blinking area, decoding, frame-rate measurement, a manual
 * area, and the return to Auto. Fotogramma is a 64x48 luminance image stamped in nanoseconds, and
 * the test advances its own clock at 60 frames per second.
 */
package it.dortalin.morse

import android.Manifest
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Fotogramma in scala di grigi 64x48: la cella (colonna 10, riga 3) della griglia 16x12 è accesa o spenta.
class Fotogramma(acceso: Boolean, val tempons: Long) : ImageProxy {
    /**
     * Pixel i sits at x = i % 64 and y = i / 64. Dividing both by 4 gives a cell of the 16x12
     * grid, so cell (10, 3) covers x 40..43, y 12..15. Byte -1 read unsigned is 255, the brightest
     * value, against 10 everywhere else.
     */
    val luce = ByteBuffer.wrap(ByteArray(64 * 48) { i -> if (acceso && i % 64 / 4 == 10 && i / 64 / 4 == 3) -1 else 10 })
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, 64, 48)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = 48
    override fun getWidth() = 64
    /**
     * Only one plane is supplied: rows of 64 bytes with no padding.
     */
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override fun getRowStride() = 64
        override fun getPixelStride() = 1
        override fun getBuffer() = luce
    })
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        // The analysis uses this nanosecond timestamp as time.
        override fun getTimestamp() = tempons
        override fun getRotationDegrees() = 0
        override fun getSensorToBufferTransformMatrix() = Matrix()
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
    override fun getImage() = null
}

// J5: la fotocamera; CameraX qui non apre una fotocamera, quindi i fotogrammi arrivano all'analizzatore.
@RunWith(RobolectricTestRunner::class)
class FotocameraTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun riposo() = azzerastatofnz()

    @After fun ferma() { fermatuttofnz() }

    @Test fun areaAutomaticaTestoToccoEAuto() {
        costruiscitabellefnz()
        // With the permission granted, Avvia starts without a request.
        shadowOf(regola.activity.application).grantPermissions(Manifest.permission.CAMERA)
        regola.onNodeWithText("Fotocamera").performClick()
        regola.onNodeWithText("Avvia").performScrollTo().performClick()
        // 3 is the camera reception state.
        assertEquals(3, gloricezioneattiva.value)
        val canale = glocanali.single()
        // 60 fotogrammi al secondo: un secondo di buio, SOS, poi buio.
        var t = 0L
        // Sends one frame every 16,666,667 ns until each element's end; a 60 ms element gets 4
        // frames. t is kept across calls, so timestamps only grow.
        fun mostrafnz(elementi: List<ElementoTx>) {
            for (e in elementi) {
                val fine = t + (e.durams * 1_000_000).toLong()
                while (t < fine) { elaborafotogrammacamerafnz(Fotogramma(e.acceso, t), canale); t += 16_666_667 }
            }
        }
        // One second of darkness first, then SOS at the transmit settings.
        mostrafnz(listOf(ElementoTx(false, 1000.0, -1, -1)) + elementitxfnz("SOS", 1))
        // Expected centre of cell (10, 3) in normalised coordinates: (10 + 0.5) / 16 across and (3
        // + 0.5) / 12 down.
        assertEquals(10.5 / 16, gloareavisiva.value!!.cx, 1e-9)
        assertEquals(3.5 / 12, gloareavisiva.value!!.cy, 1e-9)
        // Six more seconds of darkness, enough to end and archive the message.
        mostrafnz(listOf(ElementoTx(false, 6000.0, -1, -1)))
        assertEquals("SOS", glocronologia.value.last().testo)
        assertTrue(glofps.value in 58..62)

        // A manual area at (0.2, 0.7) replaces the automatic one at the next frame.
        impostaareamanualefnz(0.2, 0.7)
        elaborafotogrammacamerafnz(Fotogramma(false, t), canale)
        assertEquals(0.2, gloareavisiva.value!!.cx, 0.01)
        assertNotNull(gloareamanuale)
        // Auto clears both the manual area and the visible area.
        regola.onNodeWithText("Auto").performScrollTo().performClick()
        assertNull(gloareamanuale)
        assertNull(gloareavisiva.value)
    }
}
