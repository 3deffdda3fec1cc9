/*
 * Snapping of the stage gestures: the points of a frame that a dragged point may land on (line
 * ends, path anchors, the corners and centres of boxes), and the nearest of them within reach.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.model.Element
import app.dalririx.core.model.Library
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2

/** A point a gesture snapped to, and what it is. */
data class SnapTarget(val kind: Snap.Kind, val pos: Vec2)

object Snap {
    /** END: an open end of a line (a new line there joins it); POINT: an anchor or a box corner; CENTER: a box centre. */
    enum class Kind { END, POINT, CENTER }

    /** The snap targets of [elements] (in the layer's space), made once per gesture. */
    class Index(elements: List<Element>, library: Library = Library()) {
        val targets: List<SnapTarget> = elements.flatMap { e ->
            if (e is ShapeElement) {
                val m = e.transform
                e.strokes.flatMap { s -> PointEdit.curve(s.path).subs.flatMap { sub ->
                    sub.anchors.mapIndexed { i, a ->
                        SnapTarget(if (!sub.closed && (i == 0 || i == sub.anchors.lastIndex)) Kind.END else Kind.POINT, m.apply(a.pos))
                    }
                } } + e.fills.flatMap { f -> PointEdit.curve(f.path).anchors.map { SnapTarget(Kind.POINT, m.apply(it.pos)) } }
            } else HitTest.sceneBounds(e, library)?.let { r ->
                listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)).map { SnapTarget(Kind.POINT, it) } +
                    SnapTarget(Kind.CENTER, Vec2((r.left + r.right) / 2, (r.top + r.bottom) / 2))
            } ?: emptyList()
        }

        /**
         * The target nearest [p] within [r], line ends first among equally near ones; [ends]
         * false leaves line ends out, [skip] drops targets.
         */
        fun nearest(p: Vec2, r: Double, ends: Boolean = true, skip: (SnapTarget) -> Boolean = { false }): SnapTarget? =
            targets.filter { (ends || it.kind != Kind.END) && it.pos.dist(p) <= r && !skip(it) }
                .minWithOrNull(compareBy({ it.pos.dist(p) }, { it.kind.ordinal }))
    }

    /** Whether [t] is the point [p] itself (a dragged point must not snap to where it started). */
    fun same(t: SnapTarget, p: Vec2): Boolean = t.pos.dist(p) < 1e-6
}
