/*
 * Connects workspace gestures and panel commands to the editor for particle effects, lights and
 * gradient fills. Constructor requests are built from a blank effect, a preset or a saved entry
 * and passed to setConstructor. Drawing a sprite from the constructor leaves a return point in
 * drawReturn, and finishParticleDrawing uses it to rebuild the request. Light and particle presses
 * go through start, move and end helpers that forward to gesture objects and set dragFrom and
 * dragTo only while a new element is being created. The gradient tool keeps the fill being edited
 * in gradTarget and works out its stage handles from the element and gradient matrices.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import app.dalririx.core.draw.HitTest
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.Grab
import app.dalririx.core.editor.LightGesture
import app.dalririx.core.editor.ParticleGesture
import app.dalririx.core.editor.ParticleHandles
import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Rect
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import app.dalririx.data.MyParticles
import app.dalririx.export.Deliver
import app.dalririx.format.MyParticlesStore
import java.io.File

class WorkspaceViewModel(private val editor: Editor) : ViewModel() {

    /**
     * One lazily created instance lasts across presses, so the kind set on down is still readable
     * during move and up.
     */
    private val particleGesture: ParticleGesture by lazy { ParticleGesture(editor) }
    private val lightGesture: LightGesture by lazy { LightGesture(editor) }

    /** Файлы медиа документа по имени файла. */
    internal var media: Map<String, ByteArray> = emptyMap()

    /**
     * Cleared on the next finished drawing even when that drawing did not come from the
     * constructor, so an old return point never reopens the constructor later.
     */
    private var drawReturn: Pair<ConstructorRequest, Int>? = null // конструктор, к которому вернуться после рисования

    /** Завершить рисование частицы и, если рисовали из конструктора, вернуться в него с готовым эффектом. */
    fun finishParticleDrawing() {
        // fit runs before the return point is checked, so the stage is refit after every finished
        // drawing.
        val pd = editor.finishParticleDrawing() ?: return
        fit()
        val ret = drawReturn ?: return
        drawReturn = null
        if (!pd.fromConstructor) return
        val req = ret.first
        val part = ret.second
        // Only the chosen part switches to the sprite look and points at the new symbol; the
        // effect's other parts keep their settings.
        val es = req.effect.partSettings(part).copy(spriteSymbol = pd.symbolId, look = ParticleLook.SPRITE)
        val newEffect = req.effect.withPartSettings(part, es)
        // A one-part wrapper is packaged only to collect the symbols, media and files that the new
        // sprite needs.
        val (item, files) = effectItem(ParticleElement.single("fx", Affine.IDENTITY, es), req.name)
        // Entries from the packaged item replace request entries with the same id, so a redrawn
        // symbol is not listed twice: request symbols a, b plus item b, c give a, new b, c.
        val have = item.symbols.mapTo(HashSet()) { it.id }
        val mHave = item.media.mapTo(HashSet()) { it.id }
        // Files are merged with a map plus, so the item's bytes win for any key already in the
        // request.
        setConstructor(
            req.copy(
                effect = newEffect,
                symbols = req.symbols.filter { it.id !in have } + item.symbols,
                media = req.media.filter { it.id !in mHave } + item.media,
                files = req.files + files,
            ),
        )
    }

    /** Выделение стало спрайтом частицы — сразу включаем инструмент частиц, пользователю остаётся
     *  лишь поставить излучатель нажатием на сцену. */
    fun selectionToParticle() {
        // A null result stops here and leaves the current tool unchanged.
        editor.particleSpriteFromSelection() ?: return
        editor.tool = Tool.PARTICLES
        if (!isOpen(PanelTab.TOOL)) openTab(PanelTab.TOOL)
        editor.showMessage(
            L(
                "Particle ready: tap the stage to place an emitter",
                "Частица готова: нажмите на сцену, чтобы поставить излучатель",
            )
        )
    }

    /** Открыть конструктор с пустым эффектом. */
    fun openConstructorFresh() {
        // No id is passed, the same as for a copy of a saved entry.
        setConstructor(
            ConstructorRequest(
                ParticleElement.single("fx", Affine.IDENTITY, ParticleSettings()),
                emptyList(),
                emptyList(),
                emptyMap(),
                null,
                L("New effect", "Новый эффект"),
            )
        )
    }

    /** Открыть конструктор с эффектом по рецепту. */
    fun openConstructorPreset(p: ParticlePresets.Preset) {
        // The preset id is stored on the element so emitterTitle can later look up the preset's
        // title.
        setConstructor(
            ConstructorRequest(
                ParticleElement.single("fx", Affine.IDENTITY, p.settings, p.id),
                emptyList(),
                emptyList(),
                emptyMap(),
                null,
                p.title,
            )
        )
    }

    /** Открыть конструктор со своим эффектом; при копировании — без id и с пометкой в имени. */
    fun openConstructorMy(e: MyParticlesStore.Entry, copy: Boolean) {
        val name = e.name
        // A copy drops the id and adds a localized suffix, so "Rain" opens as "Rain (copy)";
        // otherwise the entry keeps its id and name.
        setConstructor(
            ConstructorRequest(
                e.item.effect,
                e.item.symbols,
                e.item.media,
                e.files,
                if (copy) null else e.id,
                if (copy) name + L(" (copy)", " (копия)") else name,
            )
        )
    }

    /** Сохранить текущий эффект в «Мои частицы». */
    fun saveToMy(name: String) {
        // The message appears after every save call. No outcome from MyParticles.save is checked.
        val (item, files) = effectItem(currentEffect(), name)
        MyParticles.save(name, item, files)
        editor.showMessage(L("Saved to My particles", "Сохранено в «Мои частицы»"))
    }

    /** Поставить эффект в документ и подгрузить его медиа. */
    fun useEffect(effect: ParticleElement, symbols: List<Symbol>, mediaItems: List<MediaItem>, files: Map<String, ByteArray>) {
        // The editor returns each placed media item with its key into files. Keys missing from
        // files are skipped, so those items get neither bytes nor a bitmap.
        for ((item, key) in editor.useParticleEffect(effect, symbols, mediaItems)) {
            val bs = files[key] ?: continue
            // The bytes are stored under the item's file name even if decoding fails below;
            // bitmaps are keyed by item id instead.
            media = media + (item.file to bs)
            val bitmap: Bitmap? = BitmapFactory.decodeByteArray(bs, 0, bs.size)
            if (bitmap != null) {
                bitmaps = bitmaps + (item.id to bitmap.asImageBitmap())
            }
        }
    }

    /**
     * Places a saved entry in the document using its stored effect, symbols, media and files.
     */
    fun useMy(e: MyParticlesStore.Entry) {
        useEffect(e.item.effect, e.item.symbols, e.item.media, e.files)
    }

    /** Поделиться своим эффектом: копия пакета во временной папке под безопасным именем. */
    fun shareMy(context: Context, e: MyParticlesStore.Entry) {
        val dir = File(context.cacheDir, "export")
        dir.mkdirs()
        // Slash, colon, asterisk, question mark, double quote, angle brackets and pipe each become
        // an underscore, so "Fire/Smoke?" becomes "Fire_Smoke_"; a name that is blank after this
        // falls back to "effect".
        val safe = Regex("[\\/:*?\"<>|]").replace(e.name, "_")
        val fileName = safe.ifBlank { "effect" }
        val out = File(dir, "$fileName.stoonpack")
        // Overwrite is on, so sharing the same name again replaces the earlier cached copy.
        e.file.copyTo(out, true)
        Deliver.share(context, out, "application/x-stoon-pack", e.name)
    }

    /**
     * Both points are set to the press point only when a gesture reports CREATE, and both are
     * cleared on release.
     */
    private var dragFrom: Vec2? = null
    var dragTo: Vec2? = null
        private set

    /** Нажатие инструмента «Свет». */
    private fun lightStart(s: Vec2) {
        // Two tolerances, scaled from 24 and 12, are passed to the gesture's down.
        if (lightGesture.down(s, grabTol(24.0), grabTol(12.0)) == LightGesture.Kind.CREATE) {
            dragFrom = s; dragTo = s
        }
    }

    private fun lightMove(s: Vec2) {
        lightGesture.move(s)
        // Only a creating drag moves dragTo, so dragging an existing light shows no preview.
        if (lightGesture.kind == LightGesture.Kind.CREATE) dragTo = s
    }

    private fun lightEnd() {
        // Drag points are cleared on every release, whatever kind the gesture was.
        lightGesture.up(grabTol(12.0), grabTol(12.0))
        dragFrom = null; dragTo = null
    }

    /** Источники света на текущем кадре (при воспроизведении — пусто). */
    fun lightsShown(): List<LightElement> = if (state.playing) emptyList() else editor.lightsOnFrame()

    /** Рамки целей и исключений выбранного источника света на текущем кадре. */
    fun lightTargetBoxes(): Pair<List<Rect>, List<Rect>> {
        // With no light selected, both lists are empty.
        val l = editor.selectedLight ?: return Pair(emptyList(), emptyList())
        // An element counts when its own id or its layer's id is listed, so listing a layer covers
        // everything on its keyframe at the current frame. Layers without a keyframe there add
        // nothing, and elements without scene bounds are dropped.
        fun bounds(ids: Collection<String>) = state.scene.layers.flatMap { lay ->
            ((TimelineOps.keyframeAt(lay, state.frame)?.elements ?: emptyList()).filter { it.id in ids || lay.id in ids }
                .mapNotNull { el -> HitTest.sceneBounds(el, state.doc.library) })
        }
        // The first list comes from the target ids and the second from the exclusions.
        return bounds(l.targets.map { it.id }) to bounds(l.exclude)
    }

    /** Излучатели частиц среди текущих элементов. */
    fun emitters(): List<ParticleElement> = editor.currentElements().filterIsInstance<ParticleElement>()

    /** Рукояти выбранного эмиттера в инструменте частиц, иначе — пусто. */
    fun particleHandles(): List<ParticleHandles.Handle> {
        // Handles appear only under the particle tool and only when an emitter is selected.
        if (state.tool != Tool.PARTICLES) return emptyList()
        val h = ParticleHandles.scene(editor.selectedEmitter ?: return emptyList(), state.particlePart)
        return h
    }

    /** Подпись эмиттера: по рецепту или своё, внешность и редактированность. */
    fun emitterTitle(e: ParticleElement): String {
        // An unknown or missing preset id leaves p null, and the title then starts with "Own
        // effect". The changed suffix is added only when a preset was found and presetEdited is
        // set.
        val p = e.preset?.let { ParticlePresets.byId(it) }
        val look = when (e.settings.look) {
            ParticleLook.SPRITE -> L("own drawing", "свой рисунок")
            ParticleLook.SOFT -> L("soft", "мягкий")
        }
        return (p?.title ?: L("Own effect", "Свой эффект")) + ", " + look +
                if (p != null && e.presetEdited) L(" (changed)", " (изменено)") else ""
    }

    private fun particleStart(s: Vec2) {
        // Works the same way as lightStart, but uses the particle gesture.
        if (particleGesture.down(s, grabTol(24.0), grabTol(12.0)) == ParticleGesture.Kind.CREATE) {
            dragFrom = s; dragTo = s
        }
    }

    private fun particleMove(s: Vec2) {
        particleGesture.move(s)
        if (particleGesture.kind == ParticleGesture.Kind.CREATE) dragTo = s
    }

    private fun particleEnd() {
        // Unlike the light gesture, up takes a single tolerance here.
        particleGesture.up(grabTol(12.0))
        dragFrom = null; dragTo = null
    }

    /** Цель заливки, которую сейчас правим: (id элемента, id заливки). */
    var gradTarget: Pair<String, String>? by mutableStateOf(null)

    /**
     * -1 means no handle is held; any other value is an index into the list from gradientHandles.
     */
    private var gradHandle: Int = -1
    /**
     * Taken once when a handle is grabbed, from the scene matrix returned by gradScene.
     */
    private var gradG0: Affine? = null // трансформ градиента на старте перетаскивания
    /**
     * Built from System.nanoTime, so each drag gets its own value.
     */
    private var gradMerge: String? = null // общий id правок перетаскивания

    /** Трансформ элемента, градиент в сцене и его вид — если у выбранной заливки есть градиент. */
    private fun gradScene(): Triple<Affine, Affine, GradientKind>? {
        // Returns null when there is no target, the element is not a current shape, the fill is
        // missing or the fill has no gradient.
        val (elemId, fillId) = gradTarget ?: return null
        val e = editor.currentElements().firstOrNull { it.id == elemId } as? ShapeElement ?: return null
        val f = e.fills.firstOrNull { it.id == fillId }
        val g = f?.gradient ?: return null
        // m maps gradient unit space into the scene: the element transform applied after the
        // gradient matrix.
        val m = e.transform.times(g.matrix)
        return Triple(e.transform, m, g.kind)
    }

    fun gradientHandles(): Pair<List<Vec2>, GradientKind>? {
        val (_, m, kind) = gradScene() ?: return null
        // The handles are the unit points (0,0) and (1,0), plus (0,1) for radial or (-1,0)
        // otherwise. With an identity m, a radial gradient gives (0,0), (1,0) and (0,1).
        val handles = mutableListOf(
            m.apply(Vec2(0.0, 0.0)),
            m.apply(Vec2(1.0, 0.0)),
        )
        if (kind == GradientKind.RADIAL) handles.add(m.apply(Vec2(0.0, 1.0))) else handles.add(m.apply(Vec2(-1.0, 0.0)))
        return handles to kind
    }

    /** Нажатие инструмента градиента: взять рукоять или выбрать градиентную заливку. */
    private fun gradStart(s: Vec2) {
        val handleTol = grabTol(24.0)
        val gh = gradientHandles()
        if (gh != null) {
            val (hs, _) = gh
            val hit = Grab.pick(hs, s, handleTol, setOf(0))
            // On a hit, the handle index, the starting scene matrix and a new merge id are stored,
            // and the press ends there.
            if (hit != null) {
                gradHandle = hit
                gradG0 = gradScene()?.second
                gradMerge = "grad-${System.nanoTime()}"
                return
            }
            // A press within twice the tolerance (48 when the tolerance is 24) that picks no
            // handle is ignored, so a near miss keeps the current target.
            if (hs.any { it.dist(s) <= handleTol * 2 }) { gradHandle = -1; return } // рядом с рукоятью, но мимо
        }
        // Не тронул рукояти — кого нажал в этом месте?
        gradHandle = -1
        // Otherwise the topmost element under the press decides what happens.
        val hit = HitTest.top(editor.currentElements(), s, state.doc.library, tol())
        if (hit is HitTest.Hit.OnFill && hit.fill.gradient != null) {
            gradTarget = hit.element.id to hit.fill.id
            return
        }
        // A plain fill without a gradient only shows a hint. Every case that is not a gradient
        // fill, including empty stage, clears the target.
        if (hit is HitTest.Hit.OnFill) editor.showMessage(
            L("This fill has no gradient: pick “Linear” or “Radial” in the palette and tap with the bucket",
                "У этой заливки нет градиента: в палитре выберите «Линейный» или «Радиальный» и нажмите ведром")
        )
        gradTarget = null
    }

}
