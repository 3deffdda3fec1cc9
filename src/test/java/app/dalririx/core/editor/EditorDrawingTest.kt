/*
 * Checks the drawing tools of Editor on one layer. Each tool follows the same order: a plan is
 * made from the current state with a plan method, then committed with the matching apply method. A
 * plan made before another edit is refused. The tests cover merging brush strokes, shapes and
 * snapped lines, the fill bucket and the erasers, point and width editing, pin warps, free
 * transform handles, joining line ends by dragging, and particle and light presets.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The tools on layer "a" (frames 0..9) holding the given elements. */
class EditorDrawingTest {
    /**
     * The first pair becomes a Move, each later pair a Line, and a Close is added only when close
     * is true.
     */
    private fun path(vararg p: Pair<Double, Double>, close: Boolean = false) =
        PathData(p.mapIndexed { i, (x, y) -> if (i == 0) PathCmd.Move(x, y) else PathCmd.Line(x, y) } + listOfNotNull(PathCmd.Close.takeIf { close }))

    private val box = path(0.0 to 0.0, 100.0 to 0.0, 100.0 to 100.0, 0.0 to 100.0, close = true)
    private fun line(id: String, vararg p: Pair<Double, Double>) = StrokePath(id, path(*p), -16777216, 4.0)

    /**
     * One scene with layer "a", whose single keyframe starts at 0 and is 10 frames long, and an
     * empty library; "a" is selected before the editor is returned.
     */
    private fun editor(vararg els: Element) = Editor(Document(scenes = listOf(Scene("s", "S", listOf(Layer("a", "A", keyframes = listOf(Keyframe(0, 10, els.toList())))))),
        library = Library())).apply { selectLayer("a") }

    private fun Editor.shapes() = currentElements().filterIsInstance<ShapeElement>()

    /**
     * A brush of size 10 with no stabilizing, fed each point at pressure 1.
     */
    private fun stroke(vararg p: Pair<Double, Double>) = StrokeBuilder(BrushSettings(size = 10.0, stabilizer = 0)).apply { p.forEach { (x, y) -> add(x, y, 1.0) } }

    @Test fun brushStrokesMergeAndStalePlansAreRefused() {
        val ed = editor()
        // applyDraw returns true when the plan is committed.
        assertTrue(ed.applyDraw(ed.planStroke(stroke(0.0 to 0.0, 50.0 to 0.0), ed.state, emptyList())))
        val d = ed.shapes().single()
        assertTrue(Parts.isDrawing(d) && d.fills.single().color == ed.state.fillColor && ed.state.dirty)
        // A second stroke in the same colour that crosses the first merges into its single fill.
        ed.applyDraw(ed.planStroke(stroke(25.0 to -20.0, 25.0 to 20.0), ed.state, emptyList()))
        assertEquals(1, ed.shapes().single().fills.size)
        ed.setFillColor(0xFFFF0000.toInt())
        // This plan is made before the next stroke is applied, so it is out of date by the time it
        // is used.
        val stale = ed.planStroke(stroke(0.0 to 40.0, 50.0 to 40.0), ed.state, emptyList())
        ed.applyDraw(ed.planStroke(stroke(40.0 to -20.0, 40.0 to 20.0), ed.state, emptyList()))
        // After the colour change, the crossing stroke stays as its own fill, giving two.
        assertEquals(2, ed.shapes().single().fills.size)
        // The stale plan is refused, and applyDraw returns false.
        assertFalse(ed.applyDraw(stale))
    }

    @Test fun shapesAndSnappedLine() {
        val ed = editor()
        // With object drawing on, each shape becomes its own ShapeElement, so the rectangle and
        // the oval can be taken in order.
        ed.objectDrawing = true
        // The third argument false draws the rectangle; true draws the oval, whose outline uses
        // cubic curves.
        ed.applyDraw(ed.planShape(Vec2(0.0, 0.0), Vec2(100.0, 50.0), false, ed.state, false, false))
        ed.applyDraw(ed.planShape(Vec2(200.0, 0.0), Vec2(300.0, 50.0), true, ed.state, false, false))
        val (rect, oval) = ed.shapes()
        assertEquals(Rect(0.0, 0.0, 100.0, 50.0), rect.fills.single().path.bounds())
        assertTrue(oval.strokes.single().path.cmds.any { it is PathCmd.Cubic })
        ed.lineSettings = ed.lineSettings.copy(snap = true)
        // With snap on, a drag from (0, 200) to (100, 210) ends level at y = 200.
        ed.applyDraw(ed.planLine(Vec2(0.0, 200.0), Vec2(100.0, 210.0), ed.state, false, false, emptyList()))
        val end = ed.shapes().last().strokes.single().path.cmds.last() as PathCmd.Line
        assertEquals(200.0, end.y, 1e-9)
    }

