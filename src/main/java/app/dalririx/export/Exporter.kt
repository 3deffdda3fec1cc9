/*
 * Renders one scene into a single reused bitmap and writes the result as a project archive, one
 * PNG, a zip of numbered PNGs, a GIF or an MP4. run clamps the requested settings through
 * ProLimits, empties the export folder, and takes the frame range, output size and background from
 * ExportPlan before it picks a branch by format. renderFrame draws each frame's ops into the
 * shared image, and readInto copies that image into one shared IntArray. Because every frame
 * overwrites the same image and array, each frame is passed to its encoder before the next one is
 * rendered. Coroutine cancellation is checked between frames, and progress is the share of frames
 * done.
 */
package app.dalririx.export

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportPlan
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.export.GifEncoder
import app.dalririx.core.export.Watermark
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.core.model.Scene
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.data.AppSettings
import app.dalririx.render.ComposeRenderer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs an export of one scene into the "export" folder of the cache directory,
 * dispatching on the export format.
 */
object Exporter {

    /**
     * Returns an ExportResult for the file written under cacheDir/export. The ANIX format needs
     * writeProject to be non-null, or requireNotNull throws with a localized message.
     */
    suspend fun run(
        cacheDir: File,
        doc: Document,
        sceneId: String,
        bitmaps: Map<String, ImageBitmap>,
        requested: ExportSettings,
        current: Int,
        writeProject: ((OutputStream) -> Unit)?,
        /** Builds the audio feed once the frame range is known: first frame,
         *  frame count and frame rate. Null means silence. */
        audio: ((Int, Int, Int) -> AudioFeed?)? = null,
        /** Called when the encoder reports that the audio track failed, so the
         *  caller can say the track was dropped. */
        onAudioFailed: () -> Unit = {},
        onProgress: (Float) -> Unit,
    ): ExportResult {
        // Apply the plan limits to the requested settings.
        val settings = ProLimits.effectiveExport(requested, doc.width, doc.height, doc.fps)
        // Every file left in the folder from earlier exports is deleted, so only the new output
        // remains. If listFiles returns null, nothing is deleted.
        val dir = File(cacheDir, "export").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
        val name = ExportPlan.fileName(doc.name, settings)
        val out = File(dir, name)
        val scene = doc.scene(sceneId)
        // A null fps in the settings falls back to the document's frame rate.
        val fps = settings.fps ?: doc.fps
        // Frame range and output size both come from the export plan.
        val frames = ExportPlan.frames(settings, scene.length, current)
        val sizeOf = ExportPlan.size(settings, doc.width, doc.height)
        // These are vars because the MP4 branch below may replace them with a size the encoder
        // fits.
        var outW = sizeOf.first; var outH = sizeOf.second
        // Fit the size to what the MP4 encoder accepts.
        if (settings.format == ExportFormat.MP4) Mp4Encoder.fitSize(outW, outH).let { outW = it.first; outH = it.second }
        // Pixels per point follow the export width, not the document.
        val ppp = (outW.toDouble() / doc.width).toFloat()
        // The app's particle settings apply to exports as well.
        val options = AppSettings.particles(RenderOptions(false, false, settings.camera))

        // MP4 has no alpha channel, so the toggle only means something for the
        // image formats that have one.
        val alphaOut = settings.transparent && settings.format != ExportFormat.MP4
        // With alpha the background is fully transparent. Otherwise the document colour is read as
        // ARGB. A zero alpha byte turns it into -1, which is opaque white, and any other alpha is
        // forced to 0xFF. For example, 0x80FF0000 becomes 0xFFFF0000.
        val bgArgb = if (alphaOut) android.graphics.Color.TRANSPARENT
                     else doc.background.toInt().let { if (it ushr 24 == 0) -1 else it or 0xFF000000.toInt() }
        // One bitmap and one pixel buffer of outW*outH ints serve every frame, so no bitmap is
        // allocated per frame.
        val image = ImageBitmap(outW, outH)
        val pixels = IntArray(outW * outH)
        val watermark = if (settings.watermark) Watermark.ops(doc.width, doc.height) else emptyList()
        // The floor of 1 keeps the progress division finite when the frame range is empty.
        val total = frames.count().coerceAtLeast(1)
        when (settings.format) {
            ExportFormat.ANIX -> {
                // The ANIX branch only serializes the project through the callback. It renders
                // nothing and ignores size and frames.
                val write = requireNotNull(writeProject) { L("no project", "нет проекта") }
                out.outputStream().buffered().use(write)
                onProgress(1f)
            }
            ExportFormat.PNG_FRAME -> {
                FileOutputStream(out).use {
                    renderFrame(image, bgArgb, ppp, doc, scene, options, watermark, bitmaps, frames.first)
                        .asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                onProgress(1f)
            }
            ExportFormat.PNG_SEQUENCE -> {
                // Every character except letters, digits, underscore and hyphen becomes an
                // underscore. "My scene!" gives "My_scene_", and an empty name falls back to
                // "symotoon".
                val base = doc.name.replace(Regex("[^\\p{L}\\p{N}_-]"), "_").ifBlank { "symotoon" }
                ZipOutputStream(out.outputStream().buffered()).use { zip ->
                    frames.forEachIndexed { k, f ->
                        currentCoroutineContext().ensureActive()
                        // Entries are numbered by scene frame, starting at 1.
                        zip.putNextEntry(ZipEntry("%s_%04d.png".format(base, f + 1)))
                        // The PNG is compressed straight into the open zip entry, which must be
                        // closed before the next putNextEntry.
                        renderFrame(image, bgArgb, ppp, doc, scene, options, watermark, bitmaps, f)
                            .asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, zip)
                        zip.closeEntry()
                        // With 10 frames, progress is 0.3 after the third frame is written.
                        onProgress((k + 1f) / total)
                    }
                }
            }
            ExportFormat.GIF -> {
                // One delay per frame index k, computed from the frame count and the effective
                // fps.
                val delays = ExportPlan.gifDelays(total, fps)
                out.outputStream().buffered().use { os ->
                    val enc = GifEncoder(os, outW, outH, settings.gifLoop, settings.gifDither, alphaOut)
                    frames.forEachIndexed { k, f ->
                        currentCoroutineContext().ensureActive()
                        enc.addFrame(renderFrame(image, bgArgb, ppp, doc, scene, options, watermark, bitmaps, f)
                            .readInto(pixels, outW, outH), delays[k])
                        onProgress((k + 1f) / total)
                    }
                    // finish runs inside use, so the GIF trailer is written before the stream
                    // closes.
                    enc.finish()
                }
            }
            ExportFormat.MP4 -> {
                // The audio feed is built before the encoder opens.
                val feed = if (frames.isEmpty()) null else audio?.invoke(frames.first, frames.count(), fps)
                val enc = Mp4Encoder(out, outW, outH, fps,
                    ExportPlan.bitrate(settings, outW, outH, fps), feed)
                // audioFailed is checked once, right after the encoder is built and before any
                // frame is added.
                if (enc.audioFailed) onAudioFailed()
                // Only the frame loop is guarded, so finish runs only after every frame was added
                // without error.
                try {
                    frames.forEachIndexed { k, f ->
                        currentCoroutineContext().ensureActive()
                        enc.addFrame(renderFrame(image, bgArgb, ppp, doc, scene, options, watermark, bitmaps, f).readInto(pixels, outW, outH))
                        onProgress((k + 1f) / total)
                    }
                } catch (t: Throwable) {
                    // Abort the encoder on failure or cancellation.
                    enc.abort(); throw t
                }
                enc.finish()
            }
        }
        return ExportResult(out, settings.format.mime, name, settings.format)
    }

    private fun renderFrame(
        image: ImageBitmap, bg: Int, ppp: Float, doc: Document, scene: Scene,
        options: RenderOptions, watermark: List<DrawOp>,
        bitmaps: Map<String, ImageBitmap>, frame: Int,
    ): ImageBitmap {
        // The watermark ops are added after the scene's ops in the list handed to renderInto.
        ComposeRenderer.renderInto(image, bg, ppp,
            RenderPlan.build(doc, scene, frame, options) + watermark, bitmaps)
        return image
    }

    private fun ImageBitmap.readInto(pixels: IntArray, w: Int, h: Int): IntArray {
        // The copy reads the whole w×h area with a stride of w, so pixels must hold at least w*h
        // ints. run sizes it to exactly that.
        asAndroidBitmap().getPixels(pixels, 0, w, 0, 0, w, h)
        return pixels
    }
}
