/*
 * The geometry of one brush or pencil stroke while it is drawn: the samples the gesture feeds,
 * the stabilized centreline, and what the brush style makes of it: the outline a solid stroke
 * covers with its tip, the stamps of a stamp or pattern brush, or the stamp shape stretched along
 * the whole line.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * One stroke of the brush [settings]. [viewScale] is the view's zoom: the stabilizer reach and
 * the smallest sample step are screen distances, and curves are made finer when zoomed in.
 */
class StrokeBuilder(val settings: BrushSettings, private val viewScale: Double = 1.0) {
    /** A sample of the line: position and pen pressure (0..1). */
    data class Point(val x: Double, val y: Double, val pressure: Double)

    private val raw = ArrayList<Point>()
    private var smooth: List<Point>? = null

    /** Adds a sample; one closer than half a screen pixel to the last moves the last instead. */
    fun add(x: Double, y: Double, pressure: Double) {
        val p = Point(x, y, pressure.coerceIn(0.1, 1.0))
        val last = raw.lastOrNull()
        if (last != null && raw.size > 1 && hypot(x - last.x, y - last.y) < 0.5 / viewScale) raw[raw.size - 1] = p
        else raw.add(p)
        smooth = null
    }

    fun add(x: Double, y: Double, pressure: Float) = add(x, y, pressure.toDouble())

    /**
     * The stabilized line: each sample is averaged with the samples within the stabilizer's
     * reach along the line (stabilizer × 0.3 screen pixels), the reach shrinking towards the
     * ends so that the line still starts and ends where the pen did.
     */
    val previewPoints: List<Point>
        get() = smooth ?: smoothed().also { smooth = it }

    private fun smoothed(): List<Point> {
        val r = settings.stabilizer * 0.3 / viewScale
        if (r <= 0 || raw.size < 3) return raw.toList()
        val s = arcs(raw.map { Vec2(it.x, it.y) })
        return raw.indices.map { i ->
            val w = minOf(r, s[i], s.last() - s[i])
            if (w <= 0) return@map raw[i]
            var sx = 0.0; var sy = 0.0; var sw = 0.0
            var j = i
            while (j > 0 && s[i] - s[j - 1] <= w) j--
            while (j < raw.size && s[j] - s[i] <= w) {
                val k = 1 - kotlin.math.abs(s[j] - s[i]) / (w * 1.0001)
                sx += raw[j].x * k; sy += raw[j].y * k; sw += k; j++
            }
            Point(sx / sw, sy / sw, raw[i].pressure)
        }
    }

    /**
     * The area a solid stroke covers: its tip swept along the line, the tip's half-size being
     * half the brush size times the pressure. Shapes: each an outer ring followed by its holes.
     */
    fun outline(): List<List<List<Vec2>>> {
        val pts = thinned()
        if (pts.isEmpty()) return emptyList()
        val r = pts.map { settings.size / 2 * it.pressure }
        val tip = tip(r.max())
        val placed = pts.indices.map { i -> tip.map { Vec2(pts[i].x + it.x * r[i], pts[i].y + it.y * r[i]) } }
        val pieces = if (placed.size == 1) placed else (1 until placed.size).map { hull(placed[it - 1] + placed[it]) }
        return Planar.group(Planar.boolean(pieces, emptyList(), Planar.Companion.Op.UNION, nonZero = true))
    }

    /** The line without samples closer than half the brush radius (ends kept). */
    private fun thinned(): List<Point> {
        val pts = previewPoints
        val step = max(settings.size / 4, 0.5 / viewScale)
        val res = ArrayList<Point>()
        for ((i, p) in pts.withIndex()) {
            val l = res.lastOrNull()
            if (l == null || hypot(p.x - l.x, p.y - l.y) >= step) res.add(p)
            else if (i == pts.lastIndex && res.size > 1) res[res.size - 1] = p
            else if (i == pts.lastIndex) res.add(p)
        }
        return res
    }

    /** The tip as a unit polygon (half-size 1) of positive area, fine enough for radius [r]. */
    private fun tip(r: Double): List<Vec2> = when (settings.tip) {
        BrushTip.ROUND -> {
            val n = ceil(PI / acos(max(-1.0, 1 - 0.2 / (r * viewScale).coerceAtLeast(0.2)))).toInt().coerceIn(8, 64)
            (0 until n).map { Vec2(cos(2 * PI * it / n), sin(2 * PI * it / n)) }
        }
        BrushTip.SQUARE -> listOf(Vec2(-1.0, -1.0), Vec2(1.0, -1.0), Vec2(1.0, 1.0), Vec2(-1.0, 1.0))
        // A calligraphic nib: a narrow slab held at 45°.
        BrushTip.FLAT -> listOf(Vec2(-0.8, 0.6), Vec2(0.6, -0.8), Vec2(0.8, -0.6), Vec2(-0.6, 0.8))
    }

