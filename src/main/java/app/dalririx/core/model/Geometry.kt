/*
 * Plane geometry of the document: points, affine matrices, boxes and vector paths, all in
 * scene units (y grows downwards).
 */
package app.dalririx.core.model

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

data class Vec2(val x: Double, val y: Double) {
    operator fun plus(o: Vec2) = Vec2(x + o.x, y + o.y)
    operator fun minus(o: Vec2) = Vec2(x - o.x, y - o.y)
    fun dist(o: Vec2): Double = hypot(x - o.x, y - o.y)

    companion object {
        val ZERO = Vec2(0.0, 0.0)
    }
}

/** Maps (x, y) to (a·x + c·y + tx, b·x + d·y + ty). */
data class Affine(val a: Double, val b: Double, val c: Double, val d: Double, val tx: Double, val ty: Double) {
    fun apply(p: Vec2) = Vec2(a * p.x + c * p.y + tx, b * p.x + d * p.y + ty)

    /** `this * o` applies [o] first, then this. */
    operator fun times(o: Affine) = Affine(
        a * o.a + c * o.b, b * o.a + d * o.b,
        a * o.c + c * o.d, b * o.c + d * o.d,
        a * o.tx + c * o.ty + tx, b * o.tx + d * o.ty + ty,
    )

    /** The inverse matrix; a degenerate matrix gives the identity. */
    fun inverse(): Affine {
        val det = a * d - b * c
        if (det == 0.0) return IDENTITY
        val ia = d / det; val ib = -b / det; val ic = -c / det; val id = a / det
        return Affine(ia, ib, ic, id, -(ia * tx + ic * ty), -(ib * tx + id * ty))
    }

    companion object {
        val IDENTITY = Affine(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        fun translate(x: Double, y: Double) = Affine(1.0, 0.0, 0.0, 1.0, x, y)
        fun scale(s: Double) = Affine(s, 0.0, 0.0, s, 0.0, 0.0)
        fun rotate(radians: Double) = Affine(cos(radians), sin(radians), -sin(radians), cos(radians), 0.0, 0.0)
    }
}

data class Rect(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    val width get() = right - left
    val height get() = bottom - top
    fun union(o: Rect) = Rect(min(left, o.left), min(top, o.top), max(right, o.right), max(bottom, o.bottom))
    fun inflate(d: Double) = Rect(left - d, top - d, right + d, bottom + d)
    fun contains(p: Vec2) = p.x in left..right && p.y in top..bottom

    companion object {
        /** Bounding box of [points]; null when there are none. */
        fun of(points: List<Vec2>): Rect? = if (points.isEmpty()) null else Rect(
            points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
    }
}

sealed class PathCmd {
    data class Move(val x: Double, val y: Double) : PathCmd()
    data class Line(val x: Double, val y: Double) : PathCmd()
    data class Quad(val cx: Double, val cy: Double, val x: Double, val y: Double) : PathCmd()
    data class Cubic(val c1x: Double, val c1y: Double, val c2x: Double, val c2y: Double, val x: Double, val y: Double) : PathCmd()
    data object Close : PathCmd()
}

/** A vector path; equality and hash look at [cmds] only. */
data class PathData(val cmds: List<PathCmd>) {
    /** The renderer's converted path, cached per instance; not part of equality. */
    var platform: Any? = null

    /** Box of every point of the path, control points included; null for an empty path. */
    fun bounds(): Rect? = Rect.of(cmds.flatMap {
        when (it) {
            is PathCmd.Move -> listOf(Vec2(it.x, it.y))
            is PathCmd.Line -> listOf(Vec2(it.x, it.y))
            is PathCmd.Quad -> listOf(Vec2(it.cx, it.cy), Vec2(it.x, it.y))
            is PathCmd.Cubic -> listOf(Vec2(it.c1x, it.c1y), Vec2(it.c2x, it.c2y), Vec2(it.x, it.y))
            PathCmd.Close -> emptyList()
        }
    })
}
