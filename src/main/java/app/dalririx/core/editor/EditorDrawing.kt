/*
 * The drawing tools of the editor: previews of a gesture (pure, nothing committed), the heavy
 * edits as pure plans made off the main thread and applied on it (brush and pencil strokes,
 * shapes, lines, the fill bucket, the eraser, merging objects into the drawing), and the quick
 * edits of a tap or drag: the objects eraser, the ink bottle, bending a line.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.PolyClip
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.draw.Stamps
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.Ids
import app.dalririx.core.model.PaintMode
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A drawing edit worked out off the main thread from the document [base]: [doc] is the document
 * after it, null when there is nothing to draw. [where] names the level, layer and frame it drew on.
 */
open class DrawPlan internal constructor(val base: Document, val doc: Document?, internal val where: String)

class FillPlan internal constructor(base: Document, doc: Document?, where: String) : DrawPlan(base, doc, where)

class ErasePlan internal constructor(base: Document, doc: Document?, where: String) : DrawPlan(base, doc, where)

abstract class EditorDrawing(doc: Document) : EditorTimeline(doc) {

    // ── Previews ─────────────────────────────────────────────────────────────────

    /** The document with the current frame of the current layer showing [elements]. */
    fun previewDoc(elements: List<Element>): Document? = state.withElements { elements }

    fun previewMove(dx: Double, dy: Double): Document? = previewTransform(Affine.translate(dx, dy))

    /** The document with the selection transformed by [m], as [transformSelection] would leave it. */
    fun previewTransform(m: Affine): Document? =
        if (!hasSelection) null else withSelection(state, { it.withTransform(m * it.transform) }) { e, ids -> Parts.transform(e, ids, m) }

    /** [elements] with every anchor of [elementId] at [start] (level space) moved by [delta], handles along. */
    fun nodeDragged(elements: List<Element>, elementId: String, start: Vec2, delta: Vec2): List<Element> = elements.map { e ->
        if (e !is ShapeElement || e.id != elementId) e else {
            val inv = e.transform.inverse()
            val s = inv.apply(start); val d = local(inv, delta)
            val tol = 1e-6 * (1 + abs(s.x) + abs(s.y))
            mapPaths(e) { c ->
                if (c.anchors.none { it.pos.dist(s) <= tol }) null
                else PointEdit.Curve(c.subs.map { sub -> sub.copy(anchors = sub.anchors.map { a ->
                    if (a.pos.dist(s) <= tol) PointEdit.Anchor(a.pos + d, a.c1?.plus(d), a.c2?.plus(d)) else a }) })
            }
        }
    }

    /**
     * [elements] with the line or edge grabbed at [from] (within [grab]) bent by [delta]: with
     * [BendMode.EDGE] that segment alone (and the same edge of the other parts of its drawing),
     * a smooth curve or a corner by [BendLook]; with [BendMode.SOFT] every point within [radius].
     */
    fun bentElements(elements: List<Element>, from: Vec2, delta: Vec2, radius: Double, grab: Double): List<Element> {
        val sel = state.select
        if (sel.bendMode == BendMode.SOFT) return elements.map { e ->
            if (e !is ShapeElement) e else {
                val inv = e.transform.inverse()
                val f = inv.apply(from); val d = local(inv, delta); val r = radius / scaleOf(e.transform)
                fun w(p: Vec2) = (1 - (p.dist(f) / r).let { it * it }).coerceAtLeast(0.0).let { it * it }
                fun mv(p: Vec2) = w(p).let { k -> Vec2(p.x + d.x * k, p.y + d.y * k) }
                mapPaths(e) { c ->
                    if (c.anchors.none { it.pos.dist(f) < r }) null
                    else PointEdit.Curve(c.subs.map { s -> s.copy(anchors = s.anchors.map { a ->
                        if (sel.keepCorners && a.c1 == null && a.c2 == null && w(a.pos) > 0) a else PointEdit.Anchor(mv(a.pos), a.c1?.let(::mv), a.c2?.let(::mv)) }) })
                }
            }
        }
        // The nearest segment of any drawing, by its two ends.
        var best: Triple<String, Pair<Vec2, Vec2>, Double>? = null
        var bestD = Double.MAX_VALUE
        for (e in elements) if (e is ShapeElement) {
            val inv = e.transform.inverse(); val k = scaleOf(e.transform)
            for (path in paths(e)) {
                val c = PointEdit.curve(path)
                val (at, d) = PointEdit.nearest(c, inv.apply(from), grab / k) ?: continue
                if (d * k < bestD) {
                    val a = c.subs[at.first].anchors
                    bestD = d * k; best = Triple(e.id, a[at.second].pos to a[(at.second + 1) % a.size].pos, at.third)
                }
            }
        }
        val (id, ends, t0) = best ?: return elements
        return elements.map { e ->
            if (e !is ShapeElement || e.id != id) e else {
                val d = local(e.transform.inverse(), delta)
                mapPaths(e) { c -> bendSegment(c, ends, t0, d, sel.bendLook) }
            }
        }
    }

