/*
 * Checks Editor's non-drawing edits. These cover undo and redo with merged steps and the saved
 * flag, refusals on locked layers, selection by point, rectangle and polygon, and per-part
 * selection in drawings. They also cover the timeline: keyframes, tween eases, copy and paste with
 * symbol clash policies, moved blocks and labels. Finally they cover layers, folders and masks,
 * editing inside symbols, media, text and the camera. Each test reads back through state,
 * currentElements and the document, which are replaced with each edit.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Squares r1 at (10, 10) and r2 at (50, 10), 20 wide, on layer "a" (frames 0..9); "b" is empty. */
class EditorTest {
    /**
     * A closed 20 x 20 square with its corner at (x, y).
     */
    private fun box(x: Double, y: Double) =
        PathData(listOf(PathCmd.Move(x, y), PathCmd.Line(x + 20, y), PathCmd.Line(x + 20, y + 20), PathCmd.Line(x, y + 20), PathCmd.Close))

    /**
     * The fill path sits at the origin, and the transform places it, so transform.tx is the
     * square's x.
     */
    private fun square(id: String, x: Double, y: Double = 10.0) = ShapeElement(id, Affine.translate(x, y), listOf(Fill("f$id", -16777216, box(0.0, 0.0))))

    /**
     * A one-frame symbol "sy" holding one square at its origin.
     */
    private val sym = Symbol("sy", "Sym", listOf(Layer("sl", "L", keyframes = listOf(Keyframe(0, 1, listOf(square("in", 0.0, 0.0)))))))

    /**
     * Layer "a" holds r1, r2 and any extras on a keyframe that starts at 0 and is 10 frames long;
     * layer "b" has no keyframes; the library holds sym.
     */
    private fun editor(vararg extra: Element) = Editor(Document(
        scenes = listOf(Scene("s", "S", listOf(
            Layer("a", "A", keyframes = listOf(Keyframe(0, 10, listOf(square("r1", 10.0), square("r2", 50.0)) + extra))),
            Layer("b", "B"),
        ))),
        library = app.dalririx.core.model.Library(listOf(sym)),
    )).apply { selectLayer("a") }

    /**
     * Throws if no current element has the id.
     */
    private fun Editor.el(id: String) = currentElements().first { it.id == id }
    private fun Editor.layer(id: String) = state.scene.layers.first { it.id == id }

    @Test fun editsAreUndoableAndMerged() {
        val ed = editor()
        val seen = ArrayList<EditorState>()
        // The listener gets every new state; the same instance later shows up as ed.state.
        ed.listener = { seen += it }
        ed.select(setOf("r1"))
        // Moving by 5 takes r1's translation from 10 to 15.
        ed.moveSelection(5.0, 0.0)
        assertEquals(15.0, ed.el("r1").transform.tx, 0.0)
        assertTrue(ed.state.dirty && ed.state.canUndo && seen.last() === ed.state)
        ed.undo()
        assertEquals(10.0, ed.el("r1").transform.tx, 0.0)
        ed.redo()
        assertEquals(15.0, ed.el("r1").transform.tx, 0.0)
        ed.markSaved()
        assertFalse(ed.state.dirty)
        // one key, one step
        ed.setOnionSettings { it.copy(onionBefore = 3) }
        ed.setOnionSettings { it.copy(onionBefore = 4) }
        assertTrue(ed.state.dirty)
        ed.undo()
        assertEquals(2, ed.state.doc.onionBefore)
        assertEquals(15.0, ed.el("r1").transform.tx, 0.0)
    }

    @Test fun lockedLayerRefusesEdits() {
        val ed = editor()
        ed.updateLayer("a") { it.copy(locked = true) }
        val doc = ed.state.doc
        // On a locked layer, addText returns null, leaves the very same document in place and sets
        // MSG_LOCKED.
        assertNull(ed.addText(Vec2(1.0, 1.0), null, "t"))
        assertSame(doc, ed.state.doc)
        assertEquals(Editor.MSG_LOCKED, ed.state.message)
        // a block moved onto another locked layer names that one
        ed.updateLayer("a") { it.copy(locked = false) }
        ed.updateLayer("b") { it.copy(locked = true) }
        // Frames 0..3 of "a" are moved by 0 frames and 1 layer, onto "b", which is locked. The
        // move is refused, "b" becomes current so the message points at it, and it gains no
        // keyframes.
        ed.setRange(FrameSelection(setOf("a"), 0, 3))
        ed.moveFrames(0, 1)
        assertEquals(Editor.MSG_LOCKED, ed.state.message)
        assertEquals("b", ed.state.layerId)
        assertEquals(0, ed.layer("b").keyframes.size)
    }

