package app.dalririx.core.render

import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Documents of 100×100 units built from filled rectangles, shared with the pixel tests. */
object Docs {
    fun rect(id: String, r: Rect, color: Int) =
        ShapeElement(id, fills = listOf(Fill("f$id", color, RenderPlan.rectPath(r))))

    fun layer(id: String, vararg e: ShapeElement, type: LayerType = LayerType.NORMAL, visible: Boolean = true, maskedBy: String? = null) =
        Layer(id, id, type, listOf(Keyframe(0, 10, e.toList())), maskedBy = maskedBy, visible = visible)

    fun doc(vararg layers: Layer) = Document(width = 100, height = 100, scenes = listOf(Scene("s", "s", layers.toList())))

    fun plan(d: Document, frame: Int = 0, opts: RenderOptions = RenderOptions(false, false)) =
        RenderPlan.build(d, d.scenes.first(), frame, opts)
}

class RenderPlanTest {
    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()

    @Test fun hiddenAndGuideLayersDrawNothingWithoutEditorAids() {
        val d = Docs.doc(Docs.layer("h", Docs.rect("a", Rect(0.0, 0.0, 10.0, 10.0), red), visible = false),
            Docs.layer("g", Docs.rect("b", Rect(0.0, 0.0, 10.0, 10.0), red), type = LayerType.GUIDE))
        assertEquals(emptyList<DrawOp>(), Docs.plan(d))
        // with editor aids the guide layer shows as a dashed guide, the hidden layer still not at all
        val ops = Docs.plan(d, opts = RenderOptions(false, true))
        assertEquals(1, ops.size)
        assertTrue((ops[0] as DrawOp.StrokeOp).guide)
    }

    @Test fun colorPickTakesTheTopmostOpAndTheBackgroundElsewhere() {
        // the first layer is the top row: blue over red where they overlap
        val d = Docs.doc(Docs.layer("top", Docs.rect("b", Rect(40.0, 40.0, 80.0, 80.0), blue)),
            Docs.layer("bottom", Docs.rect("r", Rect(0.0, 0.0, 60.0, 60.0), red)))
        val plan = Docs.plan(d)
        fun at(x: Double, y: Double) = ColorPick.at(plan, Vec2(x, y), -1, 1.0) { _, _, _ -> null }.color
        assertEquals(blue, at(50.0, 50.0))
        assertEquals(red, at(20.0, 20.0))
        assertEquals(-1, at(90.0, 10.0))
        // a half-transparent fill mixes with what is under it
        val half = Docs.doc(Docs.layer("t", Docs.rect("h", Rect(0.0, 0.0, 50.0, 50.0), 0x800000FF.toInt())))
        val c = ColorPick.at(Docs.plan(half), Vec2(10.0, 10.0), 0xFFFF0000.toInt(), 1.0) { _, _, _ -> null }.color
        assertTrue(c ushr 24 == 0xFF && (c shr 16 and 0xFF) in 120..135 && (c and 0xFF) in 120..135)
    }

    @Test fun lightsBrightenAndShadeTheirTargetsOnlyWhenAsked() {
        val d = LightBench.scene()
        val off = Docs.plan(d, 0, RenderOptions(false, false, lights = false))
        val on = Docs.plan(d, 0, RenderOptions(false, false, lights = true))
        assertEquals(40, off.size)
        // every shape gets the lamp's glow and shade and the spot's glow over it
        assertEquals(40 * 4, on.size)
        assertEquals(80, on.count { it is DrawOp.FillOp && it.blend == BlendMode.SCREEN })
        assertEquals(40, on.count { it is DrawOp.FillOp && it.blend == BlendMode.MULTIPLY })
    }
}