    // ── Heavy drawing operations: pure plans, applied on the main thread ─────────

    /**
     * The stroke [b] drawn on the current layer: a brush's area as fills in the fill paint (stamps
     * and stretched shapes as their parts), a pencil's line in the line colour, closed lines
     * filled when the pencil fills. Line ends at [joins] join the lines they snapped to.
     */
    fun planStroke(b: StrokeBuilder, st: EditorState, joins: List<Vec2>): DrawPlan {
        val s = b.settings
        val pts = b.previewPoints.map { Vec2(it.x, it.y) }
        if (pts.isEmpty() || !takes(st)) return DrawPlan(st.doc, null, where(st))
        if (s.kind == BrushKind.LINE) {
            val closed = pts.size > 2 && pts.first().dist(pts.last()) <= maxOf(s.size, 2.0)
            val fill = if (s.fillClosed && closed && st.fillPaint != FillPaint.NONE) paint(st, Planar.toPath(listOf(pts))) else null
            val line = if (!st.strokeNone && (fill == null || s.fillKeepLine))
                StrokePath(Ids.next("st"), polyline(simplified(pts, 0.5)), faded(st.strokeColor, s.opacity), s.size, cap = st.lineCap, join = st.lineJoin) else null
            return plan(st) { drawn(it, listOfNotNull(fill), listOfNotNull(line), st.objectDrawing, joins = joins) }
        }
        if (s.guide) return plan(st) { it + ShapeElement(Ids.next(Parts.GUIDE), strokes = listOf(StrokePath(Ids.next("st"), polyline(pts), st.fillColor, 1.0))) }
        val color = st.fillColor
        var fills = when (s.style) {
            BrushStyle.STROKE -> listOf(Fill(Ids.next("fl"), color, Planar.toPath(b.outline().flatten()), s.opacity))
            BrushStyle.STAMP, BrushStyle.PATTERN -> Stamps.toFills(s, b.stamps(), color).map { it.copy(opacity = s.opacity) }
            BrushStyle.STRETCH -> b.stretched().map { (tone, rings) -> Fill(Ids.next("fl"), tone ?: color, Planar.toPath(rings), s.opacity) }
        }
        return plan(st) { els ->
            if (s.paintMode != PaintMode.NORMAL) {
                val under = (els.firstOrNull(Parts::isDrawing) as? ShapeElement)?.fills?.flatMap { Planar.rings(it.path) } ?: emptyList()
                val op = if (s.paintMode == PaintMode.BEHIND) Planar.Companion.Op.DIFFERENCE else Planar.Companion.Op.INTERSECT
                fills = fills.mapNotNull { f -> Planar.boolean(Planar.rings(f.path), under, op).takeIf { it.isNotEmpty() }?.let { f.copy(path = Planar.toPath(it)) } }
            }
            drawn(els, fills, emptyList(), st.objectDrawing, behind = s.paintMode == PaintMode.BEHIND)
        }
    }