    @Test fun selectionAndItsEdits() {
        val ed = editor()
        // (15, 15) lies in r1 (10..30); a miss at (500, 500) returns false and clears the
        // selection.
        assertTrue(ed.selectAt(Vec2(15.0, 15.0), 1.0))
        assertEquals(setOf("r1"), ed.state.selection)
        assertFalse(ed.selectAt(Vec2(500.0, 500.0), 1.0))
        assertFalse(ed.hasSelection)
        // With byContact off, a shape must lie fully inside: the 0..40 box holds r1, and the
        // triangle holds r2 but not r1.
        ed.selectSettings = ed.state.select.copy(byContact = false)
        ed.selectRect(Vec2(0.0, 0.0), Vec2(40.0, 40.0))
        assertEquals(setOf("r1"), ed.state.selection)
        ed.selectPolygon(listOf(Vec2(45.0, 0.0), Vec2(200.0, 0.0), Vec2(45.0, 200.0)))
        assertEquals(setOf("r2"), ed.state.selection)
        // Scaling by 2 about the origin doubles r2's translation from 50 to 100 and sets a to 2.
        ed.transformSelection(Affine.scale(2.0))
        assertEquals(100.0, ed.el("r2").transform.tx, 0.0)
        assertEquals(2.0, ed.el("r2").transform.a, 0.0)
        // Moving to "b" makes "b" current, keeps r2 selected, and takes it out of "a".
        ed.moveSelectionToLayer("b")
        assertEquals("b", ed.state.layerId)
        assertEquals(setOf("r2"), ed.state.selection)
        assertTrue(ed.layer("a").keyframes[0].elements.none { it.id == "r2" })
        ed.deleteSelection()
        assertTrue(ed.currentElements().isEmpty())
    }

    @Test fun drawingsAreSelectedPartByPart() {
        val ed = editor(ShapeElement("dr1", fills = listOf(Fill("p1", -16777216, box(100.0, 100.0)), Fill("p2", -16777216, box(150.0, 150.0)))))
        // A click on a drawing selects the part under it, not the whole element.
        assertTrue(ed.selectAt(Vec2(110.0, 110.0), 1.0))
        assertEquals(setOf(PartRef("dr1", "p1", false)), ed.state.parts)
        ed.moveSelection(0.0, 5.0)
        // Only p1 moves: its top goes from 100 to 105, and p2 stays at 150.
        assertEquals(listOf(105.0, 150.0), (ed.el("dr1") as ShapeElement).fills.map { it.path.bounds()!!.top })
    }

    @Test fun timeline() {
        val ed = editor(InstanceElement("i1", Affine.IDENTITY, "sy"))
        ed.goTo(5)
        // A key added at 5 splits the 0..9 span into keys at 0 and 5.
        ed.addKeyframe()
        assertEquals(listOf(0, 5), ed.layer("a").keyframes.map { it.start })
        ed.goTo(0)
        // An identity change is enough to give key 0 a tween, which then takes one per-property
        // ease.
        ed.setTweenProps { it }
        ed.setTweenPropEase(app.dalririx.core.model.TweenProp.POSITION, app.dalririx.core.model.Ease.EASE_IN_OUT)
        assertEquals(app.dalririx.core.model.Ease.EASE_IN_OUT, ed.layer("a").keyframes[0].tween!!.propEases.values.single())
        // copy 0..4, paste over 20.., then pushing everything from 0 later
        ed.setRange(FrameSelection(setOf("a"), 0, 4))
        // The copy carries the symbols its frames use, here sym for instance i1.
        val c = ed.copyFrames()!!
        assertEquals(listOf(sym), c.symbols)
        ed.goTo(20)
        ed.pasteFrames(c, overwrite = true, create = false, policy = Editor.RepeatPolicy.REUSE)
        assertEquals(listOf(0, 5, 20), ed.layer("a").keyframes.map { it.start })
        ed.goTo(0)
        // Pasting the 5-frame block at 0 without overwriting pushes later keys back by 5: 0, 5 and
        // 20 become 5, 10 and 25, and the new key sits at 0.
        ed.pasteFrames(c, overwrite = false, create = false, policy = Editor.RepeatPolicy.REUSE)
        assertEquals(listOf(0, 5, 10, 25), ed.layer("a").keyframes.map { it.start })
        // a clashing symbol under each policy
        val other = sym.copy(name = "Other")
        // Same id as sym, different name, so it clashes.
        val clash = c.copy(symbols = listOf(other))
        assertTrue(ed.hasConflicts(clash.symbols))
        // REUSE keeps the library's symbol, and REPLACE takes the pasted one.
        ed.pasteFrames(clash, true, false, Editor.RepeatPolicy.REUSE)
        assertEquals("Sym", ed.state.doc.library.symbol("sy")!!.name)
        ed.pasteFrames(clash, true, false, Editor.RepeatPolicy.REPLACE)
        assertEquals("Other", ed.state.doc.library.symbol("sy")!!.name)
        // COPY adds the pasted symbol under a new id, and the pasted instance i1 points to that
        // id.
        ed.pasteFrames(c, true, false, Editor.RepeatPolicy.COPY)
        val copy = ed.state.doc.library.symbols.single { it.id != "sy" }
        assertEquals((ed.el("i1") as InstanceElement).symbolId, copy.id)
        // moved block, labels
        ed.setRange(FrameSelection(setOf("a"), 25, 29))
        // Moving frames 25..29 by 10 frames on the same layer takes the key at 25 to 35.
        ed.moveFrames(10, 0)
        assertEquals(listOf(35), ed.layer("a").keyframes.map { it.start }.filter { it > 20 })
        ed.setLabel(9, "end")
        ed.setLabel(2, "start")
        // Shifting from frame 3 by 5 moves the label at 9 to 14, while the one at 2 stays.
        ed.shiftLabels(3, 5)
        assertEquals(listOf(2, 14), ed.state.scene.labels.map { it.frame })
    }

