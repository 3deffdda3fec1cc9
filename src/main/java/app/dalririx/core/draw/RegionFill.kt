/*
 * The painted fill bucket: lines drawn at their width into a grid over the stage, a flood from
 * the tapped cell, and the outline of the flooded cells. Coarser than ExactFill but indifferent
 * to how many lines cross; a flood that reaches the edge of the bounds has leaked.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

object RegionFill {
    /**
     * The region around [seed] that the polylines [lines] (each with its width) close off inside
     * [bounds]: rings reaching under the lines to their centres, outer positive and holes
     * negative; null when the seed is on a line or outside, or the region leaks to the bounds.
     */
    fun fill(lines: List<Pair<List<Vec2>, Double>>, bounds: Rect, seed: Vec2): List<List<Vec2>>? {
        val cell = max(bounds.width, bounds.height) / 512
        if (cell <= 0 || !bounds.contains(seed)) return null
        val w = ceil(bounds.width / cell).toInt() + 1; val h = ceil(bounds.height / cell).toInt() + 1
        val wall = BooleanArray(w * h)
        var reach = 0.0
        for ((pts, width) in lines) {
            val r = max(width / 2, cell * 0.75)
            reach = max(reach, width / 2)
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[if (i == 0) 0 else i - 1]
                val x0 = floor((minOf(a.x, b.x) - r - bounds.left) / cell).toInt().coerceIn(0, w - 1)
                val x1 = floor((maxOf(a.x, b.x) + r - bounds.left) / cell).toInt().coerceIn(0, w - 1)
                val y0 = floor((minOf(a.y, b.y) - r - bounds.top) / cell).toInt().coerceIn(0, h - 1)
                val y1 = floor((maxOf(a.y, b.y) + r - bounds.top) / cell).toInt().coerceIn(0, h - 1)
                for (y in y0..y1) for (x in x0..x1) {
                    val c = Vec2(bounds.left + (x + 0.5) * cell, bounds.top + (y + 0.5) * cell)
                    if (ExactFill.distToSeg(c, a, b) <= r) wall[y * w + x] = true
                }
            }
        }
        val sx = ((seed.x - bounds.left) / cell).toInt(); val sy = ((seed.y - bounds.top) / cell).toInt()
        if (wall[sy * w + sx]) return null
        val inside = BooleanArray(w * h)
        val queue = IntArray(w * h)
        var n = 0
        queue[n++] = sy * w + sx; inside[sy * w + sx] = true
        var head = 0
        while (head < n) {
            val c = queue[head++]
            val x = c % w; val y = c / w
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1) return null
            for (d in intArrayOf(c - 1, c + 1, c - w, c + w)) if (!inside[d] && !wall[d]) { inside[d] = true; queue[n++] = d }
        }
        // Reach under the lines up to their centres.
        repeat(ceil(reach / cell).toInt()) {
            val grow = (0 until w * h).filter { c -> wall[c] && !inside[c] && c % w in 1 until w - 1 && c / w in 1 until h - 1 &&
                (inside[c - 1] || inside[c + 1] || inside[c - w] || inside[c + w]) }
            grow.forEach { inside[it] = true }
        }
        // Cell sides between inside and outside, directed with the inside on their left.
        val pts = ArrayList<Vec2>()
        val ids = HashMap<Int, Int>()
        fun id(x: Int, y: Int) = ids.getOrPut(y * (w + 1) + x) { pts.add(Vec2(bounds.left + x * cell, bounds.top + y * cell)); pts.size - 1 }
        val edges = ArrayList<IntArray>()
        fun isIn(x: Int, y: Int) = x in 0 until w && y in 0 until h && inside[y * w + x]
        for (y in 0 until h) for (x in 0 until w) if (inside[y * w + x]) {
            if (!isIn(x, y - 1)) edges.add(intArrayOf(id(x, y), id(x + 1, y)))
            if (!isIn(x + 1, y)) edges.add(intArrayOf(id(x + 1, y), id(x + 1, y + 1)))
            if (!isIn(x, y + 1)) edges.add(intArrayOf(id(x + 1, y + 1), id(x, y + 1)))
            if (!isIn(x - 1, y)) edges.add(intArrayOf(id(x, y + 1), id(x, y)))
        }
        // The staircase is smoothed by cutting each corner once.
        return Planar.chain(pts, edges, cell * 1e-6).map { r ->
            r.indices.flatMap { i -> val a = r[i]; val b = r[(i + 1) % r.size]
                listOf(Vec2(a.x * 0.75 + b.x * 0.25, a.y * 0.75 + b.y * 0.25), Vec2(a.x * 0.25 + b.x * 0.75, a.y * 0.25 + b.y * 0.75)) }
        }
    }
}