    /** A rectangle or ellipse over the box from [a] to [b] (see [Editor.shapeBox]), filled and outlined as [ShapeSettings] say. */
    fun planShape(a: Vec2, b: Vec2, ellipse: Boolean, st: EditorState, keepRatio: Boolean, fromCenter: Boolean): DrawPlan {
        val (p, q) = (this as Editor).shapeBox(a, b, keepRatio || st.shape.equal, fromCenter || st.shape.fromCenter, st.snap)
        if (q.x - p.x < 1e-9 || q.y - p.y < 1e-9 || !takes(st)) return DrawPlan(st.doc, null, where(st))
        val path = if (ellipse) ellipse(p, q) else PathData(listOf(PathCmd.Move(p.x, p.y), PathCmd.Line(q.x, p.y), PathCmd.Line(q.x, q.y), PathCmd.Line(p.x, q.y), PathCmd.Close))
        val fill = if (st.shape.filled && st.fillPaint != FillPaint.NONE) paint(st, path) else null
        val line = if (st.shape.stroked && !st.strokeNone) StrokePath(Ids.next("st"), path, st.strokeColor, st.shape.strokeWidth, cap = st.lineCap, join = st.lineJoin) else null
        if (fill == null && line == null) return DrawPlan(st.doc, null, where(st))
        return plan(st) { drawn(it, listOfNotNull(fill), listOfNotNull(line), st.objectDrawing) }
    }

    /**
     * A straight line from [a] to [b] (turned by [Editor.lineEnd] unless [fromEnd]: the end rides a
     * snapped point), joining the lines whose ends are in [joins].
     */
    fun planLine(a: Vec2, b: Vec2, st: EditorState, keepRatio: Boolean, fromEnd: Boolean, joins: List<Vec2>): DrawPlan {
        val end = if (fromEnd) b else (this as Editor).lineEnd(a, b, keepRatio)
        if (a.dist(end) < 1e-9 || st.strokeNone || !takes(st)) return DrawPlan(st.doc, null, where(st))
        val line = StrokePath(Ids.next("st"), polyline(listOf(a, end)), st.strokeColor, st.line.width, cap = st.lineCap, join = st.lineJoin)
        return plan(st) { drawn(it, emptyList(), listOf(line), st.objectDrawing, joins = joins) }
    }

    /** The selected shape objects merged into the layer's drawing. */
    fun planMergeIntoDrawing(st: EditorState): DrawPlan {
        val objs = elementsOf(st.layer, st.frame).filter { it.id in st.selection && it is ShapeElement && !Parts.isDrawing(it) }.map { it as ShapeElement }
        if (objs.isEmpty() || !takes(st)) return DrawPlan(st.doc, null, where(st))
        return plan(st) { els ->
            drawn(els.filter { e -> objs.none { it.id == e.id } }, objs.flatMap { o -> o.fills.map { it.copy(path = it.path.mapped(o.transform)) } },
                objs.flatMap { o -> o.strokes.map { it.copy(path = it.path.mapped(o.transform)) } }, false)
        }
    }

    /** Applies a plan; false when the document, level, layer or frame changed since it was made. */
    fun applyDraw(p: DrawPlan): Boolean {
        val st = state
        if (st.doc !== p.base || where(st) != p.where) return false
        p.doc?.let { d -> editState { it.copy(doc = d) } }
        return true
    }

    /**
     * The fill bucket at [at]: a tap on a fill repaints it; elsewhere the region the lines and
     * fill edges of the layer (of every visible layer with [EditorState.fillAllLayers]) close
     * around [at], gaps up to [EditorState.fillGap] bridged, gets a new fill. Nothing outside.
     */
    fun planFill(at: Vec2, st: EditorState): FillPlan {
        val none = FillPlan(st.doc, null, where(st))
        if (!takes(st) || st.fillPaint == FillPaint.NONE) return none
        val els = elementsOf(st.layer, st.frame)
        when (val hit = HitTest.top(els, at, st.doc.library, 0.0)) {
            is HitTest.Hit.OnFill -> return FillPlan(st.doc, st.withElements { l -> l.map { e ->
                if (e.id != hit.element.id) e else hit.element.copy(fills = hit.element.fills.map { if (it.id == hit.fill.id) paint(st, it.path).copy(id = it.id) else it })
            } }, where(st))
            null -> {}
            else -> return none
        }
        val walls = if (st.fillAllLayers) st.scene.layers.filter { it.visible && drawable(it) }.flatMap { elementsOf(it, st.frame) } else els
        val region = ExactFill.region(HitTest.barriers(walls), at, st.fillGap.gap) ?: return none
        return FillPlan(st.doc, st.withElements { drawn(it, listOf(paint(st, Planar.toPath(region))), emptyList(), st.objectDrawing) }, where(st))
    }

