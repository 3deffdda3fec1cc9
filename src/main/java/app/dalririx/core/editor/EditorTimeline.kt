/*
 * The editor's timeline: the playhead and playback, keys and tweens, frame labels and onion
 * settings, frame blocks (move, copy, cut, paste), layers, the camera and the ruler guides.
 */
package app.dalririx.core.editor

import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ease
import app.dalririx.core.model.FrameLabel
import app.dalririx.core.model.Guide
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps

abstract class EditorTimeline(doc: Document) : EditorLibrary(doc) {
    // ── Playhead ─────────────────────────────────────────────────────────────────

    /** Moves the playhead to [frame] (past the end too: the timeline has room there). */
    fun goTo(frame: Int) = update { it.copy(frame = frame) }

    /** Moves the playhead during playback, within the scene. */
    fun playTo(frame: Int) = update { it.copy(frame = frame.coerceIn(0, it.scene.length - 1)) }

    /** The next frame while playing, back to 0 after the last. */
    fun tick() = update { it.copy(frame = if (it.frame + 1 >= it.scene.length) 0 else it.frame + 1) }

    fun setPlaying(on: Boolean) = update { it.copy(playing = on) }

    fun setRange(r: FrameSelection?) = update { it.copy(range = r) }

    // ── Keys, tweens, labels, onion ──────────────────────────────────────────────

    /**
     * Makes a key at this frame of the current layer showing what is there (or nothing, [blank]).
     * Past the layer's last span, that span is drawn out to it first.
     */
    fun addKeyframe(blank: Boolean = false) {
        val f = state.frame
        if (lockedAt(state.layerId)) return
        editLayer(state.layerId) { l ->
            val kf = TimelineOps.keyframeAt(l, f)
            val prev = l.keyframes.lastOrNull { it.start < f }
            val k = when {
                kf != null -> splitAt(l, f)
                prev == null -> l.copy(keyframes = listOf(Keyframe(f, 1, emptyList())) + l.keyframes)
                else -> splitAt(l.copy(keyframes = l.keyframes.map { if (it === prev) it.copy(length = f + 1 - it.start) else it }), f)
            }
            if (blank) k.copy(keyframes = k.keyframes.map { if (it.start == f) it.copy(elements = emptyList(), tween = null) else it }) else k
        }
    }

    /** Sets the tween of the key at this frame by [f] of it (a new key gets a default tween first). */
    fun setTweenProps(f: (Tween) -> Tween) = editKey { it.copy(tween = f(it.tween ?: Tween())) }

    /** Gives the tween at this frame its own [ease] for [prop]; null returns it to the common ease. */
    fun setTweenPropEase(prop: TweenProp, ease: Ease?) = editKey { k ->
        k.tween?.let { t -> k.copy(tween = t.copy(propEases = if (ease == null) t.propEases - prop else t.propEases + (prop to ease))) } ?: k
    }

    private fun editKey(f: (Keyframe) -> Keyframe) {
        val frame = state.frame
        if (TimelineOps.keyframeAt(state.layer, frame) == null || lockedAt(state.layerId)) return
        editLayer(state.layerId) { l -> TimelineOps.keyframeAt(l, frame)?.let { kf -> l.copy(keyframes = l.keyframes.map { if (it === kf) f(it) else it }) } ?: l }
    }

    /** Edits the onion skin fields of the document; steps of the same [merge] key undo together. */
    fun setOnionSettings(merge: String? = "onion", f: (Document) -> Document) = edit(merge, f)

    /** Labels [frame] of the scene [name]; a blank name removes its label. Labels stay in frame order. */
    fun setLabel(frame: Int, name: String) = editScene { sc ->
        sc.copy(labels = (sc.labels.filter { it.frame != frame } + listOfNotNull(FrameLabel(frame, name).takeIf { name.isNotBlank() }))
            .sortedWith(SetLabelFrameComparator()))
    }

