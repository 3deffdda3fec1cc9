/*
 * The base of the editor: the snapshot and its listener, messages, the undo history with merge
 * keys, and the primitives every document edit goes through (edit, editState, editLayer,
 * editElements). The areas of the editor build on it as subclasses, ending in Editor.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps

abstract class EditorCore(doc: Document) {
    /** An undo step: the document before it and the merge key of the edits it holds. */
    private class Step(val doc: Document, val key: String?)

    private val undos = ArrayList<Step>()
    private val redos = ArrayList<Document>()

    /** Whether the last step may still take edits of its key (not after an undo or redo). */
    private var open = false

    /** The current snapshot, replaced on every change. */
    var state: EditorState = doc.scenes.first().let { sc -> derive(EditorState(doc, sc, sc.id, sc.id, 0, 0, "", sc.layers.firstOrNull() ?: NO_LAYER)) }
        private set

    /** Called with the new snapshot after every change. */
    var listener: ((EditorState) -> Unit)? = null

    /** Replaces the snapshot by [f] of it, with its derived fields set again, and tells the listener. Not undoable. */
    protected fun update(f: (EditorState) -> EditorState) {
        state = derive(f(state))
        listener?.invoke(state)
    }

    fun showMessage(text: String) = update { it.copy(message = text) }

    fun clearMessage() = update { it.copy(message = null) }

    /** The document is saved: clears [EditorState.dirty]. */
    fun markSaved() = update { it.copy(dirty = false) }

    /**
     * The one way to change the document: [change] gives the next snapshot with its new document
     * (and selection, frame… as the edit wants them). The document before goes to the history;
     * consecutive edits with the same non-null [merge] key make one undo step. Sets dirty.
     * Returns false, recording nothing, when the document stays equal.
     */
    fun editState(merge: String? = null, change: (EditorState) -> EditorState): Boolean {
        val s = state
        val next = change(s)
        if (next.doc == s.doc) {
            if (next != s) update { next.copy(doc = s.doc) }
            return false
        }
        val last = undos.lastOrNull()
        if (merge == null || last == null || last.key != merge || !open) {
            undos += Step(s.doc, merge)
            if (undos.size > HISTORY) undos.removeAt(0)
        } else if (next.doc == last.doc) undos.removeAt(undos.lastIndex)   // merged back to where the step began
        redos.clear()
        open = true
        update { next.copy(dirty = true) }
        return true
    }

    /** [editState] for an edit of the document alone. */
    fun edit(merge: String? = null, change: (Document) -> Document): Boolean = editState(merge) { it.copy(doc = change(it.doc)) }

    /** Edits the layer [layerId] of the level being edited, locked or not (layer properties). */
    fun editLayer(layerId: String, merge: String? = null, f: (Layer) -> Layer): Boolean =
        edit(merge) { d -> d.withLayers(state.sceneId) { ls -> ls.map { if (it.id == layerId) f(it) else it } } }

    /**
     * Edits what the current layer holds at the current frame, making a key there when needed
     * (see [keyed]). Refused, with a message, when [canEdit] says no.
     */
    fun editElements(merge: String? = null, f: (List<Element>) -> List<Element>): Boolean =
        canEdit() && editLayer(state.layerId, merge) { keyed(it, state.frame, f) }

    fun undo() {
        val step = undos.removeLastOrNull() ?: return
        redos += state.doc
        open = false
        update { it.copy(doc = step.doc, dirty = true) }
    }

    fun redo() {
        val doc = redos.removeLastOrNull() ?: return
        undos += Step(state.doc, null)
        open = false
        update { it.copy(doc = doc, dirty = true) }
    }

    /**
     * Whether the current layer takes drawing: visible, unlocked and not a folder, rig, camera
     * or audio layer. When not, says why; a locked layer gives [Editor.MSG_LOCKED].
     */
    fun canEdit(): Boolean {
        val l = state.layer
        val msg = when {
            l.locked -> Editor.MSG_LOCKED
            !l.visible -> L("The layer is hidden", "Слой скрыт")
            !drawable(l) -> L("Choose a drawing layer", "Выберите слой для рисования")
            else -> return true
        }
        update { it.copy(message = msg) }
        return false
    }

    /** Shows [Editor.MSG_LOCKED] with [layerId] current when that layer is locked; true then. */
    protected fun lockedAt(layerId: String): Boolean {
        val l = state.scene.layers.firstOrNull { it.id == layerId } ?: return false
        if (l.locked) update { it.copy(layerId = layerId, message = Editor.MSG_LOCKED) }
        return l.locked
    }

    protected fun drawable(l: Layer) = l.id.isNotEmpty() && !LayerTree.isContainer(l) && l.type != LayerType.CAMERA && l.type != LayerType.AUDIO

    /** The elements [l] holds at [frame] as the stage shows them (tweened between keys). */
    protected fun elementsOf(l: Layer, frame: Int): List<Element> = FrameEvaluator.elementsAt(l, frame)

    /**
     * [l] with the elements at [frame] replaced by [f] of them. Inside a tweened span a key is made
     * at [frame] from what the tween shows there (keeping the tween when [EditorState.continueTween]);
     * in a gap or past the end a blank one-frame key; inside a still span the span's key is edited.
     */
    protected fun keyed(l: Layer, frame: Int, f: (List<Element>) -> List<Element>): Layer {
        val k = if (TimelineOps.keyframeAt(l, frame)?.tween != null) splitAt(l, frame, state.continueTween) else l
        val kf = TimelineOps.keyframeAt(k, frame)
            ?: return k.copy(keyframes = (k.keyframes + Keyframe(frame, 1, f(emptyList()))).sortedBy { it.start })
        return k.copy(keyframes = k.keyframes.map { if (it === kf) it.copy(elements = f(it.elements)) else it })
    }

    /**
     * [l] with a key boundary at [frame]: a span across it is cut in two; the second half starts
     * with what the first shows there. A tweened span's halves both keep the tween if [keepTween].
     */
    protected fun splitAt(l: Layer, frame: Int, keepTween: Boolean = true): Layer {
        val kf = TimelineOps.keyframeAt(l, frame)
        if (kf == null || kf.start == frame) return l
        val second = Keyframe(frame, kf.end - frame, elementsOf(l, frame), kf.tween.takeIf { keepTween }, camera = kf.camera)
        return l.copy(keyframes = l.keyframes.flatMap { if (it === kf) listOf(it.copy(length = frame - it.start), second) else listOf(it) })
    }

    /** [this] with the layers of the level [levelId] (a scene or a symbol) replaced by [f] of them. */
    protected fun Document.withLayers(levelId: String, f: (List<Layer>) -> List<Layer>): Document =
        if (scenes.any { it.id == levelId }) copy(scenes = scenes.map { if (it.id == levelId) it.copy(layers = f(it.layers)) else it })
        else copy(library = library.copy(symbols = library.symbols.map { if (it.id == levelId) it.copy(layers = f(it.layers)) else it }))

    /** The level [id] as a scene: the scene itself or a symbol's timeline; null when gone. */
    protected fun levelOf(doc: Document, id: String): Scene? =
        doc.scenes.firstOrNull { it.id == id } ?: doc.library.symbol(id)?.let { Scene(it.id, it.name, it.layers) }

    /**
     * [s] with everything that follows from the rest set again: the level (back to the stage when
     * it is gone), the layer, the selection (only what is still there, nothing on locked layers),
     * the matrix and root of symbol editing, the history flags.
     */
    private fun derive(s: EditorState): EditorState {
        var stack = s.editStack
        var scene = levelOf(s.doc, s.sceneId)
        if (scene == null || stack.any { levelOf(s.doc, it.sceneId) == null }) {
            scene = levelOf(s.doc, stack.firstOrNull()?.sceneId ?: "") ?: s.doc.scenes.first()
            stack = emptyList()
        }
        val layer = scene.layers.firstOrNull { it.id == s.layerId }
            ?: scene.layers.firstOrNull { drawable(it) && it.visible && !it.locked } ?: scene.layers.firstOrNull() ?: NO_LAYER
        val frame = s.frame.coerceAtLeast(0)
        val here = if (layer.locked) emptySet() else elementsOf(layer, frame).mapTo(HashSet()) { it.id }
        val others = s.others.filterTo(HashSet()) { r ->
            r.layerId != layer.id && scene.layers.any { it.id == r.layerId && !it.locked && elementsOf(it, frame).any { e -> e.id == r.id } }
        }
        return s.copy(
            scene = scene, sceneId = scene.id, layer = layer, layerId = layer.id, frame = frame,
            selection = if (s.selection.all { it in here }) s.selection else s.selection.filterTo(HashSet()) { it in here },
            parts = s.parts.filterTo(HashSet()) { it.elementId in here },
            others = if (others.size == s.others.size) s.others else others,
            editStack = stack, editingSymbol = stack.isNotEmpty(),
            editMatrix = stack.fold(Affine.IDENTITY) { m, l -> m * l.matrix },
            rootSceneId = stack.firstOrNull()?.sceneId ?: scene.id, rootFrame = stack.firstOrNull()?.frame ?: frame,
            canUndo = undos.isNotEmpty(), canRedo = redos.isNotEmpty(),
        )
    }

    private companion object {
        const val HISTORY = 200

        /** Stands for the layer of a level that has none. */
        val NO_LAYER = Layer("", "")
    }
}