    /**
     * The stamps of a stamped brush along the line, one stamp size apart plus the pattern gap.
     * A stamp brush follows the pressure, a pattern brush keeps the brush size. With [taper] the
     * stamps shrink towards both ends of the finished line.
     */
    fun stamps(taper: Boolean = false): List<Stamp> {
        val pts = previewPoints
        if (pts.isEmpty()) return emptyList()
        val v = pts.map { Vec2(it.x, it.y) }
        val s = arcs(v)
        val total = s.last()
        val ends = min(settings.size * 3, total / 3)
        val res = ArrayList<Stamp>()
        var at = 0.0
        var i = 0
        while (true) {
            while (i < s.size - 2 && s[i + 1] < at) i++
            val k = if (s.size < 2 || s[i + 1] == s[i]) 0.0 else ((at - s[i]) / (s[i + 1] - s[i])).coerceIn(0.0, 1.0)
            val a = pts[i]; val b = pts[min(i + 1, pts.lastIndex)]
            var scale = settings.size * if (settings.style == BrushStyle.PATTERN) 1.0 else a.pressure + (b.pressure - a.pressure) * k
            if (taper && ends > 0) scale *= 0.2 + 0.8 * min(1.0, min(at, total - at) / ends)
            val angle = if (settings.followLine) atan2(b.y - a.y, b.x - a.x) else 0.0
            res.add(Stamp(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k, angle, scale))
            at += max(scale * (1 + settings.patternSpacing), 0.5 / viewScale)
            if (at > total) break
        }
        return res
    }

    /**
     * The brush's stamp shape stretched along the whole line: unit x (−0.5..0.5) runs from the
     * start to the end, unit y goes across it times the brush size. One entry per stamp part:
     * its own colour (null = the brush colour) and its rings, where the bent shape overlaps
     * itself merged (outer rings positive, holes negative).
     */
    fun stretched(): List<Pair<Int?, List<List<Vec2>>>> {
        val v = previewPoints.map { Vec2(it.x, it.y) }
        val s = arcs(v)
        val total = s.lastOrNull() ?: 0.0
        if (total <= 0) return emptyList()
        val step = 2.0 / viewScale / total
        fun at(x: Double, y: Double): Vec2 {
            val d = ((x + 0.5) * total).coerceIn(0.0, total)
            var i = s.binarySearch(d).let { if (it < 0) -it - 2 else it }.coerceIn(0, v.size - 2)
            while (i < v.size - 2 && s[i + 1] == s[i]) i++
            val a = v[i]; val b = v[i + 1]
            val l = (s[i + 1] - s[i]).coerceAtLeast(1e-12)
            val k = ((d - s[i]) / l).coerceIn(0.0, 1.0)
            val nx = -(b.y - a.y) / l; val ny = (b.x - a.x) / l
            return Vec2(a.x + (b.x - a.x) * k + nx * y * settings.size, a.y + (b.y - a.y) * k + ny * y * settings.size)
        }
        return Stamps.template(settings).map { (tone, rings) ->
            tone to Planar.boolean(rings.map { r ->
                r.indices.flatMap { j ->
                    val p = r[j]; val q = r[(j + 1) % r.size]
                    val n = ceil(kotlin.math.abs(q.x - p.x) / step).toInt().coerceIn(1, 200)
                    (0 until n).map { t -> at(p.x + (q.x - p.x) * t / n, p.y + (q.y - p.y) * t / n) }
                }
            }, emptyList(), Planar.Companion.Op.UNION, nonZero = true)
        }
    }

    internal companion object {
        /** Running length along [v] at each point. */
        fun arcs(v: List<Vec2>): DoubleArray {
            val s = DoubleArray(v.size)
            for (i in 1 until v.size) s[i] = s[i - 1] + v[i - 1].dist(v[i])
            return s
        }

        /** Convex hull of [p], positive area (monotone chain). */
        fun hull(p: List<Vec2>): List<Vec2> {
            val pts = p.sortedWith(compareBy({ it.x }, { it.y }))
            if (pts.size < 3) return pts
            fun cross(o: Vec2, a: Vec2, b: Vec2) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
            val h = ArrayList<Vec2>()
            for (pass in 0..1) {
                val start = h.size
                for (q in if (pass == 0) pts else pts.asReversed()) {
                    while (h.size >= start + 2 && cross(h[h.size - 2], h[h.size - 1], q) <= 0) h.removeAt(h.size - 1)
                    h.add(q)
                }
                h.removeAt(h.size - 1)
            }
            return h
        }
    }
}
