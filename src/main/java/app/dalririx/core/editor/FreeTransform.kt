/*
 * The Free Transform tool's handles around the selection box: where each is, which one a finger
 * takes, and the matrix a drag of it gives.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.atan2

object FreeTransform {
    /** MOVE: inside the box; PIVOT: the rotation point; ROTATE: the knob above the box; the rest scale from the opposite side. */
    enum class Handle { MOVE, PIVOT, ROTATE, TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT }

    /** Where the handles of [box] stand; the rotate knob is [rotateOffset] above the top edge. */
    fun points(box: Rect, rotateOffset: Double): Map<Handle, Vec2> {
        val cx = (box.left + box.right) / 2; val cy = (box.top + box.bottom) / 2
        return mapOf(
            Handle.ROTATE to Vec2(cx, box.top - rotateOffset),
            Handle.TOP_LEFT to Vec2(box.left, box.top), Handle.TOP to Vec2(cx, box.top), Handle.TOP_RIGHT to Vec2(box.right, box.top),
            Handle.RIGHT to Vec2(box.right, cy), Handle.BOTTOM_RIGHT to Vec2(box.right, box.bottom), Handle.BOTTOM to Vec2(cx, box.bottom),
            Handle.BOTTOM_LEFT to Vec2(box.left, box.bottom), Handle.LEFT to Vec2(box.left, cy),
        )
    }

    /** The handle at [p] within [tol]: the pivot first, then the nearest knob, then the inside of the box; null outside. */
    fun hit(box: Rect, pivot: Vec2, p: Vec2, tol: Double, rotateOffset: Double): Handle? {
        if (pivot.dist(p) <= tol) return Handle.PIVOT
        points(box, rotateOffset).entries.filter { it.value.dist(p) <= tol }.minByOrNull { it.value.dist(p) }?.let { return it.key }
        return if (box.contains(p)) Handle.MOVE else null
    }

    /**
     * The transform of dragging [h] of [box] from [from] to [to]: a move, a turn about [pivot], or a
     * scale from the side or corner opposite the handle (both axes alike when [keepRatio]).
     */
    fun matrix(box: Rect, h: Handle, from: Vec2, to: Vec2, pivot: Vec2, keepRatio: Boolean): Affine {
        when (h) {
            Handle.MOVE -> return Affine.translate(to.x - from.x, to.y - from.y)
            Handle.PIVOT -> return Affine.IDENTITY
            Handle.ROTATE -> {
                val a = atan2(to.y - pivot.y, to.x - pivot.x) - atan2(from.y - pivot.y, from.x - pivot.x)
                return Affine.translate(pivot.x, pivot.y) * Affine.rotate(a) * Affine.translate(-pivot.x, -pivot.y)
            }
            else -> {}
        }
        val n = h.name
        val xs = n.endsWith("LEFT") || n.endsWith("RIGHT")
        val ys = n.startsWith("TOP") || n.startsWith("BOTTOM")
        val ax = if (n.endsWith("LEFT")) box.right else box.left
        val ay = if (n.startsWith("TOP")) box.bottom else box.top
        fun k(a: Double, f: Double, t: Double) = if (abs(f - a) < 1e-9) 1.0 else (t - a) / (f - a)
        var sx = if (xs) k(ax, from.x, to.x) else 1.0
        var sy = if (ys) k(ay, from.y, to.y) else 1.0
        if (keepRatio) {
            val s = when { !xs -> sy; !ys -> sx; abs(sx - 1) >= abs(sy - 1) -> sx; else -> sy }
            sx = s; sy = s
        }
        val ox = if (xs) ax else (box.left + box.right) / 2
        val oy = if (ys) ay else (box.top + box.bottom) / 2
        return Affine(sx, 0.0, 0.0, sy, ox - sx * ox, oy - sy * oy)
    }
}