    @Test fun layers() {
        val ed = editor()
        // The new folder, then the new layer, go in front of the existing layers; the second one
        // is placed inside the folder and becomes current.
        val folder = ed.addLayer(LayerType.FOLDER)
        val inner = ed.addLayer()
        assertEquals(folder, ed.layer(inner).parent)
        assertEquals(listOf(folder, inner, "a", "b"), ed.state.scene.layers.map { it.id })
        assertEquals(inner, ed.state.layerId)
        ed.updateLayer(inner) { it.copy(name = "X") }
        ed.setLayerMask("a", inner)
        assertEquals(inner, ed.layer("a").maskedBy)
        // Deleting the folder also deletes the layer inside it, and clears the mask that pointed
        // to that layer.
        ed.deleteLayer(folder)
        assertEquals(listOf("a", "b"), ed.state.scene.layers.map { it.id })
        assertNull(ed.layer("a").maskedBy)
    }

    @Test fun symbolsAndMedia() {
        val ed = editor(InstanceElement("i1", Affine.translate(100.0, 0.0), "sy"))
        // Entering via instance i1 sets the edit matrix to the instance's transform, with a
        // translation of 100.
        assertTrue(ed.enterSymbol("i1"))
        assertTrue(ed.state.editingSymbol)
        assertEquals(100.0, ed.state.editMatrix.tx, 0.0)
        ed.select(setOf("in"))
        // The move happens in symbol space, so after exiting, the symbol's element has tx 3, not
        // 103.
        ed.moveSelection(3.0, 0.0)
        ed.exitSymbol()
        assertEquals("s", ed.state.sceneId)
        assertEquals(3.0, ed.state.doc.library.symbol("sy")!!.layers[0].keyframes[0].elements[0].transform.tx, 0.0)
        ed.duplicateSymbol("sy")
        assertEquals(2, ed.state.doc.library.symbols.size)
        // The added image becomes a selected BitmapElement that refers to the media id.
        ed.addImage(MediaItem("m1", MediaKind.IMAGE, "media/m1.png", width = 10, height = 10))
        assertEquals("m1", (ed.currentElements().single { it.id in ed.state.selection } as BitmapElement).mediaId)
        // A 1000 ms sound adds an audio layer at the end, whose key spans 24 frames.
        ed.addSound(MediaItem("m2", MediaKind.AUDIO, "media/m2.mp3", durationMs = 1000))
        val audio = ed.state.scene.layers.last()
        assertEquals(LayerType.AUDIO, audio.type)
        assertEquals(24, audio.keyframes[0].length)
        assertEquals(listOf("m1", "m2"), ed.state.doc.library.media.map { it.id })
    }

    @Test fun textAndCamera() {
        val ed = editor()
        val id = ed.addText(Vec2(5.0, 5.0), null, "t1")!!
        ed.setText(id, "Hi", "t1")
        // The typed text is committed only when the text is finished.
        ed.finishText(id, "t1")
        assertEquals("Hi", (ed.el(id) as TextElement).text)
        val empty = ed.addText(Vec2(5.0, 50.0), null, "t2")!!
        // Finishing an empty text removes its element.
        ed.finishText(empty, "t2")
        assertTrue(ed.currentElements().none { it.id == empty })
        // One undo also removes the first text, so the empty text left no step of its own and the
        // t1 edits form one step.
        ed.undo()
        assertTrue(ed.currentElements().none { it.id == id })
        assertTrue(ed.ensureCamera("c"))
        ed.goTo(8)
        // Frame 8 gets a camera key with zoom 2. Frame 4, between the first camera key and this
        // one, is blended to 1.5 rather than held.
        ed.setCamera(FrameEvaluator.cameraAt(ed.state.scene, 8)!!.copy(zoom = 2.0), "c2")
        assertEquals(2.0, FrameEvaluator.cameraAt(ed.state.scene, 8)!!.zoom, 1e-9)
        assertEquals(1.5, FrameEvaluator.cameraAt(ed.state.scene, 4)!!.zoom, 1e-9)
    }
}
