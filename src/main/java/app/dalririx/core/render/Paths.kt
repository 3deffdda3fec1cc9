/*
 * Path helpers shared by the plan and the eyedropper: a path moved by a matrix, and a path cut
 * into polylines.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2

/** The path with every point (control points too) mapped by [m]. */
internal fun PathData.mapped(m: Affine): PathData = PathData(cmds.map { c ->
    when (c) {
        is PathCmd.Move -> m.apply(Vec2(c.x, c.y)).let { PathCmd.Move(it.x, it.y) }
        is PathCmd.Line -> m.apply(Vec2(c.x, c.y)).let { PathCmd.Line(it.x, it.y) }
        is PathCmd.Quad -> { val a = m.apply(Vec2(c.cx, c.cy)); val b = m.apply(Vec2(c.x, c.y)); PathCmd.Quad(a.x, a.y, b.x, b.y) }
        is PathCmd.Cubic -> {
            val a = m.apply(Vec2(c.c1x, c.c1y)); val b = m.apply(Vec2(c.c2x, c.c2y)); val e = m.apply(Vec2(c.x, c.y))
            PathCmd.Cubic(a.x, a.y, b.x, b.y, e.x, e.y)
        }
        PathCmd.Close -> c
    }
})

/** Polylines of the path, curves cut into 16 pieces; a closed subpath ends at its start point. */
internal fun PathData.rings(): List<List<Vec2>> {
    val out = ArrayList<List<Vec2>>()
    var cur = ArrayList<Vec2>()
    var start = Vec2.ZERO
    fun last() = cur.lastOrNull() ?: start
    for (c in cmds) when (c) {
        is PathCmd.Move -> { if (cur.size > 1) out += cur; start = Vec2(c.x, c.y); cur = arrayListOf(start) }
        is PathCmd.Line -> cur += Vec2(c.x, c.y)
        is PathCmd.Quad -> { val a = last(); for (k in 1..16) { val t = k / 16.0; val u = 1 - t
            cur += Vec2(u * u * a.x + 2 * u * t * c.cx + t * t * c.x, u * u * a.y + 2 * u * t * c.cy + t * t * c.y) } }
        is PathCmd.Cubic -> { val a = last(); for (k in 1..16) { val t = k / 16.0; val u = 1 - t
            cur += Vec2(u * u * u * a.x + 3 * u * u * t * c.c1x + 3 * u * t * t * c.c2x + t * t * t * c.x,
                u * u * u * a.y + 3 * u * u * t * c.c1y + 3 * u * t * t * c.c2y + t * t * t * c.y) } }
        PathCmd.Close -> { if (cur.size > 1) { cur += start; out += cur }; cur = arrayListOf(start) }
    }
    if (cur.size > 1) out += cur
    return out
}
