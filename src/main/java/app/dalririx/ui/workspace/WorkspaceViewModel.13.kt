/*
 * Holds the workspace's media bytes and audio engine, declares the request and drag-state types
 * used while editing, and produces small PNG previews of a document. A preview builds a render
 * plan for frame 0 of the first scene, then renders it through ComposeRenderer with the shared
 * bitmaps. On teardown, any unsaved edits are saved before the audio engine is released.
 */
package app.dalririx.ui.workspace

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.lifecycle.ViewModel
import app.dalririx.audio.AudioEngine
import app.dalririx.core.model.Document
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.render.ComposeRenderer
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking

class WorkspaceViewModel : ViewModel() {

    var media: Map<String, ByteArray>
    private val audio: AudioEngine

    /**
     * Everything needed to build a particle effect: the effect itself, the
     * symbols and media items it can reference, the media file bytes, the
     * current user's id (if any) and a name.
     */
    data class ConstructorRequest(
        val effect: ParticleElement,
        val symbols: List<Symbol>,
        val media: List<MediaItem>,
        val files: Map<String, ByteArray>,
        val myId: String?,
        val name: String,
    )

    /**
     * The guide being dragged: [vertical] is the axis, [index] the placed guide
     * being moved (null when there is none) and [screen] the drag position.
     */
    data class GuideDrag(val vertical: Boolean, val index: Int?, val screen: Offset)

    /** Identifies a built render plan by document, scene, frame and render options. */
    private class PlanKey(val doc: Document, val sceneId: String, val frame: Int, val opt: RenderOptions)

    private enum class CamDrag { MOVE, ZOOM, ROTATE }

    private enum class PoseDrag { IK, FK, ROOT }

    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

    /** Renders frame 0 of the first scene to a PNG whose longer side is 320px; null on any failure. */
    private fun previewPng(doc: Document): ByteArray? = runCatching {
        // first() throws on an empty scene list; the surrounding runCatching turns that into a
        // null result.
        val scene = doc.scenes.first()
        val plan = RenderPlan.build(doc, scene, 0, RenderOptions(false, false, true))
        // Fits the longer side to 320px, e.g. a 1920x1080 document gives 320/1920 ≈ 0.167, so the
        // image is about 320x180.
        val scale = 320f / maxOf(doc.width, doc.height)
        val bmp = ComposeRenderer.renderToImage(
            doc.width, doc.height, doc.background, scale, plan, bitmaps,
        )
        // PNG is lossless, so Android ignores the quality value of 90 here.
        ByteArrayOutputStream().also { bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()
    }.getOrNull()

    override fun onCleared() {
        // Flush any unsaved edits before teardown. runCatching so a failed save
        // can't throw out of cleanup.
        if (state.dirty) runBlocking { runCatching { saveNow() } }
        // Runs only after runBlocking has returned, so the save completes before the audio engine
        // is released.
        audio.release()
        super.onCleared()
    }
}
