/*
 * The eraser's cut: a round stroke taken out of filled shapes and out of lines.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2

object PolyClip {
    /**
     * [shapes] (rings read even-odd) less the area a round stroke of [width] along [stroke]
     * covers: the rings that remain, outer positive and holes negative.
     */
    fun subtractStroke(shapes: List<List<Vec2>>, stroke: List<Vec2>, width: Double): List<List<Vec2>> {
        if (stroke.isEmpty()) return shapes
        return Planar.boolean(shapes, cut(stroke, width), Planar.Companion.Op.DIFFERENCE)
    }

    /** The pieces of the polyline [line] outside a round stroke of [width] along [stroke]. */
    fun cutLine(line: List<Vec2>, stroke: List<Vec2>, width: Double): List<List<Vec2>> {
        if (stroke.isEmpty() || line.size < 2) return listOf(line)
        val edges = Planar.segsOf(cut(stroke, width))
        val w = Winding(edges)
        val pieces = ArrayList<List<Vec2>>()
        var cur = ArrayList<Vec2>()
        for (i in 1 until line.size) {
            val a = line[i - 1]; val b = line[i]
            val ts = (listOf(0.0, 1.0) + edges.mapNotNull { crossAt(a, b, it) }).sorted()
            for (k in 1 until ts.size) {
                val p = lerp(a, b, ts[k - 1]); val q = lerp(a, b, ts[k])
                if (w.inside(lerp(a, b, (ts[k - 1] + ts[k]) / 2), false)) {
                    if (cur.size > 1) pieces.add(cur)
                    cur = ArrayList()
                } else {
                    if (cur.isEmpty()) cur.add(p)
                    if (q != cur.last()) cur.add(q)
                }
            }
        }
        if (cur.size > 1) pieces.add(cur)
        return pieces
    }

    private fun cut(stroke: List<Vec2>, width: Double): List<List<Vec2>> =
        StrokeBuilder(BrushSettings(size = width, stabilizer = 0)).apply { for (p in stroke) add(p.x, p.y, 1.0) }.outline().flatten()

    private fun lerp(a: Vec2, b: Vec2, t: Double) = Vec2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)

    /** Where along a→b (0..1) it crosses [s], if it does. */
    private fun crossAt(a: Vec2, b: Vec2, s: Seg): Double? {
        val rx = b.x - a.x; val ry = b.y - a.y; val sx = s.b.x - s.a.x; val sy = s.b.y - s.a.y
        val den = rx * sy - ry * sx
        if (den == 0.0) return null
        val qx = s.a.x - a.x; val qy = s.a.y - a.y
        val t = (qx * sy - qy * sx) / den; val u = (qx * ry - qy * rx) / den
        return t.takeIf { it > 0 && it < 1 && u >= 0 && u <= 1 }
    }
}