    fun applyFill(p: FillPlan): Boolean = applyDraw(p)

    /** The eraser dragged along [path]: fills and lines (by [EraserMode]) cut where its round tip went. */
    fun planErase(path: List<Vec2>, st: EditorState): ErasePlan {
        val mode = st.eraser.mode
        if (path.isEmpty() || mode == EraserMode.OBJECTS || !takes(st)) return ErasePlan(st.doc, null, where(st))
        val doc = st.withElements { els -> els.mapNotNull { e ->
            if (e !is ShapeElement) return@mapNotNull e
            val inv = e.transform.inverse(); val k = scaleOf(e.transform)
            val cut = path.map(inv::apply); val w = st.eraser.size / k
            val reach = Rect.of(cut)!!.inflate(w)
            val fills = if (mode == EraserMode.LINES) e.fills else e.fills.mapNotNull { f ->
                if (!overlaps(f.path.bounds(), reach)) f
                else PolyClip.subtractStroke(Planar.rings(f.path), cut, w).takeIf { it.isNotEmpty() }?.let { f.copy(path = Planar.toPath(it)) }
            }
            val strokes = if (mode == EraserMode.FILLS) e.strokes else e.strokes.flatMap { s ->
                if (!overlaps(s.path.bounds()?.inflate(s.width), reach)) listOf(s) else cutLine(s, cut, (w + s.width) / 2)
            }
            if (fills == e.fills && strokes == e.strokes) e else e.copy(fills = fills, strokes = strokes).takeIf { fills.isNotEmpty() || strokes.isNotEmpty() }
        } }
        return ErasePlan(st.doc, doc, where(st))
    }

    fun applyErase(p: ErasePlan): Boolean = applyDraw(p)

    // ── Quick edits ──────────────────────────────────────────────────────────────

    /** The objects eraser at [p]: removes the element under it, or the fill or line of a drawing. */
    fun eraseAt(p: Vec2) {
        val hit = HitTest.top(currentElements(), p, state.doc.library, state.eraser.size / 2) ?: return
        val part = Parts.of(hit)
        editElements { els -> els.mapNotNull { e -> if (e.id != hit.element.id) e else part?.let { Parts.without(e as ShapeElement, setOf(it.id)) } } }
    }

    /**
     * The ink bottle at [p]: a line hit takes the line colour and the ink width; a fill gets an
     * outline in them, or (with [InkSettings.replace]) its outline is replaced. True on a hit.
     */
    fun inkAt(p: Vec2, tol: Double): Boolean {
        val st = state
        val ink = st.ink
        fun inked(s: StrokePath) = s.copy(color = st.strokeColor, width = ink.width, cap = ink.cap, join = ink.join)
        val hit = HitTest.top(currentElements(), p, st.doc.library, tol)
        val e = hit?.element as? ShapeElement ?: return false
        val next = when (hit) {
            is HitTest.Hit.OnStroke -> e.copy(strokes = e.strokes.map { if (it.id == hit.stroke.id) inked(it) else it })
            is HitTest.Hit.OnFill -> {
                val own = e.strokes.filter { it.path == hit.fill.path }
                if (own.isEmpty() || !ink.replace) e.copy(strokes = e.strokes + inked(StrokePath(Ids.next("st"), hit.fill.path, 0, 0.0)))
                else e.copy(strokes = e.strokes.filter { it !in own } + inked(own.first()))
            }
            else -> return false
        }
        editElements { els -> els.map { if (it.id == e.id) next else it } }
        return true
    }

