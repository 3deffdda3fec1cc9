/*
 * Easing curves as chains of cubic Bézier segments from (0, 0) to (1, 1): x is the time share
 * of a tween, y the share of the change done by then.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset

object Easing {
    /** One cubic segment: start, two control points, end. */
    data class Seg(
        val p0x: Double, val p0y: Double,
        val c1x: Double, val c1y: Double,
        val c2x: Double, val c2y: Double,
        val p3x: Double, val p3y: Double,
    ) {
        fun x(s: Double) = cubic(p0x, c1x, c2x, p3x, s)
        fun y(s: Double) = cubic(p0y, c1y, c2y, p3y, s)
    }

    private fun cubic(a: Double, b: Double, c: Double, d: Double, s: Double): Double {
        val u = 1 - s
        return u * u * u * a + 3 * u * u * s * b + 3 * u * s * s * c + s * s * s * d
    }

    fun asCurve(e: Ease): List<Seg> = segments(e.bezier) ?: asCurve(e.preset)

    fun asCurve(p: EasePreset): List<Seg> = segments(p.bezier)!!

    /** Six numbers per segment (control 1, control 2, end); starts are implied. */
    fun flatten(segs: List<Seg>): List<Double> = segs.flatMap { listOf(it.c1x, it.c1y, it.c2x, it.c2y, it.p3x, it.p3y) }

    /** The segments of a flattened curve, the first starting at (0, 0); null unless 6 numbers per segment. */
    fun segments(values: List<Double>): List<Seg>? {
        if (values.isEmpty() || values.size % 6 != 0 || values.any { !it.isFinite() }) return null
        var x = 0.0; var y = 0.0
        return values.chunked(6).map { v -> Seg(x, y, v[0], v[1], v[2], v[3], v[4], v[5]).also { x = v[4]; y = v[5] } }
    }

    /** The eased value at time [t] (0..1) of a flattened curve; an unreadable curve is linear. */
    fun custom(values: List<Double>, t: Double): Double {
        val segs = segments(values) ?: return t
        val x = t.coerceIn(0.0, 1.0)
        val seg = segs.firstOrNull { x <= maxOf(it.p0x, it.p3x) } ?: return segs.last().p3y
        // x(s) rises from p0x to p3x on a well-formed segment: bisect for the s that gives x.
        var lo = 0.0; var hi = 1.0
        val rising = seg.p3x >= seg.p0x
        repeat(50) {
            val mid = (lo + hi) / 2
            if ((seg.x(mid) < x) == rising) lo = mid else hi = mid
        }
        return seg.y((lo + hi) / 2)
    }

    fun ease(e: Ease, t: Double): Double = custom(e.bezier, t)
}
