/*
 * Text on the stage, the library's symbols (made from the selection, editing in place,
 * duplicating), sprites and media brought into the document, and the element clipboard. Symbols
 * coming from elsewhere go through importLibrary, which settles clashes with the library by an
 * Editor.RepeatPolicy.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.Planar
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Sound
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2

abstract class EditorLibrary(doc: Document) : EditorSelection(doc) {
    // ── Text ─────────────────────────────────────────────────────────────────────

    /** Adds an empty text at [at] in the current style and fill colour and selects it; its id, or null when refused. */
    fun addText(at: Vec2, boxWidth: Double?, merge: String): String? {
        if (!canEdit()) return null
        val t = TextElement(Ids.next("tx"), Affine.translate(at.x, at.y), "", state.textStyle.copy(color = state.fillColor), boxWidth)
        editState(merge) { s -> placed(s, listOf(t)) }
        return t.id
    }

    fun setText(id: String, text: String, merge: String?) = editText(id, merge) { it.copy(text = text) }

    /** Ends editing the text [id]: a blank text is dropped (a new one leaves no undo step). */
    fun finishText(id: String, merge: String?) {
        val t = currentElements().firstOrNull { it.id == id } as? TextElement ?: return
        if (t.text.isBlank()) editElements(merge) { els -> els.filter { it.id != id } }
    }

    /** Wraps the text [id] at [width]; null = no wrapping. */
    fun setTextBox(id: String, width: Double?, merge: String? = null) = editText(id, merge) { it.copy(boxWidth = width) }

    /** Replaces the text [id] by a drawing filled with its letter outlines [shapes] (rings in the text's space). */
    fun textToShapes(id: String, shapes: List<List<Vec2>>) {
        val t = currentElements().firstOrNull { it.id == id } as? TextElement ?: return
        val shape = ShapeElement(Ids.next(Parts.DRAWING), t.transform, listOf(Fill(Ids.next("fl"), t.style.color, Planar.toPath(shapes))), pivot = t.pivot)
        if (editElements { els -> els.map { if (it.id == id) shape else it } }) select(setOf(shape.id))
    }

    private fun editText(id: String, merge: String?, f: (TextElement) -> TextElement) {
        editElements(merge) { els -> els.map { if (it.id == id && it is TextElement) f(it) else it } }
    }

    // ── Symbols ──────────────────────────────────────────────────────────────────

    /** Edits the symbol of the instance [instanceId] in place; false when that is no instance or would nest a symbol in itself. */
    fun enterSymbol(instanceId: String): Boolean {
        val st = state
        val inst = currentElements().firstOrNull { it.id == instanceId } as? InstanceElement ?: return false
        val sym = st.doc.library.symbol(inst.symbolId) ?: return false
        if (sym.id == st.sceneId || st.editStack.any { it.sceneId == sym.id }) return false
        update { it.enter(sym.id, FrameEvaluator.symbolFrame(inst, sym, it.layer, it.frame), it.editStack + EditLevel(it.sceneId, it.frame, it.layerId, inst.transform)) }
        return true
    }

    /** Goes one level up from the symbol being edited. */
    fun exitSymbol() {
        val up = state.editStack.lastOrNull() ?: return
        update { it.enter(up.sceneId, up.frame, it.editStack.dropLast(1)).copy(layerId = up.layerId) }
    }

    /** Edits the library symbol [symbolId], shown in the middle of the stage. */
    fun editSymbol(symbolId: String) {
        val st = state
        if (st.doc.library.symbol(symbolId) == null) return
        val root = st.editStack.firstOrNull() ?: EditLevel(st.sceneId, st.frame, st.layerId, Affine.IDENTITY)
        update { it.enter(symbolId, 0, listOf(root.copy(matrix = Affine.translate(st.doc.width / 2.0, st.doc.height / 2.0)))) }
    }

    private fun EditorState.enter(levelId: String, frame: Int, stack: List<EditLevel>) = copy(
        sceneId = levelId, frame = frame, editStack = stack, layerId = "", selection = emptySet(), parts = emptySet(),
        others = emptySet(), range = null, pointTarget = null,
    )

    /** Adds a copy of the symbol [symbolId] to the library, after it. */
    fun duplicateSymbol(symbolId: String) {
        edit { d ->
            val s = d.library.symbol(symbolId) ?: return@edit d
            val copy = s.copy(id = Ids.next("sy"), name = s.name + L(" copy", " копия"))
            d.copy(library = d.library.copy(symbols = d.library.symbols.flatMap { if (it.id == symbolId) listOf(it, copy) else listOf(it) }))
        }
    }

    /**
     * "To symbol": the selection moves into a new library symbol, centred on its middle, and one
     * instance of it, selected, stands in its place (on top of the current layer), so the stage
     * looks the same. One undo step; refused, with a message, when [canEdit] says no. The symbol's
     * id, or null.
     */
    fun toSymbol(): String? {
        if (!hasSelection || !canEdit()) return null
        val c = selectionBounds()?.let(::centre) ?: Vec2.ZERO
        val els = selectionTaken("").map { it.withTransform(Affine.translate(-c.x, -c.y) * it.transform) }
        val sym = Symbol(Ids.next("sy"), L("Symbol", "Символ") + " ${state.doc.library.symbols.size + 1}",
            listOf(Layer(Ids.next("ly"), L("Layer", "Слой") + " 1", keyframes = listOf(Keyframe(0, 1, els)))))
        editState { s ->
            val d = withSelection(s, { null }) { e, ids -> Parts.without(e, ids) }
            placed(s.copy(doc = d.copy(library = d.library.copy(symbols = d.library.symbols + sym))), listOf(InstanceElement(Ids.next("in"), Affine.translate(c.x, c.y), sym.id)))
        }
        return sym.id
    }

    /** Selects the instances of the library symbol [symbolId] at this frame of the current layer. */
    fun selectSymbol(symbolId: String) =
        select(currentElements().filter { it is InstanceElement && it.symbolId == symbolId }.map { it.id }.toSet())

    /** Whether any of [symbols] has the id of a different library symbol. */
    fun hasConflicts(symbols: List<Symbol>): Boolean = symbols.any { s -> state.doc.library.symbol(s.id).let { it != null && it != s } }

    // ── Sprites and media ────────────────────────────────────────────────────────

    /**
     * Brings a sprite's [symbols] and [media] into the library (new symbols in [folder]); returns
     * the id its root symbol has there and each added media item with its file name in the sprite.
     */
    fun addSpriteItems(rootId: String, symbols: List<Symbol>, media: List<MediaItem>, policy: Editor.RepeatPolicy, folder: String): Pair<String, List<Pair<MediaItem, String>>> {
        val items = newMedia(media)
        var map: Map<String, String> = emptyMap()
        edit { d -> importLibrary(d, symbols, items.map { it.first }, policy, folder).also { map = it.second }.first }
        return (map[rootId] ?: rootId) to items
    }

    /**
     * Brings a sprite in as layers: the root symbol's layers go into a new folder [name] above
     * the current layer, starting at this frame; the other symbols and [media] into the library.
     */
    fun placeSpriteLayers(name: String, rootId: String, symbols: List<Symbol>, media: List<MediaItem>, policy: Editor.RepeatPolicy, folder: String): List<Pair<MediaItem, String>> {
        val root = symbols.firstOrNull { it.id == rootId } ?: return emptyList()
        val items = newMedia(media)
        editState { s ->
            val (d, map) = importLibrary(s.doc, symbols - root, items.map { it.first }, policy, folder)
            val folderId = Ids.next("ly")
            val ids = root.layers.associate { it.id to Ids.next("ly") }
            val layers = listOf(Layer(folderId, name, LayerType.FOLDER, parent = s.layer.parent)) + root.layers.map { l ->
                remap(l, map).let { it.copy(id = ids.getValue(l.id), parent = l.parent?.let(ids::get) ?: folderId,
                    maskedBy = l.maskedBy?.let(ids::get), keyframes = it.keyframes.map { k -> k.copy(start = k.start + s.frame) }) }
            }
            s.copy(doc = d.withLayers(s.sceneId) { ls -> ls.indexOfFirst { it.id == s.layerId }.coerceAtLeast(0).let { i -> ls.take(i) + layers + ls.drop(i) } })
        }
        return items
    }

    /** Adds the image [item] to the library and places it in the middle of the stage. */
    fun addImage(item: MediaItem) {
        val place = canEdit()
        editState { s ->
            val d = s.doc.copy(library = s.doc.library.copy(media = s.doc.library.media + item))
            if (place) placed(s.copy(doc = d), listOf(picture(s, item))) else s.copy(doc = d)
        }
    }

    /** Places the library image [mediaId] in the middle of the stage. */
    fun placeImage(mediaId: String) {
        val item = state.doc.library.media.firstOrNull { it.id == mediaId } ?: return
        if (canEdit()) editState { s -> placed(s, listOf(picture(s, item))) }
    }

    /** Adds the sound [item] to the library (when new) and starts it at this frame on a new audio layer. */
    fun addSound(item: MediaItem) {
        edit { d ->
            val lib = if (d.library.media.any { it.id == item.id }) d.library else d.library.copy(media = d.library.media + item)
            val frames = maxOf(1, Math.ceil(item.durationMs * d.fps / 1000.0).toInt())
            val key = Keyframe(state.frame, frames, emptyList(), sound = Sound(item.id))
            d.copy(library = lib).withLayers(state.sceneId) { it + Layer(Ids.next("ly"), item.name, LayerType.AUDIO, listOf(key)) }
        }
    }

    // ── Element clipboard ────────────────────────────────────────────────────────

    /** The selected elements of the current layer with the library items they use; null when none. */
    fun copySelection(): ElementClipboard? {
        val els = selectedElements().ifEmpty { return null }
        val (symbols, media) = used(state.doc, listOf(Layer("", "", keyframes = listOf(Keyframe(0, 1, els)))))
        return ElementClipboard(els, media, symbols)
    }

    /** Pastes [c] where it was copied, on the current layer, new ids, selected; clashing symbols are reused. */
    fun pasteInPlace(c: ElementClipboard) {
        if (!canEdit()) return
        editState { s ->
            val (d, map) = importLibrary(s.doc, c.symbols, c.media.filter { m -> s.doc.library.media.none { it.id == m.id } }, Editor.RepeatPolicy.REUSE, null)
            placed(s.copy(doc = d), c.elements.map { e -> remap(e, map).let { withId(it, Ids.next(it.id.take(2))) } })
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    /** [s] with [els] added at this frame of the current layer, and selected. */
    protected fun placed(s: EditorState, els: List<Element>): EditorState = s.copy(
        doc = s.doc.withLayers(s.sceneId) { ls -> ls.map { if (it.id == s.layerId) keyed(it, s.frame) { e -> e + els } else it } },
        selection = els.map { it.id }.toSet(), parts = emptySet(), others = emptySet(),
    )

    /** A picture of [item] centred on the stage. */
    private fun picture(s: EditorState, item: MediaItem): BitmapElement {
        val c = s.editMatrix.inverse().apply(Vec2(s.doc.width / 2.0, s.doc.height / 2.0))
        return BitmapElement(Ids.next("bm"), Affine.translate(c.x - item.width / 2.0, c.y - item.height / 2.0), item.id)
    }

    /** The items of [media] the library lacks, each with a file path of the project, paired with its own file name. */
    private fun newMedia(media: List<MediaItem>): List<Pair<MediaItem, String>> =
        media.filter { m -> state.doc.library.media.none { it.id == m.id } }
            .map { it.copy(file = "media/${it.id}." + it.file.substringAfterLast('.', "png")) to it.file }

    /**
     * [doc] with [symbols] and [media] added to the library. A symbol whose id the library holds
     * with other content is settled by [policy]: REUSE keeps the library's, REPLACE puts the new
     * one in its place, COPY adds it under a new id. New symbols go into [folder] when given.
     * Returns the document and the new ids of copied symbols (old id → new id).
     */
    protected fun importLibrary(doc: Document, symbols: List<Symbol>, media: List<MediaItem>, policy: Editor.RepeatPolicy, folder: String?): Pair<Document, Map<String, String>> {
        val lib = doc.library
        val map = HashMap<String, String>()
        val replaced = HashMap<String, Symbol>()
        val added = ArrayList<Symbol>()
        for (s in symbols) {
            val old = lib.symbol(s.id)
            when {
                old == null -> added += s.copy(folder = folder ?: s.folder)
                old == s || policy == Editor.RepeatPolicy.REUSE -> {}
                policy == Editor.RepeatPolicy.REPLACE -> replaced[s.id] = s
                else -> Ids.next("sy").let { map[s.id] = it; added += s.copy(id = it, folder = folder ?: s.folder) }
            }
        }
        fun fix(s: Symbol) = s.copy(layers = s.layers.map { remap(it, map) })
        val syms = lib.symbols.map { replaced[it.id]?.let(::fix) ?: it } + added.map(::fix)
        return doc.copy(library = lib.copy(symbols = syms, media = lib.media + media.filter { m -> lib.media.none { it.id == m.id } })) to map
    }

    /** [l] with references to symbols renamed by [map]. */
    protected fun remap(l: Layer, map: Map<String, String>): Layer =
        if (map.isEmpty()) l else l.copy(keyframes = l.keyframes.map { k -> k.copy(elements = k.elements.map { remap(it, map) }) })

    private fun remap(e: Element, map: Map<String, String>): Element {
        fun fix(p: ParticleSettings) = p.spriteSymbol?.let(map::get)?.let { p.copy(spriteSymbol = it) } ?: p
        return when (e) {
            is InstanceElement -> map[e.symbolId]?.let { e.copy(symbolId = it) } ?: e
            is ParticleElement -> e.copy(settings = fix(e.settings), moreParts = e.moreParts.map(::fix))
            else -> e
        }
    }

    private fun withId(e: Element, id: String): Element = when (e) {
        is ShapeElement -> e.copy(id = id)
        is TextElement -> e.copy(id = id)
        is BitmapElement -> e.copy(id = id)
        is InstanceElement -> e.copy(id = id)
        is ParticleElement -> e.copy(id = id)
        is LightElement -> e.copy(id = id)
    }

    /** The symbols (with those they use in turn) and media that [layers] use in [doc]. */
    protected fun used(doc: Document, layers: List<Layer>): Pair<List<Symbol>, List<MediaItem>> {
        val syms = LinkedHashMap<String, Symbol>()
        val media = HashSet<String>()
        fun scan(ls: List<Layer>) {
            for (k in ls.flatMap { it.keyframes }) {
                k.sound?.let { media += it.mediaId }
                for (e in k.elements) {
                    val refs = when (e) {
                        is InstanceElement -> listOf(e.symbolId)
                        is ParticleElement -> e.parts.mapNotNull { it.spriteSymbol }
                        is BitmapElement -> { media += e.mediaId; emptyList() }
                        else -> emptyList()
                    }
                    for (id in refs) if (id !in syms) doc.library.symbol(id)?.let { syms[id] = it; scan(it.layers) }
                }
            }
        }
        scan(layers)
        return syms.values.toList() to doc.library.media.filter { it.id in media }
    }
}