    /** Moves the labels at [from] and later by [by] frames (not before [from]); where two meet, the first stays. */
    fun shiftLabels(from: Int, by: Int) = editScene { sc ->
        sc.copy(labels = sc.labels.map { if (it.frame >= from) it.copy(frame = maxOf(from, it.frame + by)) else it }
            .sortedWith(ShiftLabelsFrameComparator()).distinctBy { it.frame })
    }

    private fun editScene(f: (Scene) -> Scene) = edit { d -> d.copy(scenes = d.scenes.map { if (it.id == state.sceneId) f(it) else it }) }

    /** The key with a sound at this frame of the current layer. */
    fun soundKey(): Keyframe? = TimelineOps.keyframeAt(state.layer, state.frame)?.takeIf { it.sound != null }

    // ── Frame blocks ─────────────────────────────────────────────────────────────

    /**
     * Moves the selected block [frames] later and [rows] rows down among the non-folder layers
     * (timeline rows, top first), over what is there. Refused past either end or onto a locked layer.
     */
    fun moveFrames(frames: Int, rows: Int) {
        val r = state.range ?: return
        val movable = state.scene.layers.filter { it.type != LayerType.FOLDER }
        val from = movable.filter { it.id in r.layerIds }
        val to = from.map { movable.getOrNull(movable.indexOf(it) + rows) ?: return }
        if (r.from + frames < 0 || (frames == 0 && rows == 0) || (from + to).any { lockedAt(it.id) }) return
        val len = r.toInclusive - r.from + 1
        editState { s ->
            val cut = from.associate { it.id to slice(it, r.from, r.toInclusive) }
            val doc = s.doc.withLayers(s.sceneId) { ls ->
                var out = ls.map { if (it.id in cut) clear(it, r.from, r.toInclusive) else it }
                for ((a, b) in from.zip(to)) out = out.map { if (it.id == b.id) put(it, cut.getValue(a.id), len, r.from + frames, true) else it }
                out
            }
            s.copy(doc = doc, range = FrameSelection(to.map { it.id }.toSet(), r.from + frames, r.toInclusive + frames))
        }
    }

    /** The selected block with the library items it uses; null when it holds nothing. */
    fun copyFrames(): FrameClipboard? {
        val r = state.range ?: return null
        val layers = state.scene.layers.filter { it.id in r.layerIds && !LayerTree.isContainer(it) }
            .map { it.copy(keyframes = slice(it, r.from, r.toInclusive), parent = null, maskedBy = null) }
        if (layers.all { l -> l.keyframes.all { it.elements.isEmpty() && it.sound == null && it.camera == null } }) return null
        val (symbols, media) = used(state.doc, layers)
        return FrameClipboard(layers, r.toInclusive - r.from + 1, media, symbols)
    }

    /** [copyFrames], then the block is emptied. */
    fun cutFrames(): FrameClipboard? {
        val c = copyFrames() ?: return null
        val r = state.range ?: return null
        if (c.layers.any { lockedAt(it.id) }) return null
        edit { d -> d.withLayers(state.sceneId) { ls -> ls.map { if (it.id in r.layerIds) clear(it, r.from, r.toInclusive) else it } } }
        return c
    }

    /**
     * How many layers of [c] would have no layer to go to: [pasteFrames] fills the non-folder
     * layers from the current one down.
     */
    fun pasteShortage(c: FrameClipboard): Int = maxOf(0, c.layers.size - pasteTargets(state.scene.layers).size)