    @Test fun fillBucketAndErasers() {
        // An outline-only 100 x 100 box with no fill.
        val ed = editor(ShapeElement("o", strokes = listOf(StrokePath("l", box, -16777216, 2.0))))
        // A click outside the box finds no closed region, so the plan carries no document.
        assertNull(ed.planFill(Vec2(300.0, 300.0), ed.state).doc)
        ed.applyFill(ed.planFill(Vec2(50.0, 50.0), ed.state))
        val fill = ed.shapes().first(Parts::isDrawing).fills.single()
        // The fill found inside matches the box width of 100 within 1.5.
        assertEquals(100.0, fill.path.bounds()!!.width, 1.5)
        ed.setEraser(EraserSettings(EraserMode.FILLS, 20.0))
        // A FILLS eraser 20 wide runs top to bottom through x = 50, so (50, 50) is cleared while
        // (20, 50) still hits a fill.
        ed.applyErase(ed.planErase(listOf(Vec2(50.0, -10.0), Vec2(50.0, 110.0)), ed.state))
        assertNull(HitTest.top(ed.shapes().filter(Parts::isDrawing), Vec2(50.0, 50.0), Library(), 0.0))
        assertNotNull(HitTest.top(ed.shapes().filter(Parts::isDrawing), Vec2(20.0, 50.0), Library(), 0.0))
        ed.setEraser(EraserSettings(EraserMode.OBJECTS, 4.0))
        // An OBJECTS eraser touching the box's top edge removes the whole element "o".
        ed.eraseAt(Vec2(50.0, 0.0))
        assertTrue(ed.shapes().none { it.id == "o" })
    }

    @Test fun subselectPointsAndWidth() {
        val ed = editor(ShapeElement("dr1", strokes = listOf(line("l", 0.0 to 0.0, 100.0 to 0.0))))
        ed.tool = Tool.SUBSELECT
        // Points are picked near the middle of the line; a point is then added at (50, 1), giving
        // 3 anchors.
        ed.pickPoints(Vec2(50.0, 0.0), 5.0)
        assertTrue(ed.addPointAt(Vec2(50.0, 1.0), 5.0))
        assertEquals(3, ed.pointCurve()!!.second.anchors.size)
        // Deleting the middle anchor makes index 1 the end anchor at (100, 0), found from (99, 0).
        ed.deletePoint(1)
        assertEquals(1 to PointEdit.Grip.ANCHOR, ed.hitPoint(Vec2(99.0, 0.0), 5.0))
        // The drag is an offset: (100, 0) moved by (0, 20) becomes (100, 20).
        ed.dragPoint(1, PointEdit.Grip.ANCHOR, Vec2(0.0, 20.0))
        // Toggling the corner gives the anchor control handles, so c1 exists. Dragging C1 by (0,
        // 10) raises its y by 10, and toggling again removes c1.
        ed.togglePointCorner(1)
        val a = ed.pointCurve()!!.second.anchors[1]
        assertEquals(Vec2(100.0, 20.0), a.pos)
        ed.dragPoint(1, PointEdit.Grip.C1, Vec2(0.0, 10.0))
        assertEquals(a.c1!!.y + 10, ed.pointCurve()!!.second.anchors[1].c1!!.y, 1e-9)
        ed.togglePointCorner(1)
        assertNull(ed.pointCurve()!!.second.anchors[1].c1)
        val g = ed.widthGrab(Vec2(0.0, 0.0), 5.0)!!
        // Grabbing the width at the start and dragging by (0, -10) sets the first profile value to
        // 5.
        ed.applyWidth(g, Vec2(0.0, -10.0))
        assertEquals(5.0, ed.shapes().single().strokes.single().profile!!.first().y, 1e-6)
    }

    @Test fun pinsAndWarps() {
        val ed = editor(ShapeElement("o", fills = listOf(Fill("f", -1, box))))
        // addPin returns the mesh and pin ids, or null; here a pin is placed at the box's centre.
        val (mesh, pin) = ed.addPin(Vec2(50.0, 50.0), 1.0)!!
        ed.movePin(mesh, pin, Vec2(60.0, 50.0))
        // The moved pin is found at (61, 50) within a radius of 2.
        assertEquals(mesh to pin, ed.pinAt(Vec2(61.0, 50.0), 2.0))
        // Resetting puts the pin's target back where it was placed.
        ed.resetWarp(mesh)
        assertEquals(Vec2(50.0, 50.0), ed.shapes().single().warp!!.pins.single().to)
        ed.movePin(mesh, pin, Vec2(60.0, 50.0))
        // Applying bakes the warp into the paths and clears it; a single pin moved by 10 shifts
        // the fill's left edge from 0 to 10.
        ed.applyWarp(mesh)
        val o = ed.shapes().single()
        assertNull(o.warp)
        assertEquals(10.0, o.fills.single().path.bounds()!!.left, 1e-9)
        // Removing the only pin leaves no element listed as warped.
        ed.addPin(Vec2(50.0, 50.0), 1.0)!!.let { (m, p) -> ed.removePin(m, p) }
        assertTrue(ed.warpedIds().isEmpty())
    }

