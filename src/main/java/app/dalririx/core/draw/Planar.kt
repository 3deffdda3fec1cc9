/*
 * Plane geometry of polygons. A Planar is the arrangement of a set of segments: every segment
 * split where it crosses or touches another, the pieces merged into one graph of vertices and
 * undirected edges. Its companion holds the signed area, boolean operations on ring sets built
 * on that arrangement, and the conversions between rings and PathData. A ring is a list of
 * points, closed implicitly; a shape is a list of rings. Results of the operations give outer
 * rings a positive area and holes a negative one, so even-odd and non-zero filling agree on them.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/** A segment from [a] to [b]. */
internal data class Seg(val a: Vec2, val b: Vec2)

class Planar internal constructor(segs: List<Seg>) {
    /** Length tolerance: points closer than this are one vertex. */
    internal val eps: Double
    internal val points = ArrayList<Vec2>()
    /** Undirected edges as vertex index pairs, each once. */
    internal val edges = ArrayList<IntArray>()
    /** For each edge, the segments it is a piece of: index + 1, negative when running the other way. */
    internal val sources = ArrayList<IntArray>()

    init {
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (s in segs) { lo = min(lo, min(min(s.a.x, s.a.y), min(s.b.x, s.b.y))); hi = max(hi, max(max(s.a.x, s.a.y), max(s.b.x, s.b.y))) }
        eps = 1e-9 * (if (segs.isEmpty()) 1.0 else hi - lo + 1.0)
        val cuts = Array(segs.size) { ArrayList<Pair<Double, Vec2>>() }
        // Candidate pairs come from a grid over the segments' boxes; a pair is tested in the one
        // cell holding the low corner of where their boxes overlap.
        val x0 = segs.minOfOrNull { min(it.a.x, it.b.x) } ?: 0.0; val y0 = segs.minOfOrNull { min(it.a.y, it.b.y) } ?: 0.0
        val g = ceil(sqrt(segs.size / 2.0)).toInt().coerceIn(1, 512)
        val cw = ((segs.maxOfOrNull { max(it.a.x, it.b.x) } ?: 0.0) - x0) / g + eps
        val ch = ((segs.maxOfOrNull { max(it.a.y, it.b.y) } ?: 0.0) - y0) / g + eps
        fun cx(x: Double) = ((x - x0) / cw).toInt().coerceIn(0, g - 1)
        fun cy(y: Double) = ((y - y0) / ch).toInt().coerceIn(0, g - 1)
        val grid = HashMap<Int, ArrayList<Int>>()
        segs.forEachIndexed { i, s ->
            for (y in cy(min(s.a.y, s.b.y) - eps)..cy(max(s.a.y, s.b.y) + eps))
                for (x in cx(min(s.a.x, s.b.x) - eps)..cx(max(s.a.x, s.b.x) + eps)) grid.getOrPut(y * g + x) { ArrayList() }.add(i)
        }
        for ((cell, list) in grid) for (m in list.indices) for (k in m + 1 until list.size) {
            val s = segs[list[m]]; val t = segs[list[k]]
            val lx = max(min(s.a.x, s.b.x), min(t.a.x, t.b.x)); val ly = max(min(s.a.y, s.b.y), min(t.a.y, t.b.y))
            if (lx > min(max(s.a.x, s.b.x), max(t.a.x, t.b.x)) + eps || ly > min(max(s.a.y, s.b.y), max(t.a.y, t.b.y)) + eps) continue
            if (cy(ly - eps) * g + cx(lx - eps) == cell) cross(s, t, cuts[list[m]], cuts[list[k]])
        }
        val ids = HashMap<Pair<Long, Long>, Int>()
        val q = eps * 100
        fun id(p: Vec2) = ids.getOrPut((p.x / q).roundToLong() to (p.y / q).roundToLong()) { points.add(p); points.size - 1 }
        val seen = HashMap<Long, Int>()
        segs.forEachIndexed { i, s ->
            val chain = listOf(s.a) + cuts[i].sortedBy { it.first }.map { it.second } + s.b
            var prev = id(chain[0])
            for (k in 1 until chain.size) {
                val v = id(chain[k])
                if (v != prev) {
                    val e = seen.getOrPut(min(v, prev).toLong() * Int.MAX_VALUE + max(v, prev)) {
                        edges.add(intArrayOf(prev, v)); sources.add(IntArray(0)); edges.size - 1 }
                    sources[e] = sources[e] + if (edges[e][0] == prev) i + 1 else -(i + 1)
                }
                prev = v
            }
        }
    }