    /**
     * Pastes [c] at this frame into the layers from the current one down: over what is there
     * ([overwrite]) or pushing it later. Layers of [c] past the bottom get new layers there when
     * [create]. Its symbols come in by [policy]. The pasted block becomes the selected range.
     */
    fun pasteFrames(c: FrameClipboard, overwrite: Boolean, create: Boolean, policy: Editor.RepeatPolicy) {
        val targets = pasteTargets(state.scene.layers).take(c.layers.size)
        if (targets.any { lockedAt(it.id) }) return
        editState { s ->
            val (d, map) = importLibrary(s.doc, c.symbols, c.media, policy, null)
            val ids = ArrayList<String>()
            val doc = d.withLayers(s.sceneId) { ls ->
                var out = ls
                c.layers.forEachIndexed { i, cl ->
                    val keys = remap(cl, map).keyframes
                    val t = targets.getOrNull(i)
                    if (t != null) out = out.map { if (it.id == t.id) put(it, keys, c.length, s.frame, overwrite) else it }
                    else if (create) out = out + Layer(Ids.next("ly"), cl.name, cl.type, keys.map { it.copy(start = it.start + s.frame) })
                    else return@forEachIndexed
                    ids += t?.id ?: out.last().id
                }
                out
            }
            s.copy(doc = doc, range = FrameSelection(ids.toSet(), s.frame, s.frame + c.length - 1))
        }
    }

    private fun pasteTargets(ls: List<Layer>): List<Layer> {
        val movable = ls.filter { it.type != LayerType.FOLDER }
        return movable.drop(maxOf(0, movable.indexOfFirst { it.id == state.layerId }))
    }

    /** The keys of [l] in frames [from]..[to], cut at the ends and moved to start at 0. */
    private fun slice(l: Layer, from: Int, to: Int): List<Keyframe> =
        splitAt(splitAt(l, from), to + 1).keyframes.filter { it.start in from..to }.map { it.copy(start = it.start - from) }

    /** [l] with frames [from]..[to] left empty. */
    private fun clear(l: Layer, from: Int, to: Int): Layer =
        splitAt(splitAt(l, from), to + 1).let { k -> k.copy(keyframes = k.keyframes.filter { it.start !in from..to }) }

    /** [l] with [keys] (from 0, [len] frames) put at [at]: over what is there, or pushing it later. */
    private fun put(l: Layer, keys: List<Keyframe>, len: Int, at: Int, overwrite: Boolean): Layer {
        val base = if (overwrite) clear(l, at, at + len - 1)
                   else splitAt(l, at).let { k -> k.copy(keyframes = k.keyframes.map { if (it.start >= at) it.copy(start = it.start + len) else it }) }
        return base.copy(keyframes = (base.keyframes + keys.map { it.copy(start = it.start + at) }).sortedBy { it.start })
    }

    // ── Layers ───────────────────────────────────────────────────────────────────

    /**
     * Adds a layer of [type] above the current one, or first inside it when it is a folder, and
     * makes it current; its id. Layers are listed top row first.
     */
    fun addLayer(type: LayerType = LayerType.NORMAL): String {
        val cur = state.layer
        val id = Ids.next("ly")
        val name = (if (type == LayerType.FOLDER) L("Folder", "Папка") else L("Layer", "Слой")) + " " + (state.scene.layers.size + 1)
        val layer = Layer(id, name, type, parent = if (LayerTree.isContainer(cur)) cur.id else cur.parent)
        editState { s ->
            s.copy(doc = s.doc.withLayers(s.sceneId) { ls -> (ls.indexOfFirst { it.id == cur.id }.coerceAtLeast(0) + if (layer.parent == cur.id) 1 else 0).let { i -> ls.take(i) + layer + ls.drop(i) } }, layerId = id)
        }
        return id
    }

    /** Deletes the layer [id] with the layers inside it; the last drawing layer stays. */
    fun deleteLayer(id: String) {
        val ls = state.scene.layers
        val gone = LayerTree.descendants(ls, id).map { it.id }.toSet() + id
        if (ls.none { it.id !in gone && drawable(it) }) return showMessage(L("The last layer can't be deleted", "Последний слой удалить нельзя"))
        edit { d -> d.withLayers(state.sceneId) { it.filter { l -> l.id !in gone }.map { l -> if (l.maskedBy in gone) l.copy(maskedBy = null) else l } } }
    }

