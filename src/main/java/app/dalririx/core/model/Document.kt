/*
 * The document tree: a project holds scenes of layers, each layer a row of keyframes whose
 * elements are shown for the keyframe's span; the library holds reusable symbols (timelines of
 * their own) and imported media. Everything is immutable: an edit makes a new copy.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.L
import java.util.concurrent.atomic.AtomicLong

data class Document(
    val id: String = Ids.next("doc"),
    val name: String = "",
    val width: Int = 1280,
    val height: Int = 720,
    val fps: Int = 24,
    /** ARGB. */
    val background: Int = -1,
    val scenes: List<Scene> = listOf(Scene(Ids.next("sc"), L("Scene 1", "Сцена 1"), listOf(Layer(Ids.next("ly"), L("Layer 1", "Слой 1"))))),
    val library: Library = Library(),
    /** The document's own lightening level; null follows the app setting. */
    val lightening: Int? = null,
    val onionBefore: Int = 2,
    val onionAfter: Int = 2,
    val onionKeysOnly: Boolean = false,
    /** 0.05..0.9 */
    val onionOpacity: Double = 0.3,
    val onionTint: Boolean = true,
    val onionColorBefore: Int = 0xFFE04040.toInt(),
    val onionColorAfter: Int = 0xFF40A040.toInt(),
    val guides: List<Guide> = emptyList(),
    /** Steps of a guided tour shown when the document is opened (learn examples). */
    val tour: List<TourStep> = emptyList(),
    /** The camera's focal length (the depth panel's 50..5000). */
    val focalLength: Double = 1000.0,
) {
    /** The scene with [id], or the first scene for an unknown id. */
    fun scene(id: String): Scene = scenes.firstOrNull { it.id == id } ?: scenes.first()

    companion object {
        /** A fresh document of one scene with one empty layer. */
        fun new(name: String, width: Int, height: Int, fps: Int, background: Int = -1) =
            Document(name = name, width = width, height = height, fps = fps, background = background)
    }
}

/** A ruler guide: a vertical line at x = [pos] or a horizontal one at y = [pos] (scene units). */
data class Guide(val vertical: Boolean, val pos: Double)

/** One step of a tour: what the editor switches to (each null = left as it is). */
data class TourStep(
    val text: String = "",
    val tool: String? = null,
    val cameraView: Boolean? = null,
    val frame: Int? = null,
    val layer: String? = null,
    val element: String? = null,
)

/** A timeline; [length] is the frame count, up to the end of the last keyframe (at least 1). */
data class Scene(val id: String, val name: String, val layers: List<Layer>, val labels: List<FrameLabel> = emptyList()) {
    val length: Int get() = timelineLength(layers)
}

internal fun timelineLength(layers: List<Layer>) =
    maxOf(1, layers.maxOfOrNull { l -> l.keyframes.maxOfOrNull { it.start + it.length } ?: 0 } ?: 0)

enum class LayerType { NORMAL, MASK, GUIDE, FOLDER, CAMERA, RIG, AUDIO }

/**
 * A row of the timeline. [keyframes] are ordered by start and do not overlap; [parent] is the
 * id of the FOLDER or RIG layer holding this one, [maskedBy] the id of the MASK layer clipping it.
 * A RIG layer's [bones] join the symbol instances on the layers it holds.
 */
data class Layer(
    val id: String,
    val name: String,
    val type: LayerType = LayerType.NORMAL,
    val keyframes: List<Keyframe> = emptyList(),
    val parent: String? = null,
    val maskedBy: String? = null,
    val visible: Boolean = true,
    val locked: Boolean = false,
    val bones: List<Bone> = emptyList(),
)

/**
 * A rig bone: the instance [child] hangs on the instance [parent] and turns about [joint], given
 * in [child]'s own coordinates so that it moves with the part. Ids are element ids.
 */
data class Bone(val parent: String, val child: String, val joint: Vec2)

/**
 * A key span: [elements] are shown from frame [start] for [length] frames. A [tween] runs from
 * this key to the next one on the layer; [camera] is the key's value on a CAMERA layer.
 */
data class Keyframe(
    val start: Int,
    val length: Int,
    val elements: List<Element>,
    val tween: Tween? = null,
    val sound: Sound? = null,
    val camera: CameraState? = null,
) {
    val end get() = start + length
}

/** A sound started at its keyframe: the AUDIO media item [mediaId]. */
data class Sound(val mediaId: String, val volume: Double = 1.0, val loop: Boolean = false)

data class FrameLabel(val frame: Int, val name: String)

data class Library(val symbols: List<Symbol> = emptyList(), val media: List<MediaItem> = emptyList()) {
    fun symbol(id: String): Symbol? = symbols.firstOrNull { it.id == id }
}

/** A reusable timeline; [folder] is its library folder. */
data class Symbol(
    val id: String,
    val name: String,
    val layers: List<Layer>,
    val type: SymbolType = SymbolType.GRAPHIC,
    val folder: String? = null,
) {
    val length: Int get() = timelineLength(layers)
}

/** A GRAPHIC follows its parent's timeline; a MOVIECLIP plays on by itself. */
enum class SymbolType { GRAPHIC, MOVIECLIP }

/** An imported file; [file] is its path inside the project ("media/<id>.<ext>"). */
data class MediaItem(
    val id: String,
    val kind: MediaKind,
    val file: String,
    val name: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0,
)

enum class MediaKind { IMAGE, AUDIO }

/** Unique ids: prefix + a base-36 counter started from the clock, so ids of saved documents stay apart. */
object Ids {
    private val counter = AtomicLong(System.currentTimeMillis())
    fun next(prefix: String): String = prefix + java.lang.Long.toString(counter.incrementAndGet(), 36)
}

/** Lightening levels: 0 = none up to [MAX]. */
object Lightening {
    const val MAX = 3
    fun clamp(v: Int): Int = v.coerceIn(0, MAX)
}
