/*
 * What a keyframe holds: shapes, texts, pictures, symbol instances, particle emitters and
 * lights, with their paint, line and text settings.
 */
package app.dalririx.core.model

import kotlin.math.roundToInt

/**
 * Everything placed on a keyframe. [transform] maps the element's own space into its layer's;
 * [pivot] is the rotation point in the element's own space (null = the centre of its bounds).
 */
sealed class Element {
    abstract val id: String
    abstract val transform: Affine
    abstract val pivot: Vec2?

    /** The same element under another transform. */
    abstract fun withTransform(t: Affine): Element
}

/** A drawing: filled regions and lines, optionally bent by a pin [warp]. */
data class ShapeElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val fills: List<Fill> = emptyList(),
    val strokes: List<StrokePath> = emptyList(),
    val warp: Warp? = null,
    override val pivot: Vec2? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
}

/** A placed picture: the IMAGE media item [mediaId], drawn from (0, 0) at its pixel size. */
data class BitmapElement(
    override val id: String,
    override val transform: Affine,
    val mediaId: String,
    val warp: Warp? = null,
    override val pivot: Vec2? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
}

/**
 * A placed symbol. A GRAPHIC shows its frame [firstFrame] + frames since the key (looping when
 * [loop]); the colour effect is [alpha] and a [tint] mixed in by [tintAmount].
 */
data class InstanceElement(
    override val id: String,
    override val transform: Affine,
    val symbolId: String,
    val firstFrame: Int = 0,
    val loop: Boolean = true,
    val alpha: Double = 1.0,
    val tint: Int = 0xFFFFFFFF.toInt(),
    val tintAmount: Double = 0.0,
    val blend: BlendMode = BlendMode.NORMAL,
    val filters: List<Filter> = emptyList(),
    override val pivot: Vec2? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
}

/** A text block; [boxWidth] null = no wrapping. */
data class TextElement(
    override val id: String,
    override val transform: Affine,
    val text: String,
    val style: TextStyle = TextStyle(),
    val boxWidth: Double? = null,
    override val pivot: Vec2? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
}

/** Pins bending an element: each pin [at] (own space) is dragged to [to]. */
data class Warp(val pins: List<Pin>) {
    data class Pin(val id: String, val at: Vec2, val to: Vec2)
}

/** A filled region; the fill rule is even-odd unless [nonZero]. */
data class Fill(
    val id: String,
    val color: Int,
    val path: PathData,
    val opacity: Double = 1.0,
    val nonZero: Boolean = false,
    val gradient: Gradient? = null,
)

/**
 * A line along [path]. [profile] varies the width along the line: (position 0..1, width
 * factor) points; null = even width.
 */
data class StrokePath(
    val id: String,
    val path: PathData,
    val color: Int,
    val width: Double,
    val profile: List<Vec2>? = null,
    val style: LineStyle = LineStyle.SOLID,
    val dash: Double = 6.0,
    val gap: Double = 4.0,
    val cap: LineCap = LineCap.ROUND,
    val join: LineJoin = LineJoin.ROUND,
    val scale: StrokeScale = StrokeScale.NORMAL,
)

enum class LineStyle { SOLID, DASHED, DOTTED }

/** Line style with its dash and gap lengths, as the line controls edit it. */
data class LineStyleSettings(val style: LineStyle, val dash: Double, val gap: Double)

enum class LineCap { ROUND, SQUARE, BUTT }
enum class LineJoin { ROUND, MITER, BEVEL }

/** How a line's width follows scaling: with it, not at all, or along one axis only. */
enum class StrokeScale { NORMAL, NONE, HORIZONTAL, VERTICAL }

enum class BlendMode { NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, HARDLIGHT, ADD, DIFFERENCE }

enum class FilterKind { BLUR, SHADOW, GLOW }

/** A pixel filter; blur radii, [distance] in scene units, [angle] in degrees. */
data class Filter(
    val kind: FilterKind,
    val blurX: Double = 4.0,
    val blurY: Double = 4.0,
    val color: Int = 0xFF000000.toInt(),
    val strength: Double = 1.0,
    val angle: Double = 45.0,
    val distance: Double = 4.0,
)

enum class GradientKind { LINEAR, RADIAL }

data class GradientStop(val pos: Double, val color: Int)

/**
 * A gradient paint. [matrix] maps the unit gradient (linear: x from -1 to 1; radial: the unit
 * circle) into the element's space.
 */
data class Gradient(val kind: GradientKind, val stops: List<GradientStop>, val matrix: Affine = Affine.scale(100.0)) {
    val sortedStops: List<GradientStop> get() = stops.sortedBy { it.pos }

