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
import app.dalririx.core.model.MediaKind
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

    private fun model(f: File = repo.create("Film", 640, 360, 12)) = WorkspaceViewModel(repo, f).apply { fitView(640f, 360f) }

    /** Runs the main looper until [until] holds, while background work lands. */
    private fun settle(vm: WorkspaceViewModel, until: () -> Boolean = { vm.lastJob?.isActive != true }) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(10) }
        fail("background work did not finish")
    }

    private fun elements(vm: WorkspaceViewModel) = vm.state.scene.layers.sumOf { l -> l.keyframes.sumOf { it.elements.size } }

    private fun stroke(vm: WorkspaceViewModel) {
        vm.editor.tool = Tool.BRUSH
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
        assertEquals(8, vm.bitmaps.getValue(item.id).width)
        assertTrue(vm.media.containsKey(item.file))
        assertEquals(1, elements(vm))
        // A sound whose decoded PCM is already cached (as after a restart) is not decoded again.
        val wav = File(ctx.cacheDir, "beep.wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        var h = 64L; for (b in wav.readBytes()) h = h * 31 + b
        File(ctx.cacheDir, "pcm").apply { mkdirs() }.resolve("${java.lang.Long.toHexString(h)}.pcm").writeBytes(ByteArray(4 * 44100))
        vm.importMedia(ctx, Uri.fromFile(wav))
        settle(vm) { vm.state.doc.library.media.size == 2 }
        assertEquals(MediaKind.AUDIO, vm.state.doc.library.media.last().kind)
    }

    @Test fun freeUserAtAProGateGetsTheCardAndNothingElse() {
        val vm = model()
        val doc = vm.state.doc
        assertFalse(ProLimits.allow(ProFeature.MY_PARTICLES))
        assertEquals(ProFeature.MY_PARTICLES, vm.proNeeded)
        ProLimits.onProNeeded(ProFeature.EXPORT_MP4)   // the export dialog's MP4 choice
        assertEquals(ProFeature.EXPORT_MP4, vm.proNeeded)
        assertFalse(vm.askSaveToMy)
        assertNull(vm.exportProgress)
        assertSame(doc, vm.state.doc)
        assertFalse(vm.state.dirty)
    }

    @Test fun framesPasteIntoAnotherLayerOrAskForMore() {
        val vm = model()
        stroke(vm)
        val src = vm.state.layerId
        val other = vm.editor.addLayer()
        vm.editor.setRange(FrameSelection(setOf(src), 0, 0))
        vm.copyFrames()
        vm.editor.selectLayer(other)
        vm.pasteFrames(overwrite = true)
        assertNull(vm.pasteAsk)
        assertEquals(1, vm.state.scene.layers.first { it.id == other }.keyframes.sumOf { it.elements.size })
        // Two copied layers pasted from the bottom layer down need one more layer: the model asks first.
        vm.editor.setRange(FrameSelection(setOf(src, other), 0, 0))
        vm.copyFrames()
        vm.editor.selectLayer(vm.state.scene.layers.last().id)
        val before = vm.state.scene.layers.size
        vm.pasteFrames()
        assertEquals(1 to false, vm.pasteAsk)
        assertEquals(before, vm.state.scene.layers.size)
        vm.pasteAnswer(create = true)
        assertNull(vm.pasteAsk)
        assertEquals(before + 1, vm.state.scene.layers.size)
    }
}