    fun updateLayer(layerId: String, f: (Layer) -> Layer) = editLayer(layerId, null, f)

    /** [updateLayer] of the current layer's frames and keys; refused on a locked layer, as [addKeyframe] is. */
    fun updateFrames(f: (Layer) -> Layer) {
        if (!lockedAt(state.layerId)) editLayer(state.layerId, null, f)
    }

    /** Clips the layer [layerId] by the mask layer [maskId]; null = no mask. */
    fun setLayerMask(layerId: String, maskId: String?) = editLayer(layerId) { it.copy(maskedBy = maskId) }

    // ── Camera and guides ────────────────────────────────────────────────────────

    /** Gives the scene a camera framing the stage when it has none; false inside a symbol. */
    fun ensureCamera(merge: String): Boolean {
        val st = state
        if (st.editingSymbol) return false
        if (st.scene.layers.any { it.type == LayerType.CAMERA }) return true
        val cam = CameraState(st.doc.width / 2.0, st.doc.height / 2.0)
        val key = Keyframe(0, maxOf(st.scene.length, st.frame + 1), emptyList(), camera = cam)
        edit(merge) { d -> d.withLayers(st.sceneId) { listOf(Layer(Ids.next("ly"), L("Camera", "Камера"), LayerType.CAMERA, listOf(key))) + it } }
        return true
    }

    /** Sets the camera at this frame to [cam], keying it there (the camera glides between keys). */
    fun setCamera(cam: CameraState, merge: String? = null) {
        val l = state.scene.layers.firstOrNull { it.type == LayerType.CAMERA } ?: return
        updateCamera(l.id, merge) { cam }
    }

    /** Sets the camera of the camera layer [id] at this frame to [f] of its value there. */
    fun updateCamera(id: String, f: (CameraState) -> CameraState) = updateCamera(id, null, f)

    private fun updateCamera(id: String, merge: String?, f: (CameraState) -> CameraState) {
        val frame = state.frame
        if (lockedAt(id)) return
        editLayer(id, merge) { l ->
            val now = FrameEvaluator.cameraAt(Scene("", "", listOf(l)), frame)
            val prev = l.keyframes.lastOrNull { it.start <= frame }
            val next = l.keyframes.firstOrNull { it.start > frame }
            val k = when {
                prev == null -> l.copy(keyframes = listOf(Keyframe(frame, (next?.start ?: frame + 1) - frame, emptyList())) + l.keyframes)
                frame >= prev.end -> splitAt(l.copy(keyframes = l.keyframes.map { if (it === prev) it.copy(length = frame + 1 - it.start) else it }), frame)
                else -> splitAt(l, frame)
            }
            val value = f(now ?: prev?.camera ?: CameraState(state.doc.width / 2.0, state.doc.height / 2.0)).copy(id = "")
            k.copy(keyframes = k.keyframes.map { if (it.start == frame) it.copy(camera = value) else it })
        }
    }

    /** Deletes the brushes' construction lines (ids starting with [Parts.GUIDE]) from every key of the level. */
    fun removeGuideLines() = edit { d ->
        d.withLayers(state.sceneId) { ls -> ls.map { l -> l.copy(keyframes = l.keyframes.map { k -> k.copy(elements = k.elements.filterNot { it.id.startsWith(Parts.GUIDE) }) }) } }
    }

    fun addGuide(vertical: Boolean, pos: Double) = edit { it.copy(guides = it.guides + Guide(vertical, pos)) }

    fun moveGuide(index: Int, pos: Double) = edit { d -> d.copy(guides = d.guides.mapIndexed { i, g -> if (i == index) g.copy(pos = pos) else g }) }

    fun removeGuide(index: Int) = edit { d -> d.copy(guides = d.guides.filterIndexed { i, _ -> i != index }) }
}