    /** Records where [s] and [t] cross or touch as cut points on each (parameter, point). */
    private fun cross(s: Seg, t: Seg, cs: MutableList<Pair<Double, Vec2>>, ct: MutableList<Pair<Double, Vec2>>) {
        onSeg(s, t.a, cs); onSeg(s, t.b, cs); onSeg(t, s.a, ct); onSeg(t, s.b, ct)
        val rx = s.b.x - s.a.x; val ry = s.b.y - s.a.y; val sx = t.b.x - t.a.x; val sy = t.b.y - t.a.y
        val den = rx * sy - ry * sx
        val lr = hypot(rx, ry); val ls = hypot(sx, sy)
        if (abs(den) <= 1e-12 * lr * ls) return
        val qx = t.a.x - s.a.x; val qy = t.a.y - s.a.y
        val u = (qx * sy - qy * sx) / den; val v = (qx * ry - qy * rx) / den
        if (u * lr > eps && (1 - u) * lr > eps && v * ls > eps && (1 - v) * ls > eps) {
            val p = Vec2(s.a.x + rx * u, s.a.y + ry * u)
            cs.add(u to p); ct.add(v to p)
        }
    }

    /** Cuts [s] at [p] when [p] lies on its inside (a T-junction or an overlap). */
    private fun onSeg(s: Seg, p: Vec2, cs: MutableList<Pair<Double, Vec2>>) {
        val rx = s.b.x - s.a.x; val ry = s.b.y - s.a.y
        val l2 = rx * rx + ry * ry
        if (l2 == 0.0) return
        val u = ((p.x - s.a.x) * rx + (p.y - s.a.y) * ry) / l2
        val l = sqrt(l2)
        if (u * l <= eps * 10 || (1 - u) * l <= eps * 10) return
        if (hypot(s.a.x + rx * u - p.x, s.a.y + ry * u - p.y) < eps * 10) cs.add(u to p)
    }

    companion object {
        enum class Op { UNION, INTERSECT, DIFFERENCE, XOR }

        /**
         * Chains directed edges (vertex pairs) into closed rings, turning as far left as possible
         * where several edges leave one vertex, so that rings touching at a point stay apart.
         */
        internal fun chain(points: List<Vec2>, directed: List<IntArray>, eps: Double): List<List<Vec2>> {
            val out = HashMap<Int, MutableList<Int>>()
            directed.forEachIndexed { i, e -> out.getOrPut(e[0]) { ArrayList() }.add(i) }
            val used = BooleanArray(directed.size)
            val rings = ArrayList<List<Vec2>>()
            for (first in directed.indices) {
                if (used[first]) continue
                val ring = ArrayList<Vec2>()
                var cur = first
                while (true) {
                    used[cur] = true
                    val (a, b) = directed[cur].let { it[0] to it[1] }
                    ring.add(points[a])
                    if (b == directed[first][0]) break
                    val dx = points[b].x - points[a].x; val dy = points[b].y - points[a].y
                    cur = out[b]?.filter { !used[it] }?.maxByOrNull {
                        val n = points[directed[it][1]]
                        val ex = n.x - points[b].x; val ey = n.y - points[b].y
                        atan2(dx * ey - dy * ex, dx * ex + dy * ey)
                    } ?: break
                }
                val r = simplify(ring, eps)
                if (r.size >= 3) rings.add(r)
            }
            return rings
        }

        /** Drops points that lie on the line through their neighbours. */
        private fun simplify(r: List<Vec2>, eps: Double): List<Vec2> {
            val res = ArrayList(r)
            var i = 0
            while (res.size >= 3 && i < res.size) {
                val a = res[(i + res.size - 1) % res.size]; val b = res[i]; val c = res[(i + 1) % res.size]
                val l = a.dist(c)
                if (abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) <= eps * 10 * max(l, 1.0) &&
                    (b.x - a.x) * (c.x - b.x) + (b.y - a.y) * (c.y - b.y) >= 0) { res.removeAt(i); if (i > 0) i-- } else i++
            }
            return res
        }

        /** Signed area: positive when the ring turns from +x towards +y. */
        fun area(ring: List<Vec2>): Double {
            var s = 0.0
            for (i in ring.indices) { val a = ring[i]; val b = ring[(i + 1) % ring.size]; s += a.x * b.y - b.x * a.y }
            return s / 2
        }