    /** Bends the line or edge at [at] by [delta] (see [bentElements]). */
    fun bend(at: Vec2, delta: Vec2, radius: Double, grab: Double) {
        editElements { bentElements(it, at, delta, radius, grab) }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** [this] state's document with the current layer's elements at the frame replaced by [f] of them. */
    protected fun EditorState.withElements(f: (List<Element>) -> List<Element>): Document =
        doc.withLayers(sceneId) { ls -> ls.map { if (it.id == layerId) keyed(it, frame, f) else it } }

    private fun plan(st: EditorState, f: (List<Element>) -> List<Element>) = DrawPlan(st.doc, st.withElements(f), where(st))

    private fun where(st: EditorState) = st.sceneId + "/" + st.layerId + "/" + st.frame

    private fun takes(st: EditorState) = drawable(st.layer) && st.layer.visible && !st.layer.locked

    /** A fill of [path] in the current paint (a gradient spread over its box). */
    private fun paint(st: EditorState, path: PathData): Fill {
        val r = path.bounds() ?: Rect(0.0, 0.0, 1.0, 1.0)
        val cx = (r.left + r.right) / 2; val cy = (r.top + r.bottom) / 2
        val g = when (st.fillPaint) {
            FillPaint.LINEAR -> Gradient(GradientKind.LINEAR, st.gradientStops, Affine(r.width / 2, 0.0, 0.0, r.height / 2, cx, cy))
            FillPaint.RADIAL -> Math.hypot(r.width, r.height).div(2).let { Gradient(GradientKind.RADIAL, st.gradientStops, Affine(it, 0.0, 0.0, it, cx, cy)) }
            else -> null
        }
        return Fill(Ids.next("fl"), st.fillColor, path, gradient = g)
    }

    /**
     * [els] with [fills] and [lines] drawn on: as a new object when [obj], else into the layer's
     * drawing, where a new fill joins the fills of its colour it overlaps and cuts away the others
     * under it (or goes under them when [behind]), and new line ends at [joins] join other lines.
     */
    protected fun drawn(els: List<Element>, fills: List<Fill>, lines: List<StrokePath>, obj: Boolean, behind: Boolean = false, joins: List<Vec2> = emptyList()): List<Element> {
        if (fills.isEmpty() && lines.isEmpty()) return els
        if (obj) return els + ShapeElement(Ids.next("sh"), fills = fills, strokes = lines)
        val i = els.indexOfFirst(Parts::isDrawing)
        val d = (els.getOrNull(i) as? ShapeElement) ?: ShapeElement(Ids.next(Parts.DRAWING))
        val inv = d.transform.inverse()
        var have = d.fills
        for (f0 in fills) {
            val n = f0.copy(path = f0.path.mapped(inv))
            var rings = Planar.rings(n.path)
            var grown = false
            val kept = ArrayList<Fill>()
            for (o in have) {
                val or = Planar.rings(o.path)
                val meet = overlaps(o.path.bounds(), n.path.bounds()) && Planar.boolean(or, rings, Planar.Companion.Op.INTERSECT).isNotEmpty()
                when {
                    !meet -> kept += o
                    o.color == n.color && o.opacity == n.opacity && o.gradient == null && n.gradient == null -> { rings = Planar.boolean(or, rings, Planar.Companion.Op.UNION); grown = true }
                    behind -> kept += o
                    else -> Planar.boolean(or, rings, Planar.Companion.Op.DIFFERENCE).takeIf { it.isNotEmpty() }?.let { kept += o.copy(path = Planar.toPath(it)) }
                }
            }
            val joined = if (!grown) n else n.copy(path = Planar.toPath(rings))
            have = if (behind) listOf(joined) + kept else kept + joined
        }
        var out = d.copy(fills = have, strokes = d.strokes + lines.map { it.copy(path = it.path.mapped(inv)) })
        for (j in joins) out = joinAt(out, inv.apply(j))
        return if (i < 0) els + out else els.mapIndexed { k, e -> if (k == i) out else e }
    }

    /** [e] with two open lines that end at [at] (own space) made one; a line with both ends there is closed. */
    internal fun joinAt(e: ShapeElement, at: Vec2): ShapeElement {
        fun endAt(s: StrokePath) = PointEdit.curve(s.path).subs.singleOrNull()?.takeIf { sub ->
            !sub.closed && (sub.anchors.first().pos.dist(at) < 1e-6 || sub.anchors.last().pos.dist(at) < 1e-6) }
        val ends = e.strokes.filter { endAt(it) != null }
        val one = ends.firstOrNull() ?: return e
        var a = endAt(one)!!
        if (a.anchors.first().pos.dist(at) < 1e-6 && a.anchors.last().pos.dist(at) >= 1e-6) a = PointEdit.reversed(a)
        if (a.anchors.first().pos.dist(at) < 1e-6 && a.anchors.size > 2) {
            val c = PointEdit.Curve(listOf(PointEdit.Sub(listOf(a.anchors.first().copy(c1 = a.anchors.last().c1)) + a.anchors.drop(1).dropLast(1), true)))
            return e.copy(strokes = e.strokes.map { if (it === one) it.copy(path = c.toPath()) else it })
        }
        val other = ends.getOrNull(1) ?: return e
        var b = endAt(other)!!
        if (b.anchors.first().pos.dist(at) >= 1e-6) b = PointEdit.reversed(b)
        val c = PointEdit.Curve(listOf(PointEdit.Sub(a.anchors.dropLast(1) + b.anchors[0].copy(c1 = a.anchors.last().c1) + b.anchors.drop(1), false)))
        return e.copy(strokes = e.strokes.mapNotNull { if (it === one) it.copy(path = c.toPath()) else it.takeIf { o -> o !== other } })
    }

    /** [s] without the parts within [r] of the eraser's [cut] line; the pieces left become lines of their own. */
    private fun cutLine(s: StrokePath, cut: List<Vec2>, r: Double): List<StrokePath> {
        fun gone(p: Vec2) = if (cut.size == 1) cut[0].dist(p) <= r else (1 until cut.size).any { ExactFill.distToSeg(p, cut[it - 1], cut[it]) <= r }
        val runs = ArrayList<List<Vec2>>()
        for ((line, closed) in Planar.polylines(s.path)) {
            val pts = (if (closed) line + line[0] else line).let { l ->
                l.indices.flatMap { i -> if (i == 0) listOf(l[0]) else {
                    val n = (l[i - 1].dist(l[i]) / (r / 2).coerceAtLeast(1e-3)).toInt().coerceIn(1, 500)
                    (1..n).map { k -> PointEdit.lerp(l[i - 1], l[i], k.toDouble() / n) }
                } }
            }
            var run = ArrayList<Vec2>()
            for (p in pts) if (gone(p)) { if (run.size > 1) runs += run; run = ArrayList() } else run += p
            if (run.size > 1) runs += run
        }
        if (runs.size == 1 && runs[0].size == Planar.polylines(s.path).sumOf { it.first.size }) return listOf(s)
        return runs.mapIndexed { i, l -> s.copy(id = if (i == 0) s.id else Ids.next("st"), path = polyline(l), profile = null) }
    }

    /** [c] with its segment from [ends].first to [ends].second (either way round) bent at [t] by [d]. */
    private fun bendSegment(c: PointEdit.Curve, ends: Pair<Vec2, Vec2>, t: Double, d: Vec2, look: BendLook): PointEdit.Curve? {
        c.subs.forEachIndexed { k, s ->
            val a = s.anchors
            for (i in a.indices) {
                val j = if (i + 1 < a.size) i + 1 else if (s.closed && a.size > 1) 0 else break
                val fwd = a[i].pos.dist(ends.first) < 1e-9 && a[j].pos.dist(ends.second) < 1e-9
                if (!fwd && !(a[i].pos.dist(ends.second) < 1e-9 && a[j].pos.dist(ends.first) < 1e-9)) continue
                val u = (if (fwd) t else 1 - t).coerceIn(0.1, 0.9)
                if (look == BendLook.ANGULAR) {
                    val split = PointEdit.split(c, k, i, u)
                    val base = c.subs.take(k).sumOf { it.anchors.size }
                    return split.mapAnchor(base + i + 1) { PointEdit.Anchor(it.pos + d) }
                }
                val m = 1 / (3 * u * (1 - u))
                val h = Vec2(d.x * m, d.y * m)
                val p = a[i].pos; val q = a[j].pos
                val list = a.toMutableList()
                list[i] = a[i].copy(c2 = (a[i].c2 ?: PointEdit.lerp(p, q, 1.0 / 3)) + h)
                list[j] = list[j].copy(c1 = (a[j].c1 ?: PointEdit.lerp(p, q, 2.0 / 3)) + h)
                return PointEdit.Curve(c.subs.mapIndexed { n, sub -> if (n == k) sub.copy(anchors = list) else sub })
            }
        }
        return null
    }

    /** [e] with each path [f] changes (null: left as it is) rebuilt from its anchors. */
    protected fun mapPaths(e: ShapeElement, f: (PointEdit.Curve) -> PointEdit.Curve?): ShapeElement {
        fun m(p: PathData) = f(PointEdit.curve(p))?.toPath() ?: p
        return e.copy(fills = e.fills.map { it.copy(path = m(it.path)) }, strokes = e.strokes.map { it.copy(path = m(it.path)) })
    }

    private fun paths(e: ShapeElement) = e.strokes.map { it.path } + e.fills.map { it.path }

    /** The vector [v] (level space) in the space [inv] maps into. */
    protected fun local(inv: Affine, v: Vec2): Vec2 = inv.apply(v) - inv.apply(Vec2.ZERO)

    /** How much [m] scales lengths, on average. */
    protected fun scaleOf(m: Affine) = sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(1e-9)

    private fun overlaps(a: Rect?, b: Rect?) = a != null && b != null && a.left <= b.right && b.left <= a.right && a.top <= b.bottom && b.top <= a.bottom

    private fun faded(c: Int, k: Double) = if (k >= 1) c else Colors.withAlpha(c, (Colors.alpha(c) * k).toFloat())

    protected fun polyline(pts: List<Vec2>) = PathData(pts.mapIndexed { i, p -> if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y) })

