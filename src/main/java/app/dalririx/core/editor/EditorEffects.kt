/*
 * Particles and lights in the editor: the particle tool's settings and presets (for the selected
 * emitter, else for the next one), emitters placed or made from a shape, particle sprites drawn in
 * a symbol of their own, ready effects brought in; the light tool's settings, presets, targets
 * and exclusions.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightPresets
import app.dalririx.core.model.LightTarget
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.PathData
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2

abstract class EditorEffects(doc: Document) : EditorPoints(doc) {
    /**
     * A scratch editor of its own (the particle builder's preview): particle and light settings
     * go to the document's only emitter or light even when it is not selected.
     */
    var sandbox: Boolean = false

    // ── Particles ────────────────────────────────────────────────────────────────

    /** The emitter the particle settings edit: [particleTarget], or in a [sandbox] the only one. */
    private val emitter: ParticleElement?
        get() = particleTarget ?: currentElements().filterIsInstance<ParticleElement>().singleOrNull()?.takeIf { sandbox }

    /**
     * Changes the particle settings by [f]: the shown part of the emitter being edited (an
     * undoable edit, merged by [merge]; a preset's effect is then marked changed), else the
     * settings the next emitter gets.
     */
    fun setParticles(merge: String?, f: (ParticleSettings) -> ParticleSettings) {
        val e = emitter ?: return update { it.copy(particles = f(it.particles)) }
        val part = state.particlePart
        editElements(merge) { els -> els.map { if (it.id != e.id) it else e.withPartSettings(part, f(e.partSettings(part))).let { n -> n.copy(presetEdited = n.preset != null && n != e || e.presetEdited) } } }
    }

    /** The preset [id] on the shown part of the edited emitter, else on the settings of the next one. */
    fun applyParticlePreset(id: String) {
        val p = ParticlePresets.byId(id) ?: return
        val e = emitter ?: return update { it.copy(particles = p.settings, particlePreset = id) }
        editElements { els -> els.map { if (it.id != e.id) it else e.withPartSettings(state.particlePart, p.settings).copy(preset = id, presetEdited = false) } }
    }

    /** A built-in shape as the particles' sprite: a white symbol of it in the library. */
    fun useParticleShape(shapeId: String) {
        val shape = ParticleShapes.all.firstOrNull { it.id == shapeId } ?: return
        val key = "sprite-" + System.nanoTime()
        val id = addSymbol(shape.title, listOf(ShapeElement(Ids.next("sh"), fills = listOf(Fill(Ids.next("fl"), 0xFFFFFFFF.toInt(), shape.path)))), key)
        setParticles(key) { it.copy(look = ParticleLook.SPRITE, spriteSymbol = id) }
    }

    /** A new emitter over the selected shape, emitting from its edge or its area ([mode]); it is selected. */
    fun emitterFromSelectionShape(mode: EmitPathMode) {
        val shape = selectedElements().filterIsInstance<ShapeElement>().firstOrNull() ?: return
        val paths = (shape.fills.map { it.path }.ifEmpty { shape.strokes.map { it.path } }).map { it.mapped(shape.transform) }
        val r = paths.mapNotNull { it.bounds() }.reduceOrNull { a, b -> a.union(b) } ?: return
        val c = centre(r)
        val path = PathData(paths.flatMap { it.cmds }).mapped(Affine.translate(-c.x, -c.y))
        val s = state.particles.copy(shape = EmitShape.PATH, emitPath = path, emitPathMode = mode)
        if (canEdit()) editState { placed(it, listOf(ParticleElement(Ids.next("pe"), Affine.translate(c.x, c.y), s, preset = it.particlePreset))) }
    }

    /**
     * Starts drawing a particle sprite in a new symbol, which is entered ([EditorState.particleDrawing]
     * set; [fromConstructor] when the particle builder asked). Returns it.
     */
    fun drawParticle(fromConstructor: Boolean = false): ParticleDrawing? {
        val n = state.doc.library.symbols.size + 1
        val id = addSymbol(L("Particle", "Частица") + " $n", emptyList(), null)
        return drawIn(id, fromConstructor)
    }

    /** Enters the sprite symbol of the particle settings again; false when they have none. */
    fun editParticleDrawing(): Boolean {
        val id = (emitter?.partSettings(state.particlePart) ?: state.particles).spriteSymbol ?: return false
        if (state.doc.library.symbol(id) == null) return false
        return drawIn(id, false) != null
    }

    /** Redraws the particle builder's sprite [symbol]; it and the [symbols] it uses come into the library when missing. */
    fun editParticleSymbol(symbol: Symbol, symbols: List<Symbol>): ParticleDrawing? {
        edit { d -> importLibrary(d, (symbols + symbol).distinctBy { it.id }, emptyList(), Editor.RepeatPolicy.REUSE, null).first }
        return drawIn(symbol.id, true)
    }

    /**
     * Ends drawing a particle sprite: back on the stage; a sprite not asked for by the builder
     * becomes the particles' sprite. Returns the drawing ended, null when none was.
     */
    fun finishParticleDrawing(): ParticleDrawing? {
        val pd = state.particleDrawing ?: return null
        repeat(state.editStack.size) { exitSymbol() }
        update { it.copy(particleDrawing = null) }
        if (!pd.fromConstructor) setParticles("sprite") { it.copy(look = ParticleLook.SPRITE, spriteSymbol = pd.symbolId) }
        return pd
    }

    /** The selection, centred on its middle, as a new sprite symbol for the particles; its id, null with nothing selected. */
    fun particleSpriteFromSelection(): String? {
        val sel = selectedElements().ifEmpty { return null }
        val c = sel.mapNotNull(::boundsOf).reduceOrNull { a, b -> a.union(b) }?.let(::centre) ?: Vec2.ZERO
        val key = "sprite-" + System.nanoTime()
        val id = addSymbol(L("Particle", "Частица") + " ${state.doc.library.symbols.size + 1}", sel.map { it.withTransform(Affine.translate(-c.x, -c.y) * it.transform) }, key)
        setParticles(key) { it.copy(look = ParticleLook.SPRITE, spriteSymbol = id) }
        return id
    }

    /**
     * Brings in a ready [effect] with the [symbols] and [media] it uses: it takes the place of the
     * edited emitter's effect, else goes to the middle of the stage. Returns each added media item
     * with its file name in [media].
     */
    fun useParticleEffect(effect: ParticleElement, symbols: List<Symbol>, media: List<MediaItem>): List<Pair<MediaItem, String>> {
        val items = media.filter { m -> state.doc.library.media.none { it.id == m.id } }
            .map { it.copy(file = "media/${it.id}." + it.file.substringAfterLast('.', "png")) to it.file }
        val old = emitter
        if (!canEdit()) return emptyList()
        editState { s ->
            val (d, map) = importLibrary(s.doc, symbols, items.map { it.first }, Editor.RepeatPolicy.COPY, null)
            val fx = remap(Layer("", "", keyframes = listOf(Keyframe(0, 1, listOf(effect)))), map).keyframes[0].elements[0] as ParticleElement
            val t = s.copy(doc = d)
            if (old != null) t.copy(doc = t.withElements { els -> els.map { if (it.id == old.id) fx.copy(id = old.id, affine = old.affine) else it } })
            else placed(t, listOf(fx.copy(id = Ids.next("pe"), affine = s.editMatrix.inverse().apply(Vec2(d.width / 2.0, d.height / 2.0)).let { Affine.translate(it.x, it.y) })))
        }
        return items
    }

    /** Places a new emitter of the current settings at [at], emitting along [angle] (radians) when given; it is selected. */
    internal fun addEmitter(at: Vec2, angle: Double?) {
        val st = state
        val turn = angle?.let { it - Math.toRadians(st.particles.direction) } ?: 0.0
        if (canEdit()) editState { placed(it, listOf(ParticleElement(Ids.next("pe"), Affine.translate(at.x, at.y) * Affine.rotate(turn), st.particles, preset = st.particlePreset, stage = st.particleStage))) }
    }

    private fun addSymbol(name: String, elements: List<Element>, merge: String?): String {
        val id = Ids.next("sy")
        val layer = Layer(Ids.next("ly"), L("Layer", "Слой") + " 1", keyframes = if (elements.isEmpty()) emptyList() else listOf(Keyframe(0, 1, elements)))
        edit(merge) { d -> d.copy(library = d.library.copy(symbols = d.library.symbols + Symbol(id, name, listOf(layer)))) }
        return id
    }

    private fun drawIn(symbolId: String, fromConstructor: Boolean): ParticleDrawing? {
        editSymbol(symbolId)
        if (state.sceneId != symbolId) return null
        update { it.copy(particleDrawing = ParticleDrawing(symbolId, fromConstructor)) }
        return state.particleDrawing
    }

    // ── Lights ───────────────────────────────────────────────────────────────────

    /** The light the light settings edit: [selectedLight], or in a [sandbox] the only one. */
    private val light: LightElement?
        get() = selectedLight ?: currentElements().filterIsInstance<LightElement>().singleOrNull()?.takeIf { sandbox }

    /**
     * Changes the edited light by [f] (an undoable edit merged by [merge]; a preset's light is
     * then marked changed), else the tool's light for the next one.
     */
    fun setLight(merge: String?, f: (LightElement) -> LightElement) = editLight(merge) { l -> f(l).let { n -> if (n != l && n.preset != null) n.copy(presetEdited = true) else n } }

    /** The preset [id] on the edited light (keeping its place, targets and exclusions), else on the tool's light. */
    fun applyLightPreset(id: String) {
        val p = LightPresets.byId(id) ?: return
        editLight(null) { l -> p.light.copy(id = l.id, transform = l.transform, targets = l.targets, exclude = l.exclude, pivot = l.pivot) }
    }

    /** A saved light's settings on the edited light (or the tool's), keeping its place, targets and exclusions. */
    fun useLightSettings(l: LightElement) =
        editLight(null) { c -> l.copy(id = c.id, transform = c.transform, targets = c.targets, exclude = c.exclude, pivot = c.pivot) }

    /** The part of their targets that new targets get lit. */
    fun setLightPart(part: LightPart) = update { it.copy(lightPart = part) }

    fun setLightTargetPart(targetId: String, part: LightPart) =
        editLight(null) { l -> l.copy(targets = l.targets.map { if (it.id == targetId) it.copy(part = part) else it }) }

    /** Adds the layer or element [id] to the edited light's targets (lit in [EditorState.lightPart]), or removes it. */
    fun toggleLightTarget(kind: LightTargetKind, id: String) = editLight(null) { l ->
        if (l.targets.any { it.id == id }) l.copy(targets = l.targets.filter { it.id != id }) else l.copy(targets = l.targets + LightTarget(id, kind, state.lightPart))
    }

    fun toggleLightExclude(id: String) = editLight(null) { l -> l.copy(exclude = if (id in l.exclude) l.exclude - id else l.exclude + id) }

    /** What a light target is called: the layer's name, or the element's kind and its layer. */
    fun lightTargetName(id: String): String {
        val st = state
        st.scene.layers.firstOrNull { it.id == id }?.let { return it.name }
        for (l in st.scene.layers) {
            val e = elementsOf(l, st.frame).firstOrNull { it.id == id } ?: continue
            val kind = when (e) {
                is ShapeElement -> L("Drawing", "Рисунок")
                is TextElement -> e.text.take(20).ifBlank { L("Text", "Текст") }
                is BitmapElement -> L("Picture", "Картинка")
                is InstanceElement -> st.doc.library.symbol(e.symbolId)?.name ?: L("Symbol", "Символ")
                is ParticleElement -> L("Particles", "Частицы")
                is LightElement -> L("Light", "Свет")
            }
            return "$kind · ${l.name}"
        }
        return id
    }

    /** The lights on the visible layers of this frame. */
    fun lightsOnFrame(): List<LightElement> =
        state.scene.layers.filter { it.visible }.flatMap { elementsOf(it, state.frame) }.filterIsInstance<LightElement>()

    /** Places a light of the tool's settings at [at], pointing along [angle] (radians) when given; it is selected. */
    internal fun addLight(at: Vec2, angle: Double?) {
        val l = state.light.copy(id = Ids.next("li"), transform = Affine.translate(at.x, at.y) * Affine.rotate(angle ?: 0.0))
        if (canEdit()) editState { placed(it, listOf(l)) }
    }

    private fun editLight(merge: String?, f: (LightElement) -> LightElement) {
        val l = light ?: return update { it.copy(light = f(it.light)) }
        editElements(merge) { els -> els.map { if (it.id == l.id) f(l) else it } }
    }
}
