/*
 * Connects the workspace screen to an Editor and an AudioEngine, and exposes Compose-observable
 * state such as decoded bitmaps, loading counters and an audio version counter. Media bytes are
 * kept in a map keyed by media-relative path. Each import decodes on Dispatchers.Default and then,
 * back in viewModelScope, stores the bytes, publishes a bitmap or bumps the audio version, and
 * hands a MediaItem to the editor. Bend and corner choices go both to the editor's selection
 * settings and to AppSettings, so they outlive the document. Sound export returns a factory for
 * feeds that mix a scene's clips on demand at 44100 samples per second.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.graphics.Color
import android.net.Uri

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.dalririx.audio.AudioEngine
import app.dalririx.core.audio.AudioMix
import app.dalririx.core.editor.BendLook
import app.dalririx.core.editor.BendMode
import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Ids
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.data.AppSettings
import app.dalririx.export.AudioFeed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connects the Compose UI to the [Editor].
 */
class WorkspaceViewModel : ViewModel() {
    /**
     * Copies the current selection settings with only the mode changed, then saves the choice to
     * AppSettings as a soft/not-soft flag.
     */
    fun chooseBendMode(m: BendMode) {
        editor.selectSettings = state.select.copy(bendMode = m)
        AppSettings.chooseSoftBend(m == BendMode.SOFT)
    }

    /**
     * Works like chooseBendMode, but stores the keep-corners flag as it is.
     */
    fun chooseKeepCorners(on: Boolean) {
        editor.selectSettings = state.select.copy(keepCorners = on)
        AppSettings.chooseKeepCorners(on)
    }

    /**
     * AppSettings only records whether the look is ANGULAR, so every other look is saved as false.
     */
    fun chooseBendLook(k: BendLook) {
        editor.selectSettings = state.select.copy(bendLook = k)
        AppSettings.chooseAngularBend(k == BendLook.ANGULAR)
    }

    lateinit var editor: Editor
        private set
    /**
     * Wrapped in MutableState so that replacing the map causes recomposition. The import code
     * always assigns a new map rather than changing the old one.
     */
    private lateinit var bitmapsState: MutableState<Map<String, ImageBitmap>>
    var bitmaps: Map<String, ImageBitmap>
        get() = bitmapsState.value
        private set(value) { bitmapsState.value = value }
    private lateinit var imagesLoadingState: MutableIntState
    /** Number of image files still decoding in the background. */
    var imagesLoading: Int
        get() = imagesLoadingState.intValue
        private set(value) { imagesLoadingState.intValue = value }
    private lateinit var imagesJob: Job

    /** The document's lightening, or the app-wide setting when the document has none. */
    val lightening: Int
        get() = state.doc.lightening ?: AppSettings.lightening

    /**
     * A back buffer for before-final ("lite") renders, created once per size and
     * cleared for reuse.
     */
    private var liteImg: ImageBitmap? = null
    /**
     * Returns a transparent bitmap of exactly w by h. A size change drops the old buffer and
     * allocates a new one.
     */
    fun liteBuffer(w: Int, h: Int): ImageBitmap {
        val current = liteImg
        if (current == null || current.width != w || current.height != h) {
            liteImg = ImageBitmap(w, h).also { liteImg = it }
        } else {
            // Reused memory still holds the previous render.
            current.asAndroidBitmap().eraseColor(Color.TRANSPARENT)
        }
        return liteImg!!
    }
    private lateinit var lockFlashState: MutableState<String?>
    var lockFlash: String?
        get() = lockFlashState.value
        private set(value) { lockFlashState.value = value }
    private lateinit var fpsState: MutableIntState
    /**
     * Keyed by caller-chosen strings, so the same key returns the same ScrollState and keeps its
     * position across recompositions.
     */
    private lateinit var scrolls: HashMap<String, ScrollState>
    /** Media file bytes by their media-relative path. */
    private lateinit var media: Map<String, ByteArray>

    var fps: Int
        get() = fpsState.intValue
        set(value) { fpsState.intValue = value }

    /** The performance readout: last frame time, particle count and frames drawn. */
    internal var frameMs = 0.0
    internal var frameParticles = 0
    internal var framesDrawn = 0
    /** Scroll state for [key], created on first use. */
    fun scrollOf(key: String): ScrollState = scrolls.getOrPut(key) { ScrollState(0) }

    /** Waits until the background image loading has finished. */
    suspend fun awaitImages() { imagesJob.join() }

    lateinit var audio: AudioEngine
        private set

    /**
     * Incremented whenever a sound becomes playable, so that UI reading it recomposes after
     * background decoding.
     */
    private lateinit var audioVersionState: MutableIntState
    var audioVersion: Int
        get() = audioVersionState.intValue
        private set(value) { audioVersionState.intValue = value }