    /** [pts] without the points that stray less than [tol] from the line through the kept ones around them. */
    private fun simplified(pts: List<Vec2>, tol: Double): List<Vec2> {
        if (pts.size < 3) return pts
        val keep = BooleanArray(pts.size).also { it[0] = true; it[pts.lastIndex] = true }
        fun run(a: Int, b: Int) {
            var far = -1; var d = tol
            for (i in a + 1 until b) ExactFill.distToSeg(pts[i], pts[a], pts[b]).let { if (it > d) { d = it; far = i } }
            if (far > 0) { keep[far] = true; run(a, far); run(far, b) }
        }
        run(0, pts.lastIndex)
        return pts.filterIndexed { i, _ -> keep[i] }
    }

    private fun ellipse(p: Vec2, q: Vec2): PathData {
        val cx = (p.x + q.x) / 2; val cy = (p.y + q.y) / 2; val rx = (q.x - p.x) / 2; val ry = (q.y - p.y) / 2
        val k = 0.5522847498
        return PathData(listOf(PathCmd.Move(cx + rx, cy),
            PathCmd.Cubic(cx + rx, cy + k * ry, cx + k * rx, cy + ry, cx, cy + ry),
            PathCmd.Cubic(cx - k * rx, cy + ry, cx - rx, cy + k * ry, cx - rx, cy),
            PathCmd.Cubic(cx - rx, cy - k * ry, cx - k * rx, cy - ry, cx, cy - ry),
            PathCmd.Cubic(cx + k * rx, cy - ry, cx + rx, cy - k * ry, cx + rx, cy), PathCmd.Close))
    }
}
