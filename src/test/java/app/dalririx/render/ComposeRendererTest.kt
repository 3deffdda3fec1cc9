/*
 * Renders small documents through Docs.plan and ComposeRenderer.renderToImage onto a 100×100
 * bitmap at scale 1. It then checks chosen pixels for a plain fill, a tweened symbol instance, a
 * mask, text, a linear gradient, the reach of a blur, and a meshed bitmap's blend mode. Native
 * graphics mode makes Robolectric really rasterize, so getPixel returns drawn colours. The last
 * test checks that ParticleStats.count agrees with ParticleSim for both batched and unbatched
 * plans.
 */
package app.dalririx.render

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Document
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterKind
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Tween
import app.dalririx.core.render.Docs
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.ParticleBench
import app.dalririx.core.render.PixelFilters
import app.dalririx.core.render.RenderOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeRendererTest {
    private val red = 0xFFFF0000.toInt()
    /**
     * -1 is 0xFFFFFFFF, opaque white as ARGB.
     */
    private val white = -1

    /**
     * The background comes from the document; no bitmaps are supplied, so only vector content
     * draws.
     */
    private fun draw(d: Document, frame: Int = 0): Bitmap =
        ComposeRenderer.renderToImage(100, 100, d.background, 1f, Docs.plan(d, frame), emptyMap()).asAndroidBitmap()

    private fun instanceDoc(vararg keys: Keyframe): Document {
        // The symbol "sq" is a red 20×20 square at its origin; instances draw it by that id.
        val sym = Symbol("sq", "sq", listOf(Docs.layer("sl", Docs.rect("r", Rect(0.0, 0.0, 20.0, 20.0), red))))
        return Document(width = 100, height = 100, library = Library(listOf(sym)),
            scenes = listOf(Scene("s", "s", listOf(Layer("l", "l", keyframes = keys.toList())))))
    }

    @Test fun redRectangleOnWhite() {
        val b = draw(Docs.doc(Docs.layer("l", Docs.rect("a", Rect(20.0, 20.0, 60.0, 60.0), red))))
        assertEquals(red, b.getPixel(40, 40))
        assertEquals(white, b.getPixel(80, 80))
        assertEquals(white, b.getPixel(10, 40))
    }

    @Test fun tweenedInstanceAndMask() {
        fun inst(x: Double) = InstanceElement("i", Affine.translate(x, 0.0), "sq")
        // The tween on the first keyframe carries x from 0 toward the 80 of the keyframe at frame
        // 10.
        val d = instanceDoc(Keyframe(0, 10, listOf(inst(0.0)), tween = Tween()), Keyframe(10, 1, listOf(inst(80.0))))
        val mid = draw(d, 5)                      // halfway: the square stands at x 40..60
        assertEquals(red, mid.getPixel(50, 10))
        assertEquals(white, mid.getPixel(10, 10))
        // a mask over the left half lets only the left half of the masked layer through
        val masked = draw(Docs.doc(Docs.layer("m", Docs.rect("m", Rect(0.0, 0.0, 50.0, 100.0), red), type = LayerType.MASK),
            Docs.layer("l", Docs.rect("a", Rect(0.0, 0.0, 100.0, 100.0), red), maskedBy = "m")))
        assertEquals(red, masked.getPixel(25, 50))
        assertEquals(white, masked.getPixel(75, 50))
    }

    @Test fun textGradientAndBlur() {
        val text = TextElement("t", Affine.translate(10.0, 10.0), "HH", TextStyle(size = 40.0, color = red))
        // The text starts at (10, 10) at size 40, so some pixel in x 10..89, y 10..59 must be
        // inked, while row 95, below it, stays white.
        val t = draw(Document(width = 100, height = 100, scenes = listOf(Scene("s", "s",
            listOf(Layer("l", "l", keyframes = listOf(Keyframe(0, 1, listOf(text)))))))))
        val inBox = (10 until 90).flatMap { x -> (10 until 60).map { y -> t.getPixel(x, y) } }
        assertTrue(inBox.any { it != white })
        assertTrue((0 until 100).all { x -> t.getPixel(x, 95) == white })
        // red to blue from left to right
        val g = Gradient(GradientKind.LINEAR, listOf(GradientStop(0.0, red), GradientStop(1.0, 0xFF0000FF.toInt())),
            Affine(50.0, 0.0, 0.0, 50.0, 50.0, 50.0))
        val shape = Docs.rect("g", Rect(0.0, 0.0, 100.0, 100.0), red).let { it.copy(fills = it.fills.map { f -> f.copy(gradient = g) }) }
        val gb = draw(Docs.doc(Layer("l", "l", keyframes = listOf(Keyframe(0, 1, listOf(shape))))))
        // shr 16 and 0xFF takes the red channel of the ARGB pixel, and and 0xFF takes the blue
        // one; the left edge must be mostly red and the right edge mostly blue.
        assertTrue((gb.getPixel(5, 50) shr 16 and 0xFF) > 200 && (gb.getPixel(95, 50) and 0xFF) > 200)
        // a blurred square spreads past its edge, but not past the filter's margin
        val blur = Filter(FilterKind.BLUR, 8.0, 8.0)
        // The instance at (40, 40) puts the square's top edge at y 40. Half the blur margin above
        // it must be tinted, while two pixels beyond the full margin must stay white.
        val bd = draw(instanceDoc(Keyframe(0, 1, listOf(InstanceElement("i", Affine.translate(40.0, 40.0), "sq", filters = listOf(blur))))))
        val m = PixelFilters.margin(listOf(blur), 1.0).toInt()
        assertNotEquals(white, bd.getPixel(50, 40 - m / 2))
        assertEquals(white, bd.getPixel(50, 40 - m - 2))
    }

    @Test fun meshedBitmapKeepsItsBlendMode() {
        val green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00FF00.toInt()) }.asImageBitmap()
        val sq = floatArrayOf(0f, 0f, 10f, 0f, 10f, 10f, 0f, 10f)
        // The quad is two triangles (0,1,2 and 0,2,3) with equal positions and texture
        // coordinates; scaled by 10, it covers the canvas.
        val op = DrawOp.BitmapOp("g", Affine.scale(10.0), DrawOp.Mesh(sq, sq, shortArrayOf(0, 1, 2, 0, 2, 3)), BlendMode.MULTIPLY)
        // green multiplied over blue is black
        val b = ComposeRenderer.renderToImage(100, 100, 0xFF0000FF.toInt(), 1f, listOf(op), mapOf("g" to green)).asAndroidBitmap()
        // Multiply takes each channel's product: green (0,255,0) over blue (0,0,255) gives 0 in
        // every channel, opaque black.
        assertEquals(0xFF000000.toInt(), b.getPixel(50, 50))
    }

    @Test fun particleStatsCountsThePlansParticles() {
        val d = ParticleBench.scene()
        val sim = d.scenes.first().layers.first().keyframes.first().elements.filterIsInstance<ParticleElement>()
            .sumOf { e -> ParticleSim.particles(e, 60, d.fps).sumOf { minOf(it.size, 400) } }
        for (batch in listOf(true, false)) {
            val ops = Docs.plan(d, 60, RenderOptions(false, false, batchParticles = batch))
            // Batching must remove every FillOp from the plan, while the unbatched plan keeps at
            // least one; the count must match either way.
            assertEquals(batch, ops.none { it is DrawOp.FillOp })
            assertEquals(sim, ParticleStats.count(ops))
        }
    }
}