    /** Decodes the document's sounds the engine doesn't hold yet, on a background thread. */
    private fun loadAudio() {
        // Runs on Dispatchers.Default so decoding never blocks the UI. Items are handled one at a
        // time, in library order.
        viewModelScope.launch(Dispatchers.Default) {
            for (item in state.doc.library.media.filter { it.kind == MediaKind.AUDIO }) {
                // Skips ids the engine already holds, so calling this again only decodes newly
                // added sounds.
                if (audio.has(item.id)) continue
                // A sound whose bytes aren't in the media map is skipped silently.
                val bytes = media[item.file] ?: continue
                val source = audio.load(item.id, bytes)
                // The counter is Compose state, so it is changed on the main thread. A failed
                // decode (null) leaves it unchanged.
                withContext(Dispatchers.Main) {
                    if (source != null) audioVersion += 1
                }
            }
        }
    }

    /** Jumps the playhead to [frame] and plays a short snippet of the sound under it. */
    fun scrubTo(frame: Int) {
        // The order matters: scrub reads state.frame after goTo has moved the playhead.
        editor.goTo(frame)
        audio.scrub(state.scene, state.doc.fps, state.frame)
    }

    /**
     * Returns a factory rather than a feed. Each call reads the scene's current clips and returns
     * null when the scene has no sound, so the export can skip audio.
     */
    fun exportAudio(sceneId: String): (Int, Int, Int) -> AudioFeed? = { fromFrame, untilFrame, fps ->
        val scene = editor.state.doc.scene(sceneId)
        val clips = audio.clips(scene, fps)
        if (clips.isEmpty()) null
        else {
            // Converts frames to samples at 44100 Hz, rounding down. For example, frame 30 at 24
            // fps gives 30 * 44100 / 24 = 55125.
            val start = fromFrame * 44100L / fps
            // The feed's length is the end frame in samples. Each request mixes frames samples
            // starting at start + offset and converts the mix to shorts.
            AudioFeed(untilFrame * 44100L / fps) { offset, frames ->
                val mix = AudioMix.mix(clips, audio::pcm, start + offset, frames)
                AudioMix.toShorts(mix)
            }
        }
    }

    var pickMedia: Array<String> by mutableStateOf(emptyArray())
    /**
     * Holds bytes, a name and a width/height pair. It is null when nothing is pending.
     */
    var bigImage: Triple<ByteArray, String, Pair<Int, Int>>? by mutableStateOf(null)

    /** Reads the picked file and adds it to the document. */
    fun importMedia(context: Context, uri: Uri) {
        viewModelScope.launch { runMediaImport(context, uri) }
    }

    /** Decodes image bytes in the background and adds the image to the document. */
    fun addImageBytes(bytes0: ByteArray, name: String, shrink: Boolean) {
        // Starts on the main thread, moves only the decode to Dispatchers.Default, and comes back
        // to update state. If the decode returns null, the user sees a message and nothing is
        // added.
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.Default) { decodeImage(bytes0, name, shrink) }
            if (loaded == null) {
                editor.showMessage(L("Couldn't open the image", "Картинку не удалось открыть"))
                return@launch
            }
            val (out, bitmap, ext) = loaded
            // The new id names both the map key and the stored file, for example media/<id>.png.
            val id = Ids.next("md")
            val rel = "media/$id.$ext"
            media = media + (rel to out)
            bitmaps = bitmaps + (id to bitmap.asImageBitmap())
            editor.addImage(
                MediaItem(
                    id = id,
                    kind = MediaKind.IMAGE,
                    file = rel,
                    width = bitmap.width,
                    height = bitmap.height,
                    name = name,
                ),
            )
        }
    }

    /** Null while no sound import runs. */
    var audioLoading: Float? by mutableStateOf(null)
        private set

    /**
     * Decodes a sound file in the background and adds it to the document; [audioLoading]
     * is set for the duration.
     */
    private fun addSoundBytes(bytes: ByteArray, name: String) {
        viewModelScope.launch {
            // Zero marks that an import is running. The finally block resets it to null even if
            // loading throws or the coroutine is cancelled.
            audioLoading = 0f
            val id = Ids.next("md")
            val source = try {
                withContext(Dispatchers.Default) { audio.load(id, bytes) }
            } finally {
                audioLoading = null
            }
            if (source == null) {
                editor.showMessage(
                    L(
                        "This sound can't be opened on the device. Try mp3 or wav.",
                        "Этот звук не открывается на устройстве. Попробуйте mp3 или wav.",
                    ),
                )
                return@launch
            }
            // Falls back to mp3 when the name has no dot. "Clip.WAV" gives "wav" and "clip" gives
            // "mp3".
            val ext = name.substringAfterLast('.', "mp3").lowercase()
            val rel = "media/$id.$ext"
            media = media + (rel to bytes)
            // Bumped before the editor learns of the item, so observers see the sound as already
            // loaded.
            audioVersion += 1
            editor.addSound(
                MediaItem(
                    id = id,
                    kind = MediaKind.AUDIO,
                    file = rel,
                    durationMs = source.durationMs,
                    name = name,
                ),
            )
        }
    }

    private var saveJob: Job? = null

    /** Saves in the background when there are unsaved changes, replacing a save still running. */
    fun saveIfDirty() {
        // Returns at once when there is nothing unsaved, without touching a save that is running.
        if (!state.dirty) return
        // Cancels any earlier save before launching a new one, so the latest request wins.
        saveJob?.cancel()
        saveJob = viewModelScope.launch { saveNow() }
    }

}
