/*
 * Robolectric tests of WorkspaceViewModel without any UI. The tests feed it gestures (start, move,
 * end) in screen points and check the scene, undo history, library, Pro prompts and the saved
 * file. Gestures run through the editor's current tool. Work such as stroke processing and media
 * import may finish on the main looper later, so settle pumps the looper until lastJob is done or
 * a given condition holds. Several tests save and reopen the project through the same file to
 * check that the result persists.
 */
package app.dalririx.ui.workspace

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.editor.FrameSelection
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.editor.Tool
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Bone
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2
import app.dalririx.data.ProjectRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkspaceViewModelTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo = ProjectRepository(ctx)

    /**
     * fitView with the project's own 640×360 size ties screen points to the stage before any
     * gesture.
     */
    private fun model(f: File = repo.create("Film", 640, 360, 12)) = WorkspaceViewModel(repo, f).apply { fitView(640f, 360f) }

    /** Runs the main looper until [until] holds, while background work lands. */
    private fun settle(vm: WorkspaceViewModel, until: () -> Boolean = { vm.lastJob?.isActive != true }) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(10) }
        fail("background work did not finish")
    }

    private fun elements(vm: WorkspaceViewModel) = vm.state.scene.layers.sumOf { l -> l.keyframes.sumOf { it.elements.size } }

    /**
     * A brush drag from (100, 100) through ten moves, x from 120 to 300 in steps of 20 with y =
     * 100 + x / 4. It then waits for background work to finish.
     */
    private fun stroke(vm: WorkspaceViewModel) {
        vm.editor.tool = Tool.BRUSH
        // gestureStart returning true shows that the brush tool took the gesture.
        assertTrue(vm.gestureStart(Offset(100f, 100f), 1f, false))
        for (x in 120..300 step 20) vm.gestureMove(Offset(x.toFloat(), 100f + x / 4f), 1f)
        vm.gestureEnd()
        settle(vm)
    }

    @Test fun brushStrokeUndoSaveAndReopen() {
        val f = repo.create("Film", 640, 360, 12)
        val vm = model(f)
        assertEquals("Film", vm.state.doc.name)
        stroke(vm)
        val n = elements(vm)
        assertTrue(n > 0)
        vm.editor.undo()
        assertEquals(0, elements(vm))
        vm.editor.redo()
        // After saving, dirty is false. A second view model opened on the same file sees the same
        // element count as the redone stroke.
        runBlocking { vm.saveNow() }
        assertFalse(vm.state.dirty)
        assertEquals(n, elements(model(f)))
    }

    @Test fun importedImageAndSoundGoToTheLibrary() {
        val vm = model()
        val png = File(ctx.cacheDir, "pic.png")
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.importMedia(ctx, Uri.fromFile(png))
        settle(vm) { vm.state.doc.library.media.isNotEmpty() }
        val item = vm.state.doc.library.media.single()
        assertEquals(MediaKind.IMAGE to (8 to 6), item.kind to (item.width to item.height))
        // The decoded bitmap is stored under the media id, and the file key is in vm.media.
        assertEquals(8, vm.bitmaps.getValue(item.id).width)
        assertTrue(vm.media.containsKey(item.file))
        assertEquals(1, elements(vm))
        // A sound whose decoded PCM is already cached (as after a restart) is not decoded again.
        val wav = File(ctx.cacheDir, "beep.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // A rolling hash over the wav bytes: start at 64, then for each byte multiply by 31 and
        // add the byte. Its hex form names the cache file below.
        var h = 64L; for (b in wav.readBytes()) h = h * 31 + b
        // The PCM cache entry is written before the import, so the sound finds it already present.
        File(ctx.cacheDir, "pcm").apply { mkdirs() }.resolve("${java.lang.Long.toHexString(h)}.pcm").writeBytes(ByteArray(4 * 44100))
        vm.importMedia(ctx, Uri.fromFile(wav))
        settle(vm) { vm.state.doc.library.media.size == 2 }
        assertEquals(MediaKind.AUDIO, vm.state.doc.library.media.last().kind)
    }

    @Test fun freeUserAtAProGateGetsTheCardAndNothingElse() {
        val vm = model()
        val doc = vm.state.doc
        assertFalse(ProLimits.allow(ProFeature.MY_PARTICLES))
        // allow returning false also reports the feature to the view model, which shows the Pro
        // card through proNeeded.
        assertEquals(ProFeature.MY_PARTICLES, vm.proNeeded)
        ProLimits.onProNeeded(ProFeature.EXPORT_MP4)   // the export dialog's MP4 choice
        assertEquals(ProFeature.EXPORT_MP4, vm.proNeeded)
        assertFalse(vm.askSaveToMy)
        assertNull(vm.exportProgress)
        // The document is neither replaced nor marked dirty, and no save prompt or export starts.
        assertSame(doc, vm.state.doc)
        assertFalse(vm.state.dirty)
    }

    @Test fun framesPasteIntoAnotherLayerOrAskForMore() {
        val vm = model()
        stroke(vm)
        val src = vm.state.layerId
        val other = vm.editor.addLayer()
        // Selects frame 0 of the stroked layer only.
        vm.editor.setRange(FrameSelection(setOf(src), 0, 0))
        vm.copyFrames()
        vm.editor.selectLayer(other)
        // With one copied layer and a target that exists, the paste asks nothing and overwrites
        // the other layer's frame with the stroke's single element.
        vm.pasteFrames(overwrite = true)
        assertNull(vm.pasteAsk)
        assertEquals(1, vm.state.scene.layers.first { it.id == other }.keyframes.sumOf { it.elements.size })
        // Two copied layers pasted from the bottom layer down need one more layer: the model asks first.
        vm.editor.setRange(FrameSelection(setOf(src, other), 0, 0))
        vm.copyFrames()
        vm.editor.selectLayer(vm.state.scene.layers.last().id)
        val before = vm.state.scene.layers.size
        // Two copied layers pasted from the last layer would need a layer below it, so the view
        // model records the question in pasteAsk and adds nothing yet.
        vm.pasteFrames()
        assertEquals(1 to false, vm.pasteAsk)
        assertEquals(before, vm.state.scene.layers.size)
        // Answering with create = true adds exactly one layer and clears the question.
        vm.pasteAnswer(create = true)
        assertNull(vm.pasteAsk)
        assertEquals(before + 1, vm.state.scene.layers.size)
    }

    private fun square(id: String, x0: Double, x1: Double) = ShapeElement(id, Affine.IDENTITY, listOf(Fill("f$id", -16777216,
        PathData(listOf(PathCmd.Move(x0, 300.0), PathCmd.Line(x1, 300.0), PathCmd.Line(x1, 500.0), PathCmd.Line(x0, 500.0), PathCmd.Close)))))

    /** A project of one layer with [els] on its one frame. */
    private fun oneFrame(vararg els: ShapeElement) =
        repo.createFrom(Document(scenes = listOf(Scene("s", "S", listOf(Layer("l", "L", keyframes = listOf(Keyframe(0, 1, els.toList()))))))))

    /** Square "a" (300..500) is moved with Select; square "b" (540..600) stands beside it. */
    @Test fun aMoveSnapsToOtherObjectsButNotToItself() {
        val vm = WorkspaceViewModel(repo, oneFrame(square("a", 300.0, 500.0), square("b", 540.0, 600.0)))   // no view: screen points are scene points
        vm.editor.tool = Tool.SELECT
        fun move(dx: Float): Double {
            assertTrue(vm.gestureStart(Offset(400f, 400f), 1f, false)); vm.gestureMove(Offset(400f + dx, 400f), 1f); vm.gestureEnd()
            // Each move is undone after its left edge is read, so every call starts again from x =
            // 300.
            return vm.editor.selectionBounds()!!.left.also { vm.editor.undo() }
        }
        assertEquals(310.0, move(10f), 1e-9)   // within reach of its own corners only: no snap
        // A 30 px move would put the right edge at 530. It snaps to b's left edge at 540, so the
        // left edge ends at 340.
        assertEquals(340.0, move(30f), 1e-9)   // its right side meets b's left side
    }

    @Test fun pinsAndTheirMeshAreMarkedWhileThePinToolIsOn() {
        val vm = WorkspaceViewModel(repo, oneFrame(square("a", 300.0, 500.0)))
        vm.editor.tool = Tool.PIN
        assertTrue(vm.gestureStart(Offset(400f, 400f), 1f, false)); vm.gestureMove(Offset(420f, 390f), 1f); vm.gestureEnd()
        // The first list holds the pin, placed where the drag ended at (420, 390).
        assertEquals(listOf(Vec2(420.0, 390.0)), vm.pinMarks().first)
        assertEquals(18, vm.pinMarks().second.size)   // nine rows and nine columns of the bent grid
        // Hiding the mesh empties the second list but keeps the pins.
        vm.editor.pinSettings = vm.editor.pinSettings.copy(showMesh = false)
        assertEquals(0, vm.pinMarks().second.size)
        vm.editor.tool = Tool.SELECT
        // With another tool, the pin list comes back empty.
        assertTrue(vm.pinMarks().first.isEmpty())
    }

    /** Rig "rig" holds layer "p" with parts "a" (box 0..20) and "b" (box 40..60) of a 20-px square symbol. */
    @Test fun boneToolJoinsPartsAndPosesThem() {
        val box = PathData(listOf(PathCmd.Move(0.0, 0.0), PathCmd.Line(20.0, 0.0), PathCmd.Line(20.0, 20.0), PathCmd.Line(0.0, 20.0), PathCmd.Close))
        val sym = Symbol("sy", "Sym", listOf(Layer("sl", "L", keyframes = listOf(Keyframe(0, 1, listOf(ShapeElement("sq", Affine.IDENTITY, listOf(Fill("f", -16777216, box)))))))))
        // Each part is an instance of "sy" shifted along x, so part a covers 0..20 and part b
        // covers 40..60.
        fun part(id: String, x: Double) = InstanceElement(id, Affine.translate(x, 0.0), "sy")
        val f = repo.createFrom(Document(scenes = listOf(Scene("s", "S", listOf(
            Layer("rig", "Rig", LayerType.RIG),
            Layer("p", "P", keyframes = listOf(Keyframe(0, 10, listOf(part("a", 0.0), part("b", 40.0)))), parent = "rig")))),
            library = Library(listOf(sym))))
        val vm = WorkspaceViewModel(repo, f)   // no view: screen points are scene points
        vm.editor.tool = Tool.BONE
        vm.editor.selectLayer("p")
        fun drag(from: Offset, to: Offset) { assertTrue(vm.gestureStart(from, 1f, false)); vm.gestureMove(to, 1f); vm.gestureEnd() }
        fun at(id: String) = vm.editor.currentElements().first { it.id == id }.transform.apply(Vec2.ZERO)
        // Dragging from inside a at (15, 10) into b at (50, 10) joins them with one bone.
        drag(Offset(15f, 10f), Offset(50f, 10f))
        drag(Offset(15f, 10f), Offset(50f, 10f))   // b hangs on a already: no second bone
        // The bone's point (-25, 10) is the press point (15, 10) minus b's offset (40, 0).
        assertEquals(listOf(Bone("a", "b", Vec2(-25.0, 10.0))), vm.state.scene.layers.first().bones)
        // Pose mode with FK turns a child about its joint instead of moving it freely.
        vm.bonePose = true; vm.boneFk = true
        drag(Offset(55f, 10f), Offset(15f, 50f))   // b turns a quarter about the joint (15, 10)
        // The drag turns the vector from the joint (40, 0) into (0, 40). b's origin at (25, -10)
        // from the joint becomes (10, 25), which is (25, 35) on the stage.
        assertEquals(25.0 to 35.0, at("b").let { Math.round(it.x) * 1.0 to Math.round(it.y) * 1.0 })
        vm.boneFk = false
        drag(Offset(5f, 5f), Offset(105f, 5f))     // the root carries the rig
        // With FK off, dragging the root part a by +100 in x carries b with it: a goes from 0 to
        // 100 and b from 25 to 125.
        assertEquals(listOf(100.0, 125.0), listOf(at("a").x, Math.round(at("b").x) * 1.0))
        vm.editor.undo()
        // One undo reverts only the root drag, so a is back at x = 0.
        assertEquals(0.0, at("a").x, 1e-9)
        runBlocking { vm.saveNow() }
        // The layers reloaded from the saved file, bones included, equal those in memory.
        assertEquals(vm.state.scene.layers, WorkspaceViewModel(repo, f).state.scene.layers)
    }
}
