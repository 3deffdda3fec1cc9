/*
 * What lies under a point of the stage: the topmost element and the part of it that was hit,
 * the box an element covers in its layer, and the barriers a drawing puts in the fill bucket's way.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.sqrt

object HitTest {
    /** A hit and the element it is on. */
    sealed class Hit {
        abstract val element: Element

        data class OnFill(override val element: ShapeElement, val fill: Fill) : Hit()
        data class OnStroke(override val element: ShapeElement, val stroke: StrokePath) : Hit()
        data class OnText(override val element: TextElement) : Hit()
        data class OnBitmap(override val element: BitmapElement) : Hit()
        /** Anything drawn inside the symbol of the instance was hit. */
        data class OnInstance(override val element: InstanceElement) : Hit()
    }

    /**
     * The topmost hit at [p] among [elements] (the last drawn on top), lines and fills counting
     * within [tol]; null on empty stage. Particle emitters and lights are not hit here.
     */
    fun top(elements: List<Element>, p: Vec2, library: Library, tol: Double): Hit? = top(elements, p, library, tol, 0)

    private fun top(elements: List<Element>, p: Vec2, library: Library, tol: Double, depth: Int): Hit? {
        for (e in elements.asReversed()) {
            val m = e.transform
            val q = m.inverse().apply(p)
            val t = tol / sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(1e-9)
            val hit = when (e) {
                is ShapeElement -> e.strokes.lastOrNull { s ->
                    Planar.polylines(s.path).any { (l, closed) -> near(if (closed) l + l[0] else l, q, s.width / 2 + t) }
                }?.let { Hit.OnStroke(e, it) } ?: e.fills.lastOrNull { f ->
                    val rings = Planar.rings(f.path)
                    Winding(Planar.segsOf(rings)).inside(q, f.nonZero) || rings.any { near(it + it[0], q, t) }
                }?.let { Hit.OnFill(e, it) }
                is TextElement -> TextMetrics.size(e).takeIf { (w, h) -> Rect(0.0, 0.0, w, h).inflate(t).contains(q) }?.let { Hit.OnText(e) }
                is BitmapElement -> library.media.firstOrNull { it.id == e.mediaId }
                    ?.takeIf { Rect(0.0, 0.0, it.width.toDouble(), it.height.toDouble()).inflate(t).contains(q) }?.let { Hit.OnBitmap(e) }
                is InstanceElement -> library.symbol(e.symbolId)?.takeIf { depth < 16 }
                    ?.let { top(shown(it, e.firstFrame), q, library, t, depth + 1) }?.let { Hit.OnInstance(e) }
                else -> null
            }
            if (hit != null) return hit
        }
        return null
    }

    private fun near(line: List<Vec2>, p: Vec2, r: Double): Boolean =
        (1 until line.size).any { ExactFill.distToSeg(p, line[it - 1], line[it]) <= r } || line.size == 1 && line[0].dist(p) <= r

    /** What a symbol shows at [frame]: the elements of its visible drawing layers. */
    private fun shown(s: Symbol, frame: Int): List<Element> = s.layers
        .filter { it.visible && it.type == LayerType.NORMAL }
        .flatMap { l -> l.keyframes.firstOrNull { frame >= it.start && frame < it.end }?.elements ?: emptyList() }

    /** The box [e] covers in its layer's space; null when it draws nothing measurable. */
    fun sceneBounds(e: Element, library: Library): Rect? = sceneBounds(e, library, 0)

    private fun sceneBounds(e: Element, library: Library, depth: Int): Rect? {
        val local: Rect? = when (e) {
            is ShapeElement -> (e.fills.mapNotNull { it.path.bounds() } + e.strokes.mapNotNull { s -> s.path.bounds()?.inflate(s.width / 2) })
                .reduceOrNull(Rect::union)
            is TextElement -> TextMetrics.size(e).let { (w, h) -> Rect(0.0, 0.0, w, h) }
            is BitmapElement -> library.media.firstOrNull { it.id == e.mediaId }?.let { Rect(0.0, 0.0, it.width.toDouble(), it.height.toDouble()) }
            is InstanceElement -> library.symbol(e.symbolId)?.takeIf { depth < 16 }
                ?.let { s -> shown(s, e.firstFrame).mapNotNull { sceneBounds(it, library, depth + 1) }.reduceOrNull(Rect::union) }
            else -> null
        }
        return local?.let { mapped(it, e.transform) }
    }

    private fun mapped(r: Rect, m: Affine): Rect? =
        Rect.of(listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)).map(m::apply))

    /**
     * The fill bucket's barriers in [elements]: every line of a drawing at its scaled width,
     * and the edge of every fill, in the layer's space.
     */
    fun barriers(elements: List<Element>): List<Barrier> = elements.filterIsInstance<ShapeElement>().flatMap { e ->
        val m = e.transform
        val k = sqrt(abs(m.a * m.d - m.b * m.c))
        e.strokes.flatMap { s -> Planar.polylines(s.path).map { (l, closed) -> Barrier.Stroke((if (closed) l + l[0] else l).map(m::apply), s.width * k) } } +
            e.fills.flatMap { f -> Planar.rings(f.path).map { r -> Barrier.Edge(r.map(m::apply)) } }
    }
}
