/*
 * Encodes three frames with GifEncoder into memory and reads them back with ImageIO's GIF reader.
 * It checks the frame count, the size, exact colours, the transparent column and looping.
 */
package app.dalririx.core.export

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GifEncoderTest {
    @Test fun framesColoursTransparencyAndLoopSurviveDecoding() {
        val w = 200; val h = 150
        val colours = intArrayOf(0xFFFF0000.toInt(), 0xFF00C000.toInt(), 0xFF2040FF.toInt())
        val bytes = ByteArrayOutputStream().also { os ->
            val enc = GifEncoder(os, w, h, loop = true, dither = true, alpha = true)
            val px = IntArray(w * h)
            for (f in 0..2) {
                // a frame colour, a transparent left column and noise of 8 colours (over 4096 LZW codes)
                for (i in px.indices) px[i] = when {
                    i % w == 0 -> 0
                    i / w < 10 -> colours[f]
                    else -> 0xFF000000.toInt() or ((i * 2654435761L).toInt() ushr 29) * 0x1F2F3F
                }
                enc.addFrame(px, 5)
            }
            enc.finish()
        }.toByteArray()
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(ByteArrayInputStream(bytes))
        assertEquals(3, reader.getNumImages(true))
        for (f in 0..2) {
            val img = reader.read(f)
            assertEquals(w, img.width); assertEquals(h, img.height)
            assertEquals(colours[f], img.getRGB(5, 5))
            // The alpha byte of the left column is 0, so pixels given as 0 came back transparent.
            assertEquals(0, img.getRGB(0, 5) ushr 24)
            for (i in w * 10 until w * h) if (i % w > 0) assertEquals(0xFF000000.toInt() or ((i * 2654435761L).toInt() ushr 29) * 0x1F2F3F, img.getRGB(i % w, i / w))
        }
        // Looping is checked by finding the NETSCAPE2.0 application extension name in the raw
        // bytes.
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("NETSCAPE2.0"))
    }
}
