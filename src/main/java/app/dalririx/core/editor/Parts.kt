/*
 * Parts of a drawing: the single fills and lines of the layer's merged drawing, which the
 * selection takes one by one, and the path mapping that moves them.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Element
import app.dalririx.core.model.Library
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2

/** A fill ([stroke] false) or line of the drawing [elementId], by the fill's or line's [id]. */
data class PartRef(val elementId: String, val id: String, val stroke: Boolean)

/** A part under a point, and the drawing it belongs to. */
data class PartHit(val ref: PartRef, val element: ShapeElement)

object Parts {
    /**
     * Id prefix of drawings: shapes drawn with object drawing off, which merge with each other
     * and are selected part by part. Other shapes are objects, selected whole.
     */
    const val DRAWING = "dr"

    /** Id prefix of the construction lines a brush draws with guides on ([Editor.removeGuideLines] deletes them). */
    const val GUIDE = "gl"

    fun isDrawing(e: Element): Boolean = e is ShapeElement && e.id.startsWith(DRAWING)

    /** The part of a drawing on top at [p] (within [tol]); null when the top hit is no drawing. */
    fun hit(elements: List<Element>, p: Vec2, tol: Double): PartHit? =
        HitTest.top(elements, p, Library(), tol)?.let { h -> of(h)?.let { PartHit(it, h.element as ShapeElement) } }

    /** The part [h] hit, when it hit a drawing. */
    fun of(h: HitTest.Hit): PartRef? = when {
        !isDrawing(h.element) -> null
        h is HitTest.Hit.OnFill -> PartRef(h.element.id, h.fill.id, false)
        h is HitTest.Hit.OnStroke -> PartRef(h.element.id, h.stroke.id, true)
        else -> null
    }

    /** Every part of [e]. */
    fun all(e: ShapeElement): List<PartRef> = e.fills.map { PartRef(e.id, it.id, false) } + e.strokes.map { PartRef(e.id, it.id, true) }

    /** The box of the part [r] of [e] in the layer's space. */
    fun bounds(e: ShapeElement, r: PartRef): Rect? {
        val b = if (r.stroke) e.strokes.firstOrNull { it.id == r.id }?.let { s -> s.path.bounds()?.inflate(s.width / 2) }
                else e.fills.firstOrNull { it.id == r.id }?.path?.bounds()
        return b?.let { mapped(it, e.transform) }
    }

    /** [e] with the paths of its parts [ids] mapped by [m] (given in the layer's space). */
    fun transform(e: ShapeElement, ids: Set<String>, m: Affine): ShapeElement {
        val local = e.transform.inverse() * m * e.transform
        return e.copy(
            fills = e.fills.map { if (it.id in ids) it.copy(path = it.path.mapped(local)) else it },
            strokes = e.strokes.map { if (it.id in ids) it.copy(path = it.path.mapped(local)) else it },
        )
    }

    /** [e] without its parts [ids]; null when nothing is left. */
    fun without(e: ShapeElement, ids: Set<String>): ShapeElement? =
        e.copy(fills = e.fills.filter { it.id !in ids }, strokes = e.strokes.filter { it.id !in ids })
            .takeIf { it.fills.isNotEmpty() || it.strokes.isNotEmpty() }

    internal fun mapped(r: Rect, m: Affine): Rect? =
        Rect.of(listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)).map(m::apply))
}

/** This path with every point mapped by [m]. */
internal fun PathData.mapped(m: Affine): PathData = PathData(cmds.map { c ->
    fun p(x: Double, y: Double) = m.apply(Vec2(x, y))
    when (c) {
        is PathCmd.Move -> p(c.x, c.y).let { PathCmd.Move(it.x, it.y) }
        is PathCmd.Line -> p(c.x, c.y).let { PathCmd.Line(it.x, it.y) }
        is PathCmd.Quad -> { val a = p(c.cx, c.cy); val b = p(c.x, c.y); PathCmd.Quad(a.x, a.y, b.x, b.y) }
        is PathCmd.Cubic -> { val a = p(c.c1x, c.c1y); val b = p(c.c2x, c.c2y); val e = p(c.x, c.y); PathCmd.Cubic(a.x, a.y, b.x, b.y, e.x, e.y) }
        PathCmd.Close -> c
    }
})
