/*
 * The eyedropper's answer: the colour a render plan shows at one point, composited over the
 * background from bottom to top, each op's alpha times the opacity of the groups around it, and
 * only where the open clips let it through. Text is not picked (its glyphs are not known here).
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import kotlin.math.hypot
import kotlin.math.roundToInt

object ColorPick {
    /** The picked colour, opaque ARGB when the background is opaque. */
    data class Pick(val color: Int)

    /**
     * Colour of [plan] at [p]. Strokes count within half their width or [tol]; [pixel] reads an
     * image's ARGB at pixel (x, y) of a media id, null outside it.
     */
    fun at(plan: List<DrawOp>, p: Vec2, background: Int, tol: Double,
           pixel: (mediaId: String, x: Double, y: Double) -> Int?): Pick {
        var acc = background
        val groups = ArrayList<Double>()          // opacity of each open group
        val clips = ArrayList<Boolean>()          // whether p lies inside each open clip
        fun over(c: Int, alpha: Double) {
            if (clips.any { !it }) return
            val a = (c ushr 24) / 255.0 * alpha * groups.fold(1.0) { m, g -> m * g }
            if (a > 0) acc = blend(acc, c, a.coerceAtMost(1.0))
        }
        for (op in plan) when (op) {
            is DrawOp.GroupPush -> groups += op.opacity
            DrawOp.GroupPop -> if (groups.isNotEmpty()) groups.removeAt(groups.size - 1)
            is DrawOp.ClipPush -> clips += op.paths.any { inside(it, p, false) }
            DrawOp.ClipPop -> if (clips.isNotEmpty()) clips.removeAt(clips.size - 1)
            is DrawOp.FillOp -> if (inside(op.path, p, op.nonZero) && (op.clip == null || inside(op.clip, p, false)))
                over(op.gradient?.let { colorAt(it, p) } ?: op.color, op.opacity)
            is DrawOp.StrokeOp -> if (!op.guide && near(op.path, p, maxOf(op.width / 2, tol)))
                over(op.gradient?.let { colorAt(it, p) } ?: op.color, op.opacity)
            is DrawOp.BitmapOp -> {
                val q = op.transform.inverse().apply(p)
                pixel(op.mediaId, q.x, q.y)?.let { over(it, op.opacity) }
            }
            is DrawOp.ParticleBatch -> for (i in 0 until op.count) {
                val m = op.matrices; val j = i * 6
                val inv = Affine(m[j], m[j + 1], m[j + 2], m[j + 3], m[j + 4], m[j + 5]).inverse()
                val q = inv.apply(p)
                val s = op.sprite
                val hit = if (s == null) hypot(q.x, q.y) <= 1.0 else q.x in 0.0..s.width && q.y in 0.0..s.height
                if (hit) over(op.colors[i], op.alphas[i] * op.opacity)
            }
            is DrawOp.TextOp -> {}
        }
        return Pick(acc)
    }

    /** Straight-alpha source-over of [c] at alpha [a] on [dst]. */
    private fun blend(dst: Int, c: Int, a: Double): Int {
        val da = (dst ushr 24) / 255.0
        val oa = a + da * (1 - a)
        if (oa <= 0) return 0
        fun ch(s: Int) = ((((c shr s) and 0xFF) * a + ((dst shr s) and 0xFF) * da * (1 - a)) / oa).roundToInt()
        return ((oa * 255).roundToInt() shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /** A gradient's colour at a plan point (its matrix maps unit gradient space into the plan). */
    private fun colorAt(g: Gradient, p: Vec2): Int {
        val q = g.matrix.inverse().apply(p)
        return g.colorAt(if (g.kind == GradientKind.LINEAR) (q.x + 1) / 2 else hypot(q.x, q.y))
    }

    /** Whether [p] is inside the filled path, by the even-odd or the non-zero rule. */
    internal fun inside(path: PathData, p: Vec2, nonZero: Boolean): Boolean {
        var winding = 0
        for (r in path.rings()) for (i in r.indices) {
            val a = r[i]; val b = r[(i + 1) % r.size]
            if ((a.y <= p.y) != (b.y <= p.y)) {
                val x = a.x + (p.y - a.y) / (b.y - a.y) * (b.x - a.x)
                if (x > p.x) winding += if (b.y > a.y) 1 else -1
            }
        }
        return if (nonZero) winding != 0 else winding % 2 != 0
    }

    private fun near(path: PathData, p: Vec2, d: Double): Boolean = path.rings().any { r ->
        r.zipWithNext().any { (a, b) ->
            val dx = b.x - a.x; val dy = b.y - a.y
            val len = dx * dx + dy * dy
            val t = if (len == 0.0) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len).coerceIn(0.0, 1.0)
            hypot(a.x + t * dx - p.x, a.y + t * dy - p.y) <= d
        }
    }
}
