/*
 * What a press of the Select tool does: move the selection, bend a line or an edge of a drawing,
 * drag a point of a drawing (snapping it and joining line ends), or draw a marquee; and the node
 * drag itself from press to release.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2

class SelectGesture(private val editor: Editor) {
    enum class Kind { MOVE, BEND, NODE, MARQUEE, NONE }

    /** The grabbed point: (drawing id, where it is in the level). */
    var node: Pair<String, Vec2>? = null
        private set

    /** What the dragged point snaps to now. */
    var snap: SnapTarget? = null
        private set

    /** The grab reach of the press. */
    var grab: Double = 0.0
        private set

    /** Whether releasing now joins the dragged line end to another line's end. */
    val willJoin: Boolean get() = snap?.kind == Snap.Kind.END

    private var from: Vec2? = null
    private var to: Vec2? = null
    private var index: Snap.Index? = null

    /**
     * Decides a press at [p]: on the selection MOVE; on a corner or line end of a drawing (within [nodeGrab])
     * NODE; on a line or fill edge of a drawing (within [grab]) BEND; on anything else it is
     * selected (added with [additive]) and MOVE; on nothing MARQUEE. [snapR] > 0 lets a node snap.
     */
    fun down(p: Vec2, tap: Double, grab: Double, snapR: Double, additive: Boolean, nodeGrab: Double): Kind {
        reset()
        this.grab = grab; from = p; to = p
        val st = editor.state
        if (st.layer.locked) return Kind.NONE
        val els = editor.currentElements()
        val hit = HitTest.top(els, p, st.doc.library, tap)
        val part = hit?.let(Parts::of)
        if (hit != null && (hit.element.id in st.selection || part != null && part in st.parts)) return Kind.MOVE
        for (e in els.asReversed()) if (e is ShapeElement && Parts.isDrawing(e)) {
            val m = e.transform
            val n = (e.strokes.map { it.path } + e.fills.map { it.path }).flatMap { PointEdit.corners(PointEdit.curve(it)) }.map(m::apply)
                .filter { it.dist(p) <= nodeGrab }.minByOrNull { it.dist(p) } ?: continue
            node = e.id to n
            if (snapR > 0) index = Snap.Index(els, st.doc.library)
            return Kind.NODE
        }
        val edge = els.asReversed().any { e ->
            e is ShapeElement && Parts.isDrawing(e) && e.transform.inverse().apply(p).let { q ->
                val k = grab / kotlin.math.sqrt(kotlin.math.abs(e.transform.a * e.transform.d - e.transform.b * e.transform.c)).coerceAtLeast(1e-9)
                e.strokes.any { s -> PointEdit.nearest(PointEdit.curve(s.path), q, k + s.width / 2) != null } ||
                    e.fills.any { f -> Planar.rings(f.path).any { r -> (r + r[0]).zipWithNext().any { (a, b) -> ExactFill.distToSeg(q, a, b) <= k } } }
            }
        }
        if (edge) return Kind.BEND
        if (hit != null) {
            editor.selectAt(p, tap)
            return Kind.MOVE
        }
        if (!additive && editor.selectionBounds()?.contains(p) == true) return Kind.MOVE
        return Kind.MARQUEE
    }

    /** Follows the finger to [p]; a dragged node snaps to a target within [snapR]. Returns the finger point, moved by the snap. */
    fun move(p: Vec2, snapR: Double): Vec2 {
        val f = from ?: return p
        val n = node ?: return p.also { to = it }
        val want = n.second + (p - f)
        val t = index?.nearest(want, snapR, true) { Snap.same(it, n.second) }
        snap = t
        return (if (t != null) p + (t.pos - want) else p).also { to = it }
    }

    /**
     * Ends a node drag: moved more than [threshold] it commits the move (joining line ends when
     * [willJoin]); else a tap, which selects at the press within [tol]. [bendRadius] is the SOFT
     * bend reach, which a node drag does not use.
     */
    fun up(threshold: Double, @Suppress("UNUSED_PARAMETER") bendRadius: Double, tol: Double) {
        val f = from ?: return
        val t = to ?: f
        val n = node
        if (n != null && f.dist(t) > threshold) {
            val join = snap?.takeIf { willJoin }?.pos
            editor.editElements { els ->
                editor.nodeDragged(els, n.first, n.second, t - f).map { e ->
                    if (join != null && e is ShapeElement && e.id == n.first) editor.joinAt(e, e.transform.inverse().apply(join)) else e
                }
            }
        } else editor.selectAt(f, tol)
        reset()
    }

    fun reset() { node = null; snap = null; from = null; to = null; index = null }

    companion object {
        /** Whether a long press of the Select tool may open the menu: it is on, the finger stayed within 3 dp, and no point is held. */
        fun longPressMenu(menu: Boolean, kind: Kind, travelDp: Double): Boolean = menu && travelDp <= 3.0 && kind != Kind.NODE
    }
}