        /**
         * [op] of the regions of [a] and [b], each read by the even-odd rule, or by the non-zero
         * rule when [nonZero] is set (rings of one orientation then add up, as in a brush stroke).
         */
        fun boolean(a: List<List<Vec2>>, b: List<List<Vec2>>, op: Op, nonZero: Boolean = false): List<List<Vec2>> {
            val sa = segsOf(a); val sb = segsOf(b)
            val pl = Planar(sa + sb)
            // Each edge is judged by a ray across it: along +x for a steep edge, along +y (in a
            // mirrored copy, which swaps the sides) for a flat one.
            val wa = Winding(sa, 0); val wb = Winding(sb, sa.size)
            val ma by lazy { Winding(sa.map { mirror(it) }, 0) }; val mb by lazy { Winding(sb.map { mirror(it) }, sa.size) }
            fun inside(na: Int, nb: Int): Boolean {
                val ia = if (nonZero) na != 0 else na % 2 != 0; val ib = if (nonZero) nb != 0 else nb % 2 != 0
                return when (op) { Op.UNION -> ia || ib; Op.INTERSECT -> ia && ib; Op.DIFFERENCE -> ia && !ib; Op.XOR -> ia != ib }
            }
            val kept = ArrayList<IntArray>()
            for ((k, e) in pl.edges.withIndex()) {
                val p = pl.points[e[0]]; val q = pl.points[e[1]]
                val src = pl.sources[k]
                val steep = abs(q.y - p.y) >= abs(q.x - p.x)
                val a = if (steep) wa.sides(p, q, src) else ma.sides(Vec2(p.y, p.x), Vec2(q.y, q.x), src).reversedArray()
                val b = if (steep) wb.sides(p, q, src) else mb.sides(Vec2(p.y, p.x), Vec2(q.y, q.x), src).reversedArray()
                val left = inside(a[0], b[0])
                if (left != inside(a[1], b[1])) kept.add(if (left) e else intArrayOf(e[1], e[0]))
            }
            return chain(pl.points, kept, pl.eps)
        }

        /** Groups rings into shapes: each outer ring (positive area) followed by the holes inside it. */
        fun group(rings: List<List<Vec2>>): List<List<List<Vec2>>> {
            val outers = rings.filter { area(it) > 0 }.sortedBy { area(it) }
            val groups = outers.associateWith { mutableListOf(it) }
            for (h in rings.filter { area(it) <= 0 }) {
                // A point just beside the hole's first edge, on the filled side.
                val p = h[0]; val q = h[1]
                val t = Vec2((p.x + q.x) / 2 - (q.y - p.y) * 1e-6, (p.y + q.y) / 2 + (q.x - p.x) * 1e-6)
                outers.firstOrNull { Winding(segsOf(listOf(it))).inside(t, false) }?.let { groups.getValue(it).add(h) }
            }
            return groups.values.toList()
        }

        /** Rings as a path: one closed subpath each. */
        fun toPath(rings: List<List<Vec2>>): PathData = PathData(rings.filter { it.size >= 3 }.flatMap { r ->
            r.mapIndexed { i, p -> if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y) } + PathCmd.Close
        })

        /** The subpaths of [path] as rings (every subpath closed), curves flattened to about [tol]. */
        fun rings(path: PathData, tol: Double = 0.25): List<List<Vec2>> =
            polylines(path, tol).map { it.first }.filter { it.size >= 3 }

        /** The subpaths of [path] as polylines, each with whether it is closed. */
        internal fun polylines(path: PathData, tol: Double = 0.25): List<Pair<List<Vec2>, Boolean>> {
            val res = ArrayList<Pair<List<Vec2>, Boolean>>()
            var cur = ArrayList<Vec2>()
            fun end(closed: Boolean) {
                if (closed && cur.size > 1 && cur.first() == cur.last()) cur.removeAt(cur.size - 1)
                if (cur.size > 1) res.add(cur to closed)
                cur = ArrayList()
            }
            fun curve(n0: Int, f: (Double) -> Vec2) {
                for (i in 1..n0) cur.add(f(i.toDouble() / n0))
            }
            fun steps(vararg p: Vec2): Int {
                var l = 0.0
                for (i in 1 until p.size) l += p[i - 1].dist(p[i])
                return ceil(sqrt(l / tol) / 2).toInt().coerceIn(1, 64)
            }
            for (c in path.cmds) {
                val last = cur.lastOrNull() ?: Vec2.ZERO
                when (c) {
                    is PathCmd.Move -> { end(false); cur.add(Vec2(c.x, c.y)) }
                    is PathCmd.Line -> cur.add(Vec2(c.x, c.y))
                    is PathCmd.Quad -> curve(steps(last, Vec2(c.cx, c.cy), Vec2(c.x, c.y))) { t ->
                        val u = 1 - t
                        Vec2(u * u * last.x + 2 * u * t * c.cx + t * t * c.x, u * u * last.y + 2 * u * t * c.cy + t * t * c.y)
                    }
                    is PathCmd.Cubic -> curve(steps(last, Vec2(c.c1x, c.c1y), Vec2(c.c2x, c.c2y), Vec2(c.x, c.y))) { t ->
                        val u = 1 - t
                        Vec2(u * u * u * last.x + 3 * u * u * t * c.c1x + 3 * u * t * t * c.c2x + t * t * t * c.x,
                            u * u * u * last.y + 3 * u * u * t * c.c1y + 3 * u * t * t * c.c2y + t * t * t * c.y)
                    }
                    PathCmd.Close -> { val s = cur.firstOrNull(); end(true); if (s != null) cur.add(s) }
                }
            }
            end(false)
            return res
        }

        private fun mirror(s: Seg) = Seg(Vec2(s.a.y, s.a.x), Vec2(s.b.y, s.b.x))

        /** Every edge of [rings], closing edge included; zero-length ones left out. */
        internal fun segsOf(rings: List<List<Vec2>>): List<Seg> = rings.flatMap { r ->
            r.indices.mapNotNull { i -> Seg(r[i], r[(i + 1) % r.size]).takeIf { it.a != it.b } }
        }
    }
}