    @Test fun freeTransformAndSelectSnap() {
        val r = Rect(0.0, 0.0, 100.0, 50.0)
        val c = Vec2(50.0, 25.0)
        // (99, 51) is within 4 of the corner (100, 50); (50, -20) is 20 above the top edge, where
        // the rotate handle is; the centre is the pivot, inside is move, and far away is nothing.
        assertEquals(FreeTransform.Handle.BOTTOM_RIGHT, FreeTransform.hit(r, c, Vec2(99.0, 51.0), 4.0, 20.0))
        assertEquals(FreeTransform.Handle.ROTATE, FreeTransform.hit(r, c, Vec2(50.0, -20.0), 4.0, 20.0))
        assertEquals(FreeTransform.Handle.PIVOT, FreeTransform.hit(r, c, c, 4.0, 20.0))
        assertEquals(FreeTransform.Handle.MOVE, FreeTransform.hit(r, c, Vec2(20.0, 20.0), 4.0, 20.0))
        assertNull(FreeTransform.hit(r, c, Vec2(300.0, 300.0), 4.0, 20.0))
        val from = Vec2(100.0, 50.0); val to = Vec2(200.0, 75.0)
        // Dragging the corner (100, 50) to (200, 75) scales x by 2 and y by 1.5, so the corner
        // lands on the target. With the last flag true, the x scale of 2 is used for y too, giving
        // (200, 100).
        assertEquals(Vec2(200.0, 75.0), FreeTransform.matrix(r, FreeTransform.Handle.BOTTOM_RIGHT, from, to, c, false).apply(from))
        assertEquals(Vec2(200.0, 100.0), FreeTransform.matrix(r, FreeTransform.Handle.BOTTOM_RIGHT, from, to, c, true).apply(from))

        // Two lines on one drawing: l1 ends at (100, 0), and l2 starts at (200, 0).
        val ed = editor(ShapeElement("dr1", strokes = listOf(line("l1", 0.0 to 0.0, 100.0 to 0.0), line("l2", 200.0 to 0.0, 300.0 to 0.0))))
        val g = SelectGesture(ed)
        // Pressing on l1's end picks a NODE; moving to (195, 3) snaps to l2's start at (200, 0),
        // which is within 10.
        assertEquals(SelectGesture.Kind.NODE, g.down(Vec2(100.0, 0.0), 3.0, 5.0, 10.0, false, 5.0))
        assertEquals(Vec2(200.0, 0.0), g.move(Vec2(195.0, 3.0), 10.0))
        assertTrue(g.willJoin)
        // Releasing while willJoin is set merges the two lines into one stroke from 0 to 300.
        g.up(1.0, 80.0, 3.0)
        val joined = ed.shapes().single().strokes.single()
        assertEquals(Rect(0.0, 0.0, 300.0, 0.0), joined.path.bounds())
    }

    @Test fun particleAndLightPresets() {
        val ed = editor()
        // A preset chosen before anything is selected is carried by the emitter created next,
        // along with its id.
        ed.applyParticlePreset("fire")
        val pg = ParticleGesture(ed)
        // A press on empty space starts creating a new emitter.
        assertEquals(ParticleGesture.Kind.CREATE, pg.down(Vec2(10.0, 10.0), 5.0, 5.0))
        pg.up(5.0)
        val e = ed.selectedEmitter!!
        assertEquals(ParticlePresets.byId("fire")!!.settings to "fire", e.settings to e.preset)
        // With the emitter still selected, a new preset replaces its settings.
        ed.applyParticlePreset("smoke")
        assertEquals(ParticlePresets.byId("smoke")!!.settings, (ed.currentElements().single() as ParticleElement).settings)

        // The selection is cleared so that the sun preset goes to the light created next.
        ed.clearSelection()
        ed.applyLightPreset("sun")
        val lg = LightGesture(ed)
        lg.down(Vec2(50.0, 50.0), 5.0, 5.0)
        lg.up(5.0, 5.0)
        assertEquals(LightKind.SUN, ed.selectedLight!!.kind)
        // Toggling the same layer target twice adds it and then removes it.
        ed.toggleLightTarget(LightTargetKind.LAYER, "a")
        assertEquals(listOf("a"), ed.selectedLight!!.targets.map { it.id })
        ed.toggleLightTarget(LightTargetKind.LAYER, "a")
        assertTrue(ed.selectedLight!!.targets.isEmpty())
    }
}
