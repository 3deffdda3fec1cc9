/*
 * The render plan's vocabulary: a flat list of draw operations in document units, with group and
 * clip brackets. Every op compares by value (the renderer caches rasters keyed on op lists), so
 * the array-holding kinds (Mesh, ParticleBatch) compare their contents, and a SpriteSource
 * compares by its key and size, not by its frame function.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Filter
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.TextStyle

sealed class DrawOp {
    /** 0..1, multiplied into whatever the op draws. */
    abstract val opacity: Double

    /**
     * Opens a group composited as one layer up to the matching [GroupPop]. [color] is a colour
     * transform: four channel multipliers (R, G, B, A) then four offsets (0..255 units). With
     * [filters] or a [mesh] the group is rasterized and filtered, or drawn as a textured mesh
     * whose tex coordinates are plan coordinates.
     */
    data class GroupPush(
        override val opacity: Double = 1.0,
        val blend: BlendMode = BlendMode.NORMAL,
        val filters: List<Filter> = emptyList(),
        val color: List<Double>? = null,
        val mesh: Mesh? = null,
    ) : DrawOp()

    object GroupPop : DrawOp() {
        override val opacity get() = 1.0
    }

    /** A filled path; [clip], when set, limits this fill alone. [elementId] names its element. */
    data class FillOp(
        val path: PathData,
        val color: Int,
        val gradient: Gradient? = null,
        val blend: BlendMode = BlendMode.NORMAL,
        val nonZero: Boolean = false,
        val clip: PathData? = null,
        override val opacity: Double = 1.0,
        val elementId: String = "",
    ) : DrawOp()

    /** A stroked path; a [guide] is drawn dashed in the guide colour, a [hairline] 1 px wide. */
    data class StrokeOp(
        val path: PathData,
        val width: Double,
        val color: Int,
        val gradient: Gradient? = null,
        val guide: Boolean = false,
        val hairline: Boolean = false,
        val cap: LineCap = LineCap.ROUND,
        val join: LineJoin = LineJoin.ROUND,
        val dash: List<Double>? = null,
        val blend: BlendMode = BlendMode.NORMAL,
        override val opacity: Double = 1.0,
    ) : DrawOp()

    /** Clips what follows, up to the matching [ClipPop], to the union of [paths]. */
    data class ClipPush(val paths: List<PathData>) : DrawOp() {
        override val opacity get() = 1.0
    }

    object ClipPop : DrawOp() {
        override val opacity get() = 1.0
    }

    /** A library image; [transform] maps its pixels into the plan, [mesh] (pixel space) warps it. */
    data class BitmapOp(
        val mediaId: String,
        val transform: Affine,
        val mesh: Mesh? = null,
        val blend: BlendMode = BlendMode.NORMAL,
        override val opacity: Double = 1.0,
    ) : DrawOp()

    /** Text laid out from its top-left origin, wrapped at [boxWidth] when set. */
    data class TextOp(
        val text: String,
        val style: TextStyle,
        val boxWidth: Double?,
        val transform: Affine,
        override val opacity: Double = 1.0,
    ) : DrawOp()

    /**
     * [count] particles drawn alike. Per particle: six numbers of [matrices] (m00, m10, m01, m11,
     * tx, ty) map the unit disc (soft dots) or the sprite's box (sprites) into the plan; [colors]
     * tint, [alphas] 0..1, [frames] the sprite frame and [tinted] whether the tint applies.
     * [soft] dots are drawn with a radial falloff when [gradient], else as hard discs; otherwise
     * every particle draws [sprite].
     */
    class ParticleBatch(
        val count: Int,
        val matrices: DoubleArray,
        val colors: IntArray,
        val alphas: FloatArray,
        val soft: Boolean,
        val gradient: Boolean,
        val blend: BlendMode,
        val sprite: SpriteSource?,
        val frames: IntArray,
        val tinted: BooleanArray,
        override val opacity: Double = 1.0,
    ) : DrawOp() {
        /** Box of every particle's unit disc or sprite box; null for an empty batch. */
        fun bounds(): Rect? {
            if (count == 0) return null
            val hw = sprite?.let { it.width / 2 } ?: 1.0
            val hh = sprite?.let { it.height / 2 } ?: 1.0
            var l = Double.MAX_VALUE; var t = Double.MAX_VALUE
            var r = -Double.MAX_VALUE; var b = -Double.MAX_VALUE
            for (i in 0 until count) {
                val j = i * 6
                val ex = kotlin.math.abs(matrices[j]) * hw + kotlin.math.abs(matrices[j + 2]) * hh
                val ey = kotlin.math.abs(matrices[j + 1]) * hw + kotlin.math.abs(matrices[j + 3]) * hh
                val cx = matrices[j + 4] + if (sprite != null) matrices[j] * hw + matrices[j + 2] * hh else 0.0
                val cy = matrices[j + 5] + if (sprite != null) matrices[j + 1] * hw + matrices[j + 3] * hh else 0.0
                l = minOf(l, cx - ex); r = maxOf(r, cx + ex); t = minOf(t, cy - ey); b = maxOf(b, cy + ey)
            }
            return Rect(l, t, r, b)
        }

        override fun equals(other: Any?) = other is ParticleBatch && count == other.count &&
            soft == other.soft && gradient == other.gradient && blend == other.blend &&
            opacity == other.opacity && sprite == other.sprite &&
            matrices.contentEquals(other.matrices) && colors.contentEquals(other.colors) &&
            alphas.contentEquals(other.alphas) && frames.contentEquals(other.frames) &&
            tinted.contentEquals(other.tinted)

        override fun hashCode() = (count * 31 + matrices.contentHashCode()) * 31 + colors.contentHashCode()
    }

    /**
     * A particle sprite: [frameCount] frames of a [width] × [height] drawing whose ops are made
     * on demand by [frameOps] (frame, tinted) with the box's top-left at the origin. Tinted
     * frames are drawn white so the particle colour multiplies them. Equal by [key] and size.
     */
    class SpriteSource(
        val key: Any,
        val width: Double,
        val height: Double,
        val frameCount: Int,
        private val ops: (frame: Int, tinted: Boolean) -> List<DrawOp>,
    ) {
        fun frameOps(frame: Int, tinted: Boolean): List<DrawOp> = ops(frame, tinted)

        override fun equals(other: Any?) = other is SpriteSource && key == other.key &&
            width == other.width && height == other.height && frameCount == other.frameCount

        override fun hashCode() = key.hashCode() * 31 + frameCount
    }

    /** Triangles: [pos] x,y pairs where they are drawn, [tex] x,y pairs where they read from. */
    class Mesh(val pos: FloatArray, val tex: FloatArray, val indices: ShortArray) {
        fun bounds(): Rect {
            var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
            for (i in 0 until pos.size / 2) {
                l = minOf(l, pos[2 * i]); r = maxOf(r, pos[2 * i]); t = minOf(t, pos[2 * i + 1]); b = maxOf(b, pos[2 * i + 1])
            }
            return if (pos.isEmpty()) Rect(0.0, 0.0, 0.0, 0.0) else Rect(l.toDouble(), t.toDouble(), r.toDouble(), b.toDouble())
        }

        override fun equals(other: Any?) = other is Mesh && pos.contentEquals(other.pos) &&
            tex.contentEquals(other.tex) && indices.contentEquals(other.indices)

        override fun hashCode() = pos.contentHashCode() * 31 + indices.contentHashCode()
    }
}
