/*
 * The exact fill bucket: the region that the lines' centrelines and the fills' edges enclose
 * around a point, found as a face of their planar arrangement. Gaps between a line's open end
 * and another barrier are bridged up to a tolerance first.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2
import kotlin.math.atan2
import kotlin.math.hypot

object ExactFill {
    /**
     * The region around [seed]: its outer ring (positive area) followed by the holes the
     * islands inside it make (negative area); null when the region is not closed. An open line
     * end is joined to the nearest other barrier when the space between their painted edges is
     * at most [gap].
     */
    fun region(barriers: List<Barrier>, seed: Vec2, gap: Double): List<List<Vec2>>? {
        val segs = ArrayList<Seg>()
        for (b in barriers) when (b) {
            is Barrier.Stroke -> for (i in 1 until b.points.size) if (b.points[i - 1] != b.points[i]) segs.add(Seg(b.points[i - 1], b.points[i]))
            is Barrier.Edge -> segs.addAll(Planar.segsOf(listOf(b.ring)))
        }
        for ((bi, b) in barriers.withIndex()) {
            if (b !is Barrier.Stroke || b.points.size < 2 || b.points.first() == b.points.last()) continue
            for (end in listOf(b.points, b.points.asReversed())) bridge(barriers, bi, end, gap)?.let { segs.add(it) }
        }
        val pl = Planar(segs)
        val pts = pl.points
        // Drop dangling edges: they bound nothing.
        val adj = Array(pts.size) { HashSet<Int>() }
        for (e in pl.edges) { adj[e[0]].add(e[1]); adj[e[1]].add(e[0]) }
        val stack = ArrayDeque(pts.indices.filter { adj[it].size == 1 })
        while (stack.isNotEmpty()) {
            val v = stack.removeLast()
            for (w in adj[v].toList()) { adj[w].remove(v); if (adj[w].size == 1) stack.add(w) }
            adj[v].clear()
        }
        // Trace every face, keeping it on the left: bounded faces come out with positive area,
        // the outside of each connected part with negative area.
        val comp = IntArray(pts.size) { -1 }
        for (v in pts.indices) if (comp[v] < 0 && adj[v].isNotEmpty()) {
            val q = ArrayDeque(listOf(v)); comp[v] = v
            while (q.isNotEmpty()) for (w in adj[q.removeFirst()]) if (comp[w] < 0) { comp[w] = v; q.add(w) }
        }
        val seen = HashSet<Long>()
        fun key(a: Int, b: Int) = a.toLong() * pts.size + b
        val faces = ArrayList<Pair<List<Vec2>, Int>>()
        for (u0 in pts.indices) for (v0 in adj[u0]) {
            if (!seen.add(key(u0, v0))) continue
            val ring = arrayListOf(pts[u0])
            var u = u0; var v = v0
            while (true) {
                val a = pts[u]; val b = pts[v]
                val dx = b.x - a.x; val dy = b.y - a.y
                val w = adj[v].filter { it != u }.maxByOrNull { val c = pts[it]; val ex = c.x - b.x; val ey = c.y - b.y
                    atan2(dx * ey - dy * ex, dx * ex + dy * ey) } ?: u
                u = v; v = w
                if (u == u0 && v == v0 || !seen.add(key(u, v))) break
                ring.add(pts[u])
            }
            faces.add(ring to comp[u0])
        }
        fun winding(r: List<Vec2>) = Winding(Planar.segsOf(listOf(r)))
        val (outer, oc) = faces.filter { Planar.area(it.first) > 0 && winding(it.first).inside(seed, false) }
            .minByOrNull { Planar.area(it.first) } ?: return null
        val w = winding(outer)
        val islands = faces.filter { it.second != oc && Planar.area(it.first) < 0 && w.inside(it.first[0], false) }
            .map { it.first to winding(it.first) }
        return listOf(outer) + islands.filter { (i, _) -> islands.none { (o, wo) -> o !== i && Planar.area(o) < Planar.area(i) && wo.inside(i[0], false) } }
            .map { it.first }
    }

    /**
     * A segment from the open end [end].first of stroke [self] to the nearest point of another
     * barrier (or of a far part of the same line) when the space between them is at most [gap].
     */
    private fun bridge(barriers: List<Barrier>, self: Int, end: List<Vec2>, gap: Double): Seg? {
        val e = end[0]
        val w = (barriers[self] as Barrier.Stroke).width
        var best: Vec2? = null
        var bestGap = gap
        for ((bi, b) in barriers.withIndex()) {
            val pts = if (b is Barrier.Stroke) b.points else (b as Barrier.Edge).ring.let { it + it[0] }
            val bw = if (b is Barrier.Stroke) b.width else 0.0
            var arc = 0.0
            for (i in 1 until pts.size) {
                val a = if (bi == self) end[i - 1] else pts[i - 1]
                val c = if (bi == self) end[i] else pts[i]
                arc += a.dist(c)
                // Parts of the same line near this end do not count.
                if (bi == self && arc <= 2 * (w + gap)) continue
                val q = nearest(e, a, c)
                val g = e.dist(q) - (w + bw) / 2
                if (g <= bestGap && e.dist(q) > 0) { bestGap = g; best = q }
            }
        }
        return best?.let { Seg(e, it) }
    }

    private fun nearest(p: Vec2, a: Vec2, b: Vec2): Vec2 {
        val dx = b.x - a.x; val dy = b.y - a.y
        val l2 = dx * dx + dy * dy
        val t = if (l2 == 0.0) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / l2).coerceIn(0.0, 1.0)
        return Vec2(a.x + dx * t, a.y + dy * t)
    }

    internal fun distToSeg(p: Vec2, a: Vec2, b: Vec2): Double = nearest(p, a, b).let { hypot(it.x - p.x, it.y - p.y) }
}
