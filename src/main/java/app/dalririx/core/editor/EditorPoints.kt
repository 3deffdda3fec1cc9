/*
 * Editing inside a drawing's lines: the Subselect tool's points (the path of the point target),
 * the width tool's profiles, and pins that warp a drawing or a picture.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.i18n.L
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp

abstract class EditorPoints(doc: Document) : EditorDrawing(doc) {
    /** The fill or line (id, is a line) of the point target whose points are shown. */
    private var pointPart: Pair<String, Boolean>? = null

    // ── Subselect ────────────────────────────────────────────────────────────────

    /** Shows the points of the fill or line of a drawing at [p]; nothing there hides them. */
    fun pickPoints(p: Vec2, tol: Double) {
        val hit = HitTest.top(currentElements(), p, state.doc.library, tol)
        pointPart = when (hit) {
            is HitTest.Hit.OnStroke -> hit.stroke.id to true
            is HitTest.Hit.OnFill -> hit.fill.id to false
            else -> null
        }
        update { it.copy(pointTarget = pointPart?.let { hit?.element?.id }) }
    }

    fun clearPoints() = update { it.copy(pointTarget = null) }

    /** The point target and the curve of its shown path (in the target's own space). */
    fun pointCurve(): Pair<ShapeElement, PointEdit.Curve>? {
        val e = currentElements().firstOrNull { it.id == state.pointTarget } as? ShapeElement ?: return null
        return e to PointEdit.curve(targetPath(e) ?: return null)
    }

    /** The grip at [p] within [tol]: (anchor index, grip), an anchor before its handles. */
    fun hitPoint(p: Vec2, tol: Double): Pair<Int, PointEdit.Grip>? {
        val (e, c) = pointCurve() ?: return null
        val m = e.transform
        return c.anchors.flatMapIndexed { i, a ->
            listOfNotNull(Triple(i, PointEdit.Grip.ANCHOR, a.pos), a.c1?.let { Triple(i, PointEdit.Grip.C1, it) }, a.c2?.let { Triple(i, PointEdit.Grip.C2, it) })
        }.filter { m.apply(it.third).dist(p) <= tol }.minWithOrNull(compareBy({ m.apply(it.third).dist(p) }, { it.second.ordinal }))?.let { it.first to it.second }
    }

    /** Adds an anchor on the shown path at [p] (within [tol]); true when one was added. */
    fun addPointAt(p: Vec2, tol: Double): Boolean {
        val (e, _) = pointCurve() ?: return false
        val at = e.transform.inverse().apply(p)
        return editPoints { PointEdit.insert(it, at, tol / scaleOf(e.transform)) }
    }

    fun deletePoint(index: Int) { editPoints { PointEdit.delete(it, index) } }

    /** Moves the grip [grip] of anchor [index] by [delta] (level space). */
    fun dragPoint(index: Int, grip: PointEdit.Grip, delta: Vec2) {
        editElements { pointDragged(it, index, grip, delta) }
    }

    /** Makes anchor [index] a corner, or smooth when it is one. */
    fun togglePointCorner(index: Int) { editPoints { PointEdit.toggleCorner(it, index) } }

    /** [elements] with the grip [grip] of anchor [index] of the shown path moved by [delta]. */
    fun pointDragged(elements: List<Element>, index: Int, grip: PointEdit.Grip, delta: Vec2): List<Element> =
        withPoints(elements) { e, c -> PointEdit.drag(c, index, grip, local(e.transform.inverse(), delta)) }

    private fun editPoints(f: (PointEdit.Curve) -> PointEdit.Curve?): Boolean {
        var changed = false
        editElements { els -> withPoints(els) { _, c -> f(c).also { changed = it != null } } }
        return changed
    }

    /** [els] with the shown path of the point target replaced by [f] of its curve (null: unchanged); an emptied path goes. */
    private fun withPoints(els: List<Element>, f: (ShapeElement, PointEdit.Curve) -> PointEdit.Curve?): List<Element> = els.mapNotNull { e ->
        if (e !is ShapeElement || e.id != state.pointTarget) return@mapNotNull e
        val path = targetPath(e) ?: return@mapNotNull e
        val c = f(e, PointEdit.curve(path)) ?: return@mapNotNull e
        val np = c.toPath().takeIf { it.cmds.isNotEmpty() }
        val (id, line) = pointPart?.takeIf { (i, l) -> if (l) e.strokes.any { it.id == i } else e.fills.any { it.id == i } }
            ?: (e.strokes.firstOrNull()?.let { it.id to true } ?: (e.fills.first().id to false))
        val out = if (line) e.copy(strokes = e.strokes.mapNotNull { if (it.id != id) it else np?.let { p -> it.copy(path = p) } })
                  else e.copy(fills = e.fills.mapNotNull { if (it.id != id) it else np?.let { p -> it.copy(path = p) } })
        out.takeIf { it.fills.isNotEmpty() || it.strokes.isNotEmpty() }
    }

    private fun targetPath(e: ShapeElement): PathData? = pointPart?.let { (id, line) ->
        if (line) e.strokes.firstOrNull { it.id == id }?.path else e.fills.firstOrNull { it.id == id }?.path
    } ?: e.strokes.firstOrNull()?.path ?: e.fills.firstOrNull()?.path

    // ── Width tool ───────────────────────────────────────────────────────────────

    /** The place on a line at [p] (within [tol]) whose width the tool takes; null off lines. */
    fun widthGrab(p: Vec2, tol: Double): Editor.WidthGrab? {
        val hit = HitTest.top(currentElements(), p, state.doc.library, tol) as? HitTest.Hit.OnStroke ?: return null
        val (pos, _) = along(hit.stroke.path, hit.element.transform.inverse().apply(p))
        return Editor.WidthGrab(hit.element.id, hit.stroke.id, pos)
    }

    /** [elements] with the line of [grab] as wide at its place as twice the distance from the line to [to]. */
    fun widthApplied(elements: List<Element>, grab: Editor.WidthGrab, to: Vec2): List<Element> = elements.map { e ->
        if (e !is ShapeElement || e.id != grab.elementId) e else e.copy(strokes = e.strokes.map { s ->
            if (s.id != grab.strokeId || s.width <= 0) s else {
                val (_, d) = along(s.path, e.transform.inverse().apply(to))
                val k = (2 * d / s.width).coerceIn(0.0, 20.0)
                val base = s.profile ?: listOf(Vec2(0.0, 1.0), Vec2(1.0, 1.0))
                s.copy(profile = (base.filter { kotlin.math.abs(it.x - grab.pos) > 0.02 } + Vec2(grab.pos, k)).sortedBy { it.x })
            }
        })
    }

    fun applyWidth(g: Editor.WidthGrab, to: Vec2) { editElements { widthApplied(it, g, to) } }

    /** (place 0..1 along [path] of its point nearest [p], distance to it). */
    private fun along(path: PathData, p: Vec2): Pair<Double, Double> {
        val line = Planar.polylines(path).flatMap { (l, closed) -> if (closed) l + l[0] else l }
        var total = 0.0; var at = 0.0; var best = Double.MAX_VALUE
        for (i in 1 until line.size) {
            val a = line[i - 1]; val b = line[i]; val len = a.dist(b)
            val t = if (len == 0.0) 0.0 else (((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y)) / (len * len)).coerceIn(0.0, 1.0)
            val d = PointEdit.lerp(a, b, t).dist(p)
            if (d < best) { best = d; at = total + len * t }
            total += len
        }
        return (if (total > 0) at / total else 0.0) to (if (line.size < 2) line.firstOrNull()?.dist(p) ?: 0.0 else best)
    }

    // ── Pins and warps ───────────────────────────────────────────────────────────

    /** The pin at [p] within [tol] as (warped element id, pin id). */
    fun pinAt(p: Vec2, tol: Double): Pair<String, String>? = currentElements().asReversed().firstNotNullOfOrNull { e ->
        warpOf(e)?.pins?.filter { e.transform.apply(it.to).dist(p) <= tol }?.minByOrNull { e.transform.apply(it.to).dist(p) }?.let { e.id to it.id }
    }

    /** Pins the drawing or picture at [p] (within [tol]) there; returns (its id, the new pin's id). */
    fun addPin(p: Vec2, tol: Double): Pair<String, String>? {
        val e = HitTest.top(currentElements(), p, state.doc.library, tol)?.element?.takeIf { it is ShapeElement || it is BitmapElement } ?: return null
        val at = e.transform.inverse().apply(p)
        val pin = Warp.Pin(Ids.next("pn"), at, at)
        return if (editWarp(e.id) { Warp((it?.pins ?: emptyList()) + pin) }) e.id to pin.id else null
    }

    /** [elements] with pin [pinId] of [meshId] dragged to [to] (level space). */
    fun pinMoved(elements: List<Element>, meshId: String, pinId: String, to: Vec2): List<Element> = elements.map { e ->
        if (e.id != meshId) e else warpOf(e)?.let { w -> withWarp(e, Warp(w.pins.map { if (it.id == pinId) it.copy(to = e.transform.inverse().apply(to)) else it })) } ?: e
    }

    fun movePin(meshId: String, pinId: String, to: Vec2) { editElements { pinMoved(it, meshId, pinId, to) } }

    fun removePin(meshId: String, pinId: String) { editWarp(meshId) { w -> w?.pins?.filter { it.id != pinId }?.takeIf { it.isNotEmpty() }?.let(::Warp) } }

    /** The elements of this frame that pins bend. */
    fun warpedIds(): List<String> = currentElements().filter { warpOf(it) != null }.map { it.id }

    /** The pin tool's stiffness and bones for [targetId]'s warp; the document keeps none per warp, so they stay the tool's. */
    fun setWarpOptions(targetId: String, stiffness: Double, bones: Boolean, @Suppress("UNUSED_PARAMETER") merge: String? = null) {
        if (targetId in warpedIds()) update { it.copy(pins = it.pins.copy(stiffness = stiffness, bones = bones)) }
    }

    /** Every pin of [targetId] back where it was put: the element unbent. */
    fun resetWarp(targetId: String) { editWarp(targetId) { w -> w?.let { Warp(it.pins.map { p -> p.copy(to = p.at) }) } } }

    fun removeWarp(targetId: String) { editWarp(targetId) { null } }

    /** Bakes the bend of [targetId]'s pins into its drawing's points; a picture keeps its pins. */
    fun applyWarp(targetId: String) {
        val e = currentElements().firstOrNull { it.id == targetId }
        if (e is BitmapElement) { showMessage(L("A picture keeps its pins", "Картинка сохраняет булавки")); return }
        val sh = e as? ShapeElement ?: return
        val w = sh.warp ?: return
        fun bent(x: Double, y: Double): Vec2 {
            var wx = 0.0; var wy = 0.0; var ws = 0.0
            for (pin in w.pins) {
                val k = 1 / ((x - pin.at.x) * (x - pin.at.x) + (y - pin.at.y) * (y - pin.at.y) + 1e-6)
                wx += (pin.to.x - pin.at.x) * k; wy += (pin.to.y - pin.at.y) * k; ws += k
            }
            return if (ws == 0.0) Vec2(x, y) else Vec2(x + wx / ws, y + wy / ws)
        }
        fun bent(p: PathData) = PathData(p.cmds.map { c -> when (c) {
            is PathCmd.Move -> bent(c.x, c.y).let { PathCmd.Move(it.x, it.y) }
            is PathCmd.Line -> bent(c.x, c.y).let { PathCmd.Line(it.x, it.y) }
            is PathCmd.Quad -> { val a = bent(c.cx, c.cy); val b = bent(c.x, c.y); PathCmd.Quad(a.x, a.y, b.x, b.y) }
            is PathCmd.Cubic -> { val a = bent(c.c1x, c.c1y); val b = bent(c.c2x, c.c2y); val d = bent(c.x, c.y); PathCmd.Cubic(a.x, a.y, b.x, b.y, d.x, d.y) }
            PathCmd.Close -> c
        } })
        editElements { els -> els.map { if (it.id != targetId) it else sh.copy(warp = null, fills = sh.fills.map { f -> f.copy(path = bent(f.path)) }, strokes = sh.strokes.map { s -> s.copy(path = bent(s.path)) }) } }
    }

    private fun editWarp(id: String, f: (Warp?) -> Warp?): Boolean = editElements { els -> els.map { if (it.id == id) withWarp(it, f(warpOf(it))) else it } }

    internal fun warpOf(e: Element): Warp? = (e as? ShapeElement)?.warp ?: (e as? BitmapElement)?.warp

    private fun withWarp(e: Element, w: Warp?): Element = when (e) {
        is ShapeElement -> e.copy(warp = w)
        is BitmapElement -> e.copy(warp = w)
        else -> e
    }
}
