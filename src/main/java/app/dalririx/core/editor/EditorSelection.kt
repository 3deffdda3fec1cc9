/*
 * The editor's selection: tap, box, polygon and contour selection across the current layer (or
 * all unlocked layers), what the selection holds and where it is, and the undoable edits of the
 * selected elements and parts: move, transform, pivot, delete, move to a layer, paint and lines.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.HitTest
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2

abstract class EditorSelection(doc: Document) : EditorCore(doc) {
    /** The elements of the current layer at the current frame: what selection ids refer to. */
    fun currentElements(): List<Element> = elementsOf(state.layer, state.frame)

    val hasSelection: Boolean get() = state.selection.isNotEmpty() || state.parts.isNotEmpty() || state.others.isNotEmpty()

    fun select(ids: Set<String>) = update { it.copy(selection = ids, parts = emptySet(), others = emptySet()) }

    fun clearSelection() = select(emptySet())

    /** Makes [id] the current layer, with nothing selected. */
    fun selectLayer(id: String) = update { it.copy(layerId = id, selection = emptySet(), parts = emptySet(), others = emptySet()) }

    /**
     * Selects what is on top at [p]: a part of a drawing, else the element; on every unlocked
     * layer with [SelectSettings.allLayers] (its layer becomes current), adding to the selection
     * with [SelectSettings.additive]. True on a hit; a miss clears a non-additive selection.
     */
    fun selectAt(p: Vec2, tol: Double): Boolean {
        val st = state
        val add = st.select.additive
        if (!st.select.allLayers && !canEdit()) return false
        for (l in pickLayers()) {
            val hit = HitTest.top(elementsOf(l, st.frame), p, st.doc.library, tol) ?: continue
            val part = Parts.of(hit)
            update { s0 ->
                val s = onLayer(if (add) s0 else s0.copy(selection = emptySet(), parts = emptySet(), others = emptySet()), l.id)
                if (part != null) s.copy(parts = s.parts.toggle(part, add))
                else s.copy(selection = s.selection.toggle(hit.element.id, add))
            }
            return true
        }
        if (!add) clearSelection()
        return false
    }

    /** Selects what the box [a]–[b] encloses, or touches with [SelectSettings.byContact]. */
    fun selectRect(a: Vec2, b: Vec2) {
        val r = Rect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
        selectBy { box -> if (state.select.byContact) box.left <= r.right && r.left <= box.right && box.top <= r.bottom && r.top <= box.bottom
                          else r.contains(Vec2(box.left, box.top)) && r.contains(Vec2(box.right, box.bottom)) }
    }

    /** Selects what the polygon [pts] encloses, or touches with [SelectSettings.byContact]. */
    fun selectPolygon(pts: List<Vec2>) {
        if (pts.size < 3) return
        selectBy { box ->
            val corners = listOf(Vec2(box.left, box.top), Vec2(box.right, box.top), Vec2(box.right, box.bottom), Vec2(box.left, box.bottom))
            if (state.select.byContact) corners.any { inside(pts, it) } || pts.any { box.contains(it) }
            else corners.all { inside(pts, it) }
        }
    }

    /** Selects the tapped part of a drawing with every part joined to it. */
    fun selectWithContourAt(p: Vec2, tol: Double) {
        val hit = Parts.hit(currentElements(), p, tol) ?: return
        val e = hit.element
        val joined = mutableSetOf(hit.ref)
        val rest = Parts.all(e).toMutableList().apply { remove(hit.ref) }
        while (true) {
            val next = rest.filter { r -> joined.any { j -> touch(Parts.bounds(e, r), Parts.bounds(e, j)?.inflate(tol)) } }
            if (next.isEmpty()) break
            joined += next; rest -= next.toSet()
        }
        update { it.copy(parts = if (it.select.additive) it.parts + joined else joined, selection = if (it.select.additive) it.selection else emptySet()) }
    }

    /** Selects everything at this frame on the current layer, or on every unlocked layer. */
    fun selectAllUnlocked() = selectBy { true }

    val selectedTexts: List<TextElement> get() = selectedElements().filterIsInstance<TextElement>()

    /** The lines of the selected drawings and objects, and the selected line parts. */
    fun selectedStrokes(): List<StrokePath> = selectedShapes { e, ids -> e.strokes.filter { ids == null || it.id in ids } }

    fun selectedFills(): List<Fill> = selectedShapes { e, ids -> e.fills.filter { ids == null || it.id in ids } }

    /** How many layers the selection spans. */
    fun selectedLayerCount(): Int =
        (if (state.selection.isNotEmpty() || state.parts.isNotEmpty()) 1 else 0) + state.others.map { it.layerId }.distinct().size

    val selectedLight: LightElement? get() = selectedElements().singleOrNull() as? LightElement

    val selectedEmitter: ParticleElement? get() = selectedElements().singleOrNull() as? ParticleElement

    /** The emitter the particle panel edits. */
    val particleTarget: ParticleElement? get() = selectedEmitter

    /** The selected light, else the light tool's settings. */
    val editedLight: LightElement get() = selectedLight ?: state.light

    /** The box of everything selected, in the level's space. */
    fun selectionBounds(): Rect? {
        val st = state
        val els = currentElements()
        val boxes = els.filter { it.id in st.selection }.map(::boundsOf) +
            st.parts.map { r -> (els.firstOrNull { it.id == r.elementId } as? ShapeElement)?.let { Parts.bounds(it, r) } } +
            st.others.map { r -> st.scene.layers.firstOrNull { it.id == r.layerId }?.let { l -> elementsOf(l, st.frame).firstOrNull { it.id == r.id } }?.let(::boundsOf) }
        return boxes.filterNotNull().reduceOrNull(Rect::union)
    }

    /** The corners and centre of the selection's box: the points a move snaps by. */
    fun selectionSnapPoints(): List<Vec2> = selectionBounds()?.let { r ->
        listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom), centre(r))
    } ?: emptyList()

    /** The pivot of a single selected element (its stored one, else its centre), else the selection's centre. */
    fun pivotOfSelection(): Vec2? {
        val one = selectedElements().singleOrNull()?.takeIf { state.parts.isEmpty() && state.others.isEmpty() }
        one?.pivot?.let { return one.transform.apply(it) }
        return selectionBounds()?.let(::centre)
    }

    fun boundsOf(e: Element): Rect? = HitTest.sceneBounds(e, state.doc.library)

    /** The box of [e], an element of the layer [layerId], in [doc]. */
    fun boundsOf(e: Element, @Suppress("UNUSED_PARAMETER") layerId: String, doc: Document): Rect? = HitTest.sceneBounds(e, doc.library)

    fun hitTop(p: Vec2, tol: Double): HitTest.Hit? = HitTest.top(currentElements(), p, state.doc.library, tol)

    /** Whether the selection is shape objects only, which can merge into the drawing. */
    val canMergeIntoDrawing: Boolean get() {
        val sel = selectedElements()
        return sel.isNotEmpty() && state.parts.isEmpty() && state.others.isEmpty() && sel.all { it is ShapeElement && !Parts.isDrawing(it) }
    }

    fun moveSelection(dx: Double, dy: Double) = transformSelection(Affine.translate(dx, dy))

    /** Applies [m] (in the level's space) to the selected elements and parts. */
    fun transformSelection(m: Affine) {
        editSelection(null, { it.withTransform(m * it.transform) }) { e, ids -> Parts.transform(e, ids, m) }
    }

    /** Sets the pivot of the single selected element to [p] (level space); null = its centre. */
    fun setPivot(p: Vec2?) {
        editSelection(null, { e ->
            val at = p?.let(e.transform.inverse()::apply)
            when (e) {
                is ShapeElement -> e.copy(pivot = at)
                is TextElement -> e.copy(pivot = at)
                is BitmapElement -> e.copy(pivot = at)
                is InstanceElement -> e.copy(pivot = at)
                is ParticleElement -> e.copy(pivot = at)
                is LightElement -> e.copy(pivot = at)
            }
        }) { e, _ -> e }
    }

    fun deleteSelection() {
        if (editSelection(null, { null }) { e, ids -> Parts.without(e, ids) }) clearSelection()
    }

    /** Moves the selected elements and parts to the layer [layerId] at this frame; it becomes current. */
    fun moveSelectionToLayer(layerId: String) {
        val st = state
        if (layerId == st.layerId || !hasSelection || lockedAt(layerId)) return
        val target = st.scene.layers.firstOrNull { it.id == layerId }?.takeIf(::drawable) ?: return
        val moved = selectionTaken(layerId)
        val kept = st.others.filter { it.layerId == layerId }.map { it.id }
        editState { s ->
            val removed = s.copy(doc = withSelection(s, { null }) { e, ids -> Parts.without(e, ids) })
            removed.copy(doc = removed.doc.withLayers(s.sceneId) { ls -> ls.map { if (it.id == target.id) keyed(it, s.frame) { l -> l + moved } else it } },
                layerId = layerId, selection = (moved.map { it.id } + kept).toSet(), parts = emptySet(), others = emptySet())
        }
    }

    /**
     * What leaves its place when the selection moves (to the layer [layerId], whose own selected
     * elements stay): the selected elements, and the selected parts of each drawing as a new drawing.
     */
    protected fun selectionTaken(layerId: String): List<Element> {
        val st = state
        val els = currentElements()
        return els.filter { it.id in st.selection } +
            st.others.filter { it.layerId != layerId }.mapNotNull { r -> st.scene.layers.firstOrNull { it.id == r.layerId }?.let { l -> elementsOf(l, st.frame).firstOrNull { it.id == r.id } } } +
            st.parts.groupBy { it.elementId }.mapNotNull { (id, refs) ->
                (els.firstOrNull { it.id == id } as? ShapeElement)?.let { e ->
                    val ids = refs.map { it.id }.toSet()
                    e.copy(id = Ids.next(Parts.DRAWING), fills = e.fills.filter { it.id in ids }, strokes = e.strokes.filter { it.id in ids })
                }
            }
    }

    /**
     * Sets the given properties of the selected lines; null leaves one as it is. Edits with the
     * same [mergeKey] make one undo step.
     */
    fun setStrokeProps(
        strokeWidth: Double? = null, mergeKey: String? = null, style: LineStyleSettings? = null,
        cap: LineCap? = null, join: LineJoin? = null, scale: StrokeScale? = null,
    ) = editStrokes(mergeKey) { s ->
        s.copy(width = strokeWidth ?: s.width, style = style?.style ?: s.style, dash = style?.dash ?: s.dash, gap = style?.gap ?: s.gap,
            cap = cap ?: s.cap, join = join ?: s.join, scale = scale ?: s.scale)
    }

    /** Gives the selected lines an even width again. */
    fun resetWidthProfile() = editStrokes(null) { it.copy(profile = null) }

    /**
     * Puts the current paint on the selection: the fill paint on its fills and texts ([fill]),
     * else the line colour on its lines (no line: they are removed).
     */
    fun paintSelection(fill: Boolean, merge: String? = null) {
        val st = state
        fun paintFill(f: Fill): Fill? = when (st.fillPaint) {
            FillPaint.NONE -> null
            FillPaint.SOLID -> f.copy(color = st.fillColor, gradient = null)
            else -> f.copy(gradient = gradientOver(f.path.bounds() ?: Rect(0.0, 0.0, 1.0, 1.0)))
        }
        fun paintShape(e: ShapeElement, ids: Set<String>?) =
            if (fill) e.copy(fills = e.fills.mapNotNull { if (ids == null || it.id in ids) paintFill(it) else it })
            else e.copy(strokes = e.strokes.mapNotNull { if (ids != null && it.id !in ids) it else if (st.strokeNone) null else it.copy(color = st.strokeColor) })
        editSelection(merge, { e -> when {
            e is ShapeElement -> paintShape(e, null)
            e is TextElement && fill && st.fillPaint != FillPaint.NONE -> e.copy(style = e.style.copy(color = st.fillColor))
            else -> e
        } }) { e, ids -> paintShape(e, ids) }
    }

    /** The current gradient spread over [r]: across its width (linear) or its half-diagonal (radial). */
    private fun gradientOver(r: Rect): Gradient {
        val c = centre(r)
        val kind = if (state.fillPaint == FillPaint.RADIAL) GradientKind.RADIAL else GradientKind.LINEAR
        val m = if (kind == GradientKind.LINEAR) Affine(r.width / 2, 0.0, 0.0, r.height / 2, c.x, c.y)
                else Math.hypot(r.width, r.height).div(2).let { Affine(it, 0.0, 0.0, it, c.x, c.y) }
        return Gradient(kind, state.gradientStops, m)
    }

    /** The selected elements of the current layer. */
    protected fun selectedElements(): List<Element> = state.selection.takeIf { it.isNotEmpty() }?.let { s -> currentElements().filter { it.id in s } } ?: emptyList()

    /**
     * Edits the selection as one undoable step: [f] on each selected element (null removes it),
     * [g] on each drawing with the ids of its selected parts. False when nothing changed.
     */
    protected fun editSelection(merge: String?, f: (Element) -> Element?, g: (ShapeElement, Set<String>) -> ShapeElement?): Boolean =
        hasSelection && edit(merge) { withSelection(state, f, g) }

    /** [s]'s document with [editSelection]'s [f] and [g] applied. */
    protected fun withSelection(s: EditorState, f: (Element) -> Element?, g: (ShapeElement, Set<String>) -> ShapeElement?): Document {
        val byLayer = s.others.groupBy({ it.layerId }, { it.id }).mapValues { it.value.toSet() } + (s.layerId to s.selection)
        val parts = s.parts.groupBy({ it.elementId }, { it.id }).mapValues { it.value.toSet() }
        return s.doc.withLayers(s.sceneId) { ls -> ls.map { l ->
            val ids = byLayer[l.id]
            if (ids == null || ids.isEmpty() && (l.id != s.layerId || parts.isEmpty())) l
            else keyed(l, s.frame) { els -> els.mapNotNull { e ->
                when {
                    e.id in ids -> f(e)
                    l.id == s.layerId && e is ShapeElement && e.id in parts -> g(e, parts.getValue(e.id))
                    else -> e
                }
            } }
        } }
    }

    private fun editStrokes(merge: String?, f: (StrokePath) -> StrokePath) {
        editSelection(merge, { e -> if (e is ShapeElement) e.copy(strokes = e.strokes.map(f)) else e }) { e, ids ->
            e.copy(strokes = e.strokes.map { if (it.id in ids) f(it) else it })
        }
    }

    private fun <T> selectedShapes(pick: (ShapeElement, Set<String>?) -> List<T>): List<T> {
        val els = currentElements()
        return selectedElements().filterIsInstance<ShapeElement>().flatMap { pick(it, null) } +
            state.parts.groupBy { it.elementId }.flatMap { (id, refs) ->
                (els.firstOrNull { it.id == id } as? ShapeElement)?.let { pick(it, refs.map { r -> r.id }.toSet()) } ?: emptyList()
            }
    }

    /** The layers a tap or box looks at, top first: every visible unlocked drawing layer, or the current one. */
    private fun pickLayers(): List<Layer> =
        if (state.select.allLayers) state.scene.layers.filter { drawable(it) && it.visible && !it.locked }
        else listOf(state.layer).filter { !it.locked }

    /**
     * Selects, on [pickLayers], the elements whose box passes [test]; drawings of the current
     * layer part by part. Adds to the selection with [SelectSettings.additive].
     */
    private fun selectBy(test: (Rect) -> Boolean) {
        val st = state
        val sel = HashSet<String>(); val parts = HashSet<PartRef>(); val others = HashSet<ElementRef>()
        for (l in pickLayers()) for (e in elementsOf(l, st.frame)) {
            if (l.id == st.layerId && e is ShapeElement && Parts.isDrawing(e))
                Parts.all(e).filterTo(parts) { r -> Parts.bounds(e, r)?.let(test) == true }
            else if (boundsOf(e)?.let(test) == true) if (l.id == st.layerId) sel += e.id else others += ElementRef(l.id, e.id)
        }
        update { s ->
            if (s.select.additive) s.copy(selection = s.selection + sel, parts = s.parts + parts, others = s.others + others)
            else s.copy(selection = sel, parts = parts, others = others)
        }
    }

    /** [s] with [layerId] current: its selected elements move out of [EditorState.others], the old layer's in. */
    private fun onLayer(s: EditorState, layerId: String): EditorState =
        if (layerId == s.layerId) s
        else s.copy(layerId = layerId, selection = s.others.filter { it.layerId == layerId }.map { it.id }.toSet(), parts = emptySet(),
            others = s.others.filter { it.layerId != layerId }.toSet() + s.selection.map { ElementRef(s.layerId, it) })

    private fun <T> Set<T>.toggle(x: T, add: Boolean): Set<T> = if (!add) setOf(x) else if (x in this) this - x else this + x

    private fun touch(a: Rect?, b: Rect?) = a != null && b != null && a.left <= b.right && b.left <= a.right && a.top <= b.bottom && b.top <= a.bottom

    protected fun centre(r: Rect) = Vec2((r.left + r.right) / 2, (r.top + r.bottom) / 2)

    /** Whether [p] is inside the polygon [poly] (even-odd). */
    private fun inside(poly: List<Vec2>, p: Vec2): Boolean {
        var inside = false
        var j = poly.lastIndex
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) inside = !inside
            j = i
        }
        return inside
    }
}
