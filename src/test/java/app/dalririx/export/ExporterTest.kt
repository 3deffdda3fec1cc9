/*
 * Runs Exporter under Robolectric with native graphics on a three-frame document and decodes the
 * results with ImageIO. The GIF test checks the frame count, size, each frame's colour band and
 * white below, and the loop extension, and that a Free MP4 request yields a GIF. The PNG test
 * checks the scaled size and the pixels, and that a mark is drawn even with watermark off.
 */
package app.dalririx.export

import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.export.FrameRange
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExporterTest {
    @get:Rule val tmp = TemporaryFolder()
    private val colours = intArrayOf(0xFFFF0000.toInt(), 0xFF00A000.toInt(), 0xFF0000FF.toInt())
    /**
     * The path covers the top half of the 80×60 stage, y from 0 to 30.
     */
    private val top = PathData(listOf(PathCmd.Move(0.0, 0.0), PathCmd.Line(80.0, 0.0), PathCmd.Line(80.0, 30.0), PathCmd.Line(0.0, 30.0), PathCmd.Close))
    // an 80×60 white stage whose top half is red, green, blue in frames 0, 1, 2
    private val doc = Document(name = "Test", width = 80, height = 60, fps = 10, scenes = listOf(Scene("sc", "S", listOf(
        Layer("ly", "L", keyframes = colours.mapIndexed { i, c -> Keyframe(i, 1, listOf(ShapeElement("e$i", fills = listOf(Fill("f$i", c, top))))) }),
    ))))

    /**
     * Every export writes into the temporary folder and renders scene sc with no media.
     */
    private fun export(s: ExportSettings) = runBlocking { Exporter.run(tmp.root, doc, "sc", emptyMap(), s, 1, null) {} }

    @Test fun gifOfThreeFramesDecodesBackAndFreeVideoStopsAtGif() {
        val res = export(ExportSettings(format = ExportFormat.GIF, gifLoop = true, gifDither = false))
        assertEquals("Test.gif" to "image/gif", res.displayName to res.mime)
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(res.file)
        assertEquals(3, reader.getNumImages(true))
        for (f in 0..2) {
            val img = reader.read(f)
            assertEquals(80 to 60, img.width to img.height)
            assertEquals(colours[f], img.getRGB(10, 10))
            // -1 is opaque white, the stage below the coloured band.
            assertEquals(-1, img.getRGB(10, 45))
        }
        assertTrue(String(res.file.readBytes(), Charsets.ISO_8859_1).contains("NETSCAPE2.0"))
        // MP4 is Pro: a Free export of it is a GIF
        assertEquals(ExportFormat.GIF, export(ExportSettings(format = ExportFormat.MP4)).format)
    }

    @Test fun pngFrameHasThePlannedSizeThePixelsAndTheFreeWatermark() {
        // videoHeight 120 doubles the 80×60 stage to 160×120, and CURRENT exports a single frame.
        val res = export(ExportSettings(format = ExportFormat.PNG_FRAME, range = FrameRange.CURRENT, videoHeight = 120, watermark = false))
        val img = ImageIO.read(res.file)
        assertEquals(160 to 120, img.width to img.height)
        // At double size, (20,20) maps to stage point (10,10) in the band, and (20,100) to (10,50)
        // below it.
        assertEquals(colours[1], img.getRGB(20, 20))
        assertEquals(-1, img.getRGB(20, 100))
        // the mark darkens the white bottom-right corner even though it was switched off
        assertTrue((80 until 160).any { x -> (60 until 120).any { y -> (img.getRGB(x, y) shr 16 and 0xFF) < 200 } })
    }
}
