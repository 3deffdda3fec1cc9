/*
 * Path points as the Subselect tool edits them: a path read as anchors with their handles, the
 * grips a finger takes, and the edits that move, add, remove and re-corner anchors.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Vec2

object PointEdit {
    /** What a finger holds: an anchor, its handle towards the previous anchor (C1) or towards the next (C2). */
    enum class Grip { ANCHOR, C1, C2 }

    /** An anchor; [c1] is the handle of the curve coming in, [c2] of the curve going out (null: straight). */
    data class Anchor(val pos: Vec2, val c1: Vec2? = null, val c2: Vec2? = null)

    /** One subpath: its anchors, closed or open. */
    data class Sub(val anchors: List<Anchor>, val closed: Boolean)

    /** A path as subpaths of anchors; [anchors] numbers them all in order. */
    data class Curve(val subs: List<Sub>) {
        val anchors: List<Anchor> get() = subs.flatMap { it.anchors }

        fun toPath(): PathData = PathData(subs.filter { it.anchors.isNotEmpty() }.flatMap { s ->
            val a = s.anchors
            val out = arrayListOf<PathCmd>(PathCmd.Move(a[0].pos.x, a[0].pos.y))
            fun seg(p: Anchor, q: Anchor) {
                out += if (p.c2 == null && q.c1 == null) PathCmd.Line(q.pos.x, q.pos.y)
                else (p.c2 ?: p.pos).let { c -> (q.c1 ?: q.pos).let { d -> PathCmd.Cubic(c.x, c.y, d.x, d.y, q.pos.x, q.pos.y) } }
            }
            for (i in 1 until a.size) seg(a[i - 1], a[i])
            if (s.closed) { if (a.size > 1 && (a.last().c2 != null || a[0].c1 != null)) seg(a.last(), a[0]); out += PathCmd.Close }
            out
        })

        /** This curve with anchor [index] (over all subpaths) replaced by [f] of it. */
        fun mapAnchor(index: Int, f: (Anchor) -> Anchor): Curve {
            var i = index
            return Curve(subs.map { s -> if (i in s.anchors.indices) s.copy(anchors = s.anchors.mapIndexed { k, a -> if (k == i) f(a) else a }).also { i = -1 } else s.also { i -= s.anchors.size } })
        }

        /** (subpath, index in it) of anchor [index]. */
        fun locate(index: Int): Pair<Int, Int>? {
            var i = index
            subs.forEachIndexed { k, s -> if (i < s.anchors.size) return if (i >= 0) k to i else null; i -= s.anchors.size }
            return null
        }
    }

    /** [path] as anchors: quadratic curves become cubic ones, a closing anchor on the start is folded into it. */
    fun curve(path: PathData): Curve {
        val subs = ArrayList<Sub>()
        var cur = ArrayList<Anchor>()
        fun end(closed: Boolean) {
            if (closed && cur.size > 1 && cur.last().pos.dist(cur[0].pos) < 1e-9) { val l = cur.removeAt(cur.lastIndex); cur[0] = cur[0].copy(c1 = l.c1) }
            if (cur.isNotEmpty()) subs += Sub(cur, closed)
            cur = ArrayList()
        }
        for (c in path.cmds) when (c) {
            is PathCmd.Move -> { end(false); cur += Anchor(Vec2(c.x, c.y)) }
            is PathCmd.Line -> cur += Anchor(Vec2(c.x, c.y))
            is PathCmd.Quad -> {
                val p = cur.lastOrNull()?.pos ?: Vec2.ZERO
                val q = Vec2(c.cx, c.cy); val e = Vec2(c.x, c.y)
                if (cur.isNotEmpty()) cur[cur.lastIndex] = cur.last().copy(c2 = lerp(p, q, 2.0 / 3).takeIf { it != p })
                cur += Anchor(e, c1 = lerp(e, q, 2.0 / 3).takeIf { it != e })
            }
            is PathCmd.Cubic -> {
                // A handle on its own anchor is no handle (the side stays straight).
                if (cur.isNotEmpty()) cur[cur.lastIndex] = cur.last().let { it.copy(c2 = Vec2(c.c1x, c.c1y).takeIf { h -> h != it.pos }) }
                cur += Anchor(Vec2(c.x, c.y), c1 = Vec2(c.c2x, c.c2y).takeIf { it != Vec2(c.x, c.y) })
            }
            PathCmd.Close -> end(true)
        }
        end(false)
        return Curve(subs)
    }

    /** [c] with the grip [grip] of anchor [index] moved by [d]; an anchor takes its handles along. */
    fun drag(c: Curve, index: Int, grip: Grip, d: Vec2): Curve = c.mapAnchor(index) { a ->
        when (grip) {
            Grip.ANCHOR -> Anchor(a.pos + d, a.c1?.plus(d), a.c2?.plus(d))
            Grip.C1 -> a.copy(c1 = (a.c1 ?: a.pos) + d)
            Grip.C2 -> a.copy(c2 = (a.c2 ?: a.pos) + d)
        }
    }

    /** [c] without anchor [index]; a subpath left with one anchor goes too. */
    fun delete(c: Curve, index: Int): Curve {
        val (k, i) = c.locate(index) ?: return c
        return Curve(c.subs.mapIndexedNotNull { j, s ->
            if (j != k) s else s.copy(anchors = s.anchors.filterIndexed { n, _ -> n != i }).takeIf { it.anchors.size > 1 }
        })
    }

    /** [c] with anchor [index] a corner (handles dropped), or smooth (handles along its neighbours) when it was a corner. */
    fun toggleCorner(c: Curve, index: Int): Curve {
        val (k, i) = c.locate(index) ?: return c
        val a = c.subs[k].anchors
        val prev = a.getOrNull(i - 1) ?: a.last().takeIf { c.subs[k].closed } ?: a[i]
        val next = a.getOrNull(i + 1) ?: a[0].takeIf { c.subs[k].closed } ?: a[i]
        return c.mapAnchor(index) { p ->
            if (p.c1 != null || p.c2 != null) Anchor(p.pos)
            else {
                val t = (next.pos - prev.pos).let { v -> v.dist(Vec2.ZERO).takeIf { it > 0 }?.let { l -> Vec2(v.x / l, v.y / l) } } ?: return@mapAnchor p
                val l1 = p.pos.dist(prev.pos) / 3; val l2 = p.pos.dist(next.pos) / 3
                p.copy(c1 = Vec2(p.pos.x - t.x * l1, p.pos.y - t.y * l1), c2 = Vec2(p.pos.x + t.x * l2, p.pos.y + t.y * l2))
            }
        }
    }

    /**
     * [c] with an anchor added on its segment nearest [p] when that is within [tol] (the curve
     * split there, its shape kept); null when no segment is near.
     */
    fun insert(c: Curve, p: Vec2, tol: Double): Curve? {
        val (k, i, t) = nearest(c, p, tol)?.first ?: return null
        return split(c, k, i, t)
    }

    /** The segment of [c] nearest [p] within [tol] as (subpath, first anchor, place 0..1 on it), and its distance. */
    fun nearest(c: Curve, p: Vec2, tol: Double): Pair<Triple<Int, Int, Double>, Double>? {
        var best: Triple<Int, Int, Double>? = null
        var bestD = tol
        c.subs.forEachIndexed { k, s ->
            val a = s.anchors
            for (i in a.indices) {
                val j = if (i + 1 < a.size) i + 1 else if (s.closed && a.size > 1) 0 else break
                for (n in 1 until 32) {
                    val d = point(a[i], a[j], n / 32.0).dist(p)
                    if (d < bestD) { bestD = d; best = Triple(k, i, n / 32.0) }
                }
            }
        }
        return best?.let { it to bestD }
    }

    /** [c] with subpath [k]'s segment from anchor [i] split at [t] by a new anchor (index [i] + 1 there). */
    fun split(c: Curve, k: Int, i: Int, t: Double): Curve {
        val a = c.subs[k].anchors
        val j = (i + 1) % a.size
        val p0 = a[i].pos; val p1 = a[i].c2 ?: p0; val p3 = a[j].pos; val p2 = a[j].c1 ?: p3
        val straight = a[i].c2 == null && a[j].c1 == null
        val q0 = lerp(p0, p1, t); val q1 = lerp(p1, p2, t); val q2 = lerp(p2, p3, t)
        val r0 = lerp(q0, q1, t); val r1 = lerp(q1, q2, t); val m = lerp(r0, r1, t)
        val list = a.toMutableList()
        if (straight) list.add(i + 1, Anchor(m))
        else {
            list[i] = a[i].copy(c2 = q0); list[j] = a[j].copy(c1 = q2)
            list.add(i + 1, Anchor(m, r0, r1))
        }
        return Curve(c.subs.mapIndexed { n, s -> if (n == k) s.copy(anchors = list) else s })
    }

    /** The point at [t] of the segment from [a] to [b]. */
    fun point(a: Anchor, b: Anchor, t: Double): Vec2 {
        val p1 = a.c2 ?: a.pos; val p2 = b.c1 ?: b.pos
        val u = 1 - t
        return Vec2(u * u * u * a.pos.x + 3 * u * u * t * p1.x + 3 * u * t * t * p2.x + t * t * t * b.pos.x,
            u * u * u * a.pos.y + 3 * u * u * t * p1.y + 3 * u * t * t * p2.y + t * t * t * b.pos.y)
    }

    /** The anchors of [c] the Select tool drags as points: open ends, and corners turning by more than 30°. */
    fun corners(c: Curve): List<Vec2> = c.subs.flatMap { s ->
        val a = s.anchors
        a.indices.filter { i ->
            val prev = a.getOrNull(i - 1) ?: a.last().takeIf { s.closed }
            val next = a.getOrNull(i + 1) ?: a[0].takeIf { s.closed }
            if (prev == null || next == null) return@filter true
            val u = a[i].pos - (a[i].c1 ?: prev.pos); val v = (a[i].c2 ?: next.pos) - a[i].pos
            val l = u.dist(Vec2.ZERO) * v.dist(Vec2.ZERO)
            l > 0 && (u.x * v.x + u.y * v.y) / l < 0.866
        }.map { a[it].pos }
    }

    /** The subpath [s] reversed (handles swapped). */
    fun reversed(s: Sub): Sub = Sub(s.anchors.asReversed().map { Anchor(it.pos, it.c2, it.c1) }, s.closed)

    internal fun lerp(a: Vec2, b: Vec2, t: Double) = Vec2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
}