/**
 * Winding numbers of points against a set of directed edges, with the edges banded by y. The
 * edges are numbered from [base] on, as in the arrangement built from them.
 */
internal class Winding(segs: List<Seg>, private val base: Int = 0) {
    private val count = segs.size
    private val y0 = segs.minOfOrNull { min(it.a.y, it.b.y) } ?: 0.0
    private val h = ((segs.maxOfOrNull { max(it.a.y, it.b.y) } ?: 0.0) - y0).coerceAtLeast(1e-9)
    private val n = sqrt(segs.size.toDouble()).toInt().coerceIn(1, 1024)
    /** Per band, the edges as runs of five numbers: ax, ay, bx, by and the edge's number. */
    private val bands: Array<DoubleArray>

    init {
        val lists = Array(n) { ArrayList<Int>() }
        segs.forEachIndexed { i, s -> for (k in band(min(s.a.y, s.b.y))..band(max(s.a.y, s.b.y))) lists[k].add(i) }
        bands = Array(n) { k -> DoubleArray(lists[k].size * 5).also { d ->
            lists[k].forEachIndexed { j, i -> val s = segs[i]
                d[5 * j] = s.a.x; d[5 * j + 1] = s.a.y; d[5 * j + 2] = s.b.x; d[5 * j + 3] = s.b.y; d[5 * j + 4] = (base + i).toDouble() } } }
    }

    private fun band(y: Double) = ((y - y0) / h * n).toInt().coerceIn(0, n - 1)

    /**
     * The number of times the edges wind around [p] (+1 for each edge going down past it on
     * the right), leaving out the edges numbered in [skip].
     */
    fun wind(p: Vec2, skip: IntArray = IntArray(0)): Int {
        if (p.y < y0 || p.y > y0 + h) return 0
        var w = 0
        val d = bands[band(p.y)]
        var i = 0
        while (i < d.size) {
            val ax = d[i]; val ay = d[i + 1]; val bx = d[i + 2]; val by = d[i + 3]; val id = d[i + 4].toInt() + 1
            i += 5
            if ((ay <= p.y) == (by <= p.y) || skip.any { it == id || it == -id }) continue
            if (ax + (p.y - ay) / (by - ay) * (bx - ax) > p.x) w += if (by > ay) 1 else -1
        }
        return w
    }

    fun inside(p: Vec2, nonZero: Boolean): Boolean = wind(p).let { if (nonZero) it != 0 else it % 2 != 0 }

    /**
     * Winding numbers just left and right of the arrangement's edge p→q (not level), made of pieces of the
     * edges [src] (numbers + 1, negative when reversed): the ray from its midpoint leaves those
     * out, and their own step across the edge is added instead.
     */
    fun sides(p: Vec2, q: Vec2, src: IntArray): IntArray {
        val w = wind(Vec2((p.x + q.x) / 2, (p.y + q.y) / 2), src)
        val c = src.sumOf { if (kotlin.math.abs(it) - 1 - base in 0 until count) (if (it > 0) 1 else -1) else 0 }
        // w holds for the side towards +x; the left side is where (-dy, dx) points.
        return if (q.y < p.y) intArrayOf(w, w - c) else intArrayOf(w + c, w)
    }
}