    /** The colour at [pos] (0..1), mixed between the stops around it. */
    fun colorAt(pos: Double): Int {
        val s = sortedStops
        if (s.isEmpty()) return 0
        if (pos <= s.first().pos) return s.first().color
        if (pos >= s.last().pos) return s.last().color
        val i = s.indexOfLast { it.pos <= pos }
        val a = s[i]; val b = s[i + 1]
        return Colors.mix(a.color, b.color, if (b.pos > a.pos) (pos - a.pos) / (b.pos - a.pos) else 0.0)
    }
}

enum class TextAlign { LEFT, CENTER, RIGHT }

/** [lineSpacing] is a multiplier (0.3..5); [font] a font family key. */
data class TextStyle(
    val font: String = "sans",
    val size: Double = 32.0,
    val color: Int = 0xFF000000.toInt(),
    val bold: Boolean = false,
    val italic: Boolean = false,
    val align: TextAlign = TextAlign.LEFT,
    val letterSpacing: Double = 0.0,
    val lineSpacing: Double = 1.0,
)

/** Text measuring for the platform-free code; the app installs a real [measurer] at start. */
object TextMetrics {
    /** (width, height) of a text element in its own units. */
    @Volatile var measurer: (TextElement) -> Pair<Double, Double> = ::approx

    /** An estimate from character counts, for when nothing better is installed. */
    fun approx(t: TextElement): Pair<Double, Double> {
        val s = t.style
        val lines = t.text.split('\n')
        val charW = s.size * 0.55 + s.letterSpacing
        var w = lines.maxOf { it.length } * charW
        var count = lines.size
        t.boxWidth?.let { bw ->
            count = lines.sumOf { maxOf(1, Math.ceil(it.length * charW / bw).toInt()) }
            w = minOf(w, bw)
        }
        return w to maxOf(s.size, count * s.size * 1.2 * s.lineSpacing)
    }

    fun size(t: TextElement): Pair<Double, Double> = measurer(t)
}

/** Where a brush paints: everywhere, inside fills, over fills only, or behind them. */
enum class PaintMode { NORMAL, INSIDE, FILLS, BEHIND }

/**
 * The camera's value at a frame: centre, [zoom] (> 1 = closer), [rotation] in radians and the
 * whole-frame effects. [id] is the camera layer it belongs to.
 */
data class CameraState(
    val cx: Double = 0.0,
    val cy: Double = 0.0,
    val zoom: Double = 1.0,
    val rotation: Double = 0.0,
    val blur: Double = 0.0,
    val brightness: Double = 0.0,
    val tintColor: Int = 0xFF000000.toInt(),
    val tintAmount: Double = 0.0,
    val vignette: Double = 0.0,
    val vignetteColor: Int = 0xFF000000.toInt(),
    val id: String = "",
) {
    val hasEffects: Boolean get() = blur > 0 || brightness != 0.0 || tintAmount > 0 || vignette > 0
}

/** ARGB colour helpers. */
object Colors {
    fun alpha(c: Int): Double = (c ushr 24) / 255.0

    fun withAlpha(c: Int, a: Float): Int = ((a.coerceIn(0f, 1f) * 255).roundToInt() shl 24) or (c and 0xFFFFFF)

    /** [h] in degrees, the rest 0..1. */
    fun fromHsv(h: Float, s: Float, v: Float, a: Float): Int {
        val hh = ((h % 360f + 360f) % 360f) / 60f
        val i = hh.toInt(); val f = hh - i
        val p = v * (1 - s); val q = v * (1 - s * f); val t = v * (1 - s * (1 - f))
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p); 1 -> Triple(q, v, p); 2 -> Triple(p, v, t)
            3 -> Triple(p, q, v); 4 -> Triple(t, p, v); else -> Triple(v, p, q)
        }
        fun ch(x: Float) = (x.coerceIn(0f, 1f) * 255).roundToInt()
        return (ch(a) shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    /** "RRGGBBAA". */
    fun toHex(c: Int): String = "%06X%02X".format(c and 0xFFFFFF, c ushr 24)

    /** Reads "RRGGBB" or "RRGGBBAA" (a leading '#' allowed); null otherwise. */
    fun fromHex(s: String): Int? {
        val h = s.trim().removePrefix("#")
        if (h.length != 6 && h.length != 8 || h.any { Character.digit(it, 16) < 0 }) return null
        val rgb = h.substring(0, 6).toInt(16)
        val a = if (h.length == 8) h.substring(6).toInt(16) else 255
        return (a shl 24) or rgb
    }

    /** Channel-wise mix of [a] and [b]: [t] = 0 gives a, 1 gives b. */
    fun mix(a: Int, b: Int, t: Double): Int {
        var r = 0
        for (sh in 0..24 step 8) {
            val x = (a ushr sh) and 255; val y = (b ushr sh) and 255
            r = r or ((x + (y - x) * t).roundToInt().coerceIn(0, 255) shl sh)
        }
        return r
    }
}
