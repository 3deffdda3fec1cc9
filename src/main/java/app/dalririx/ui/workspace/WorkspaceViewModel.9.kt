/*
 * Keeps the workspace's editing and playback state next to an Editor. It caches render plans and
 * element bounds by document identity, so any new Document instance makes earlier entries stale.
 * It turns select-tool drag coordinates into preview documents, and it runs playback either synced
 * to played audio samples or on a frame timer. It routes palette colors to a gradient stop, the
 * fill or the stroke. Drag previews read dragFrom, dragTo, selectDrag, nodeGrab and the transform
 * fields, which callers set before asking for a preview.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dalririx.audio.AudioEngine
import app.dalririx.core.draw.HitTest
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.FillPaint
import app.dalririx.core.editor.FreeTransform
import app.dalririx.core.editor.Parts
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.data.AppSettings
import java.util.IdentityHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WorkspaceViewModel : ViewModel() {

    /** 最近用过的渲染计划（最新在前，最多 12 条）。 */
    private val plans = ArrayList<Pair<PlanKey, List<DrawOp>>>()

    val editor = Editor()
    /**
     * Scales pixel distances into doc units; for example, with density 3, a viewScale of 2 and a
     * handleScale of 1, rotateOffset gives 3·40/2 = 60.
     */
    var density = 3f
    /**
     * A non-null playJob is the playing flag: togglePlay stops when it is set and starts when it
     * is null.
     */
    private var playJob: Job? = null
    private var prewarmJob: Job? = null
    /**
     * Holds the element id and starting point of a node drag, read only by the NODE branch of
     * updateSelectPreview.
     */
    var nodeGrab: Pair<String, Vec2>? = null

    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }
    /**
     * The handle and the rect are set together with dragFrom and dragTo; transformPreviewRect
     * yields nothing until all four are present.
     */
    var transformHandle: FreeTransform.Handle? = null
    var transformRect: Rect? = null
    val audio = AudioEngine(repo.cacheDir)

    /** 选择工具画布拖拽状态（非响应式；预览作用于 previewDoc）。 */
    var selectDrag = SelectDrag.NONE
    var dragFrom: Vec2? = null
    var dragTo: Vec2? = null

    /**
     * Lookup in plan matches doc by reference and the other fields by equality, so an equal but
     * rebuilt Document misses the cache.
     */
    private class PlanKey(val doc: Document, val sceneId: String, val frame: Int, val opt: RenderOptions)

    private var boundsDoc: Document? = null
    private var boundsFrame = 0
    /**
     * Keys are compared by reference, and null bounds are stored too, which is why selectionBounds
     * tests containsKey instead of checking the value for null.
     */
    private val boundsCache = IdentityHashMap<Element, Rect?>()

    /** 吸附点：包围盒中心 + 四角 + 上下左右中点里距落点最近的；仅在吸附半径内才吸（远则保持自由落点）。 */
    private fun snapPivot(r: Rect, at: Vec2): Vec2 {
        // Nine candidates: the center, the four corners and the four edge midpoints.
        val pos = listOf(Vec2((r.left + r.right) / 2, (r.top + r.bottom) / 2),
            Vec2(r.left, r.top), Vec2(r.right, r.top),
            Vec2(r.left, r.bottom), Vec2(r.right, r.bottom),
            Vec2((r.left + r.right) / 2, r.top), Vec2((r.left + r.right) / 2, r.bottom),
            Vec2(r.left, (r.top + r.bottom) / 2), Vec2(r.right, (r.top + r.bottom) / 2))
        val best = pos.minBy { it.dist(at) }
        // Snaps only within 0.8 of the touch tolerance; with a tolerance of 10, a drop 7 units
        // from a corner lands on it, while one 9 units away stays free.
        return if (best.dist(at) <= touchTol() * 0.8) best else at
    }

    /** 旋转把手相对矩形的屏幕间距（px 换算进 doc 单位，跟手柄缩放同步）。 */
    fun rotateOffset(): Double = density * 40.0 / viewScale() * AppSettings.handleScale
    fun transformPreviewRect(): Pair<Rect, Affine>? {
        val r = transformRect ?: return null
        val h = transformHandle ?: return null
        val f = dragFrom ?: return null
        val t = dragTo ?: return null
        // Dragging the pivot moves the pivot itself rather than transforming the box, so there is
        // no preview matrix.
        if (h == FreeTransform.Handle.PIVOT) return null
        return r to FreeTransform.matrix(r, h, f, t, pivot(r), keepRatio)
    }

    /** 点是否落在当前选区上：已选部件，或已选元素的（放宽后）包围盒。 */
    private fun onSelection(at: Vec2): Boolean {
        val tol = tol()
        val elements = editor.currentElements()
        val part = Parts.hit(elements, at, tol)
        // A hit part counts only if that exact part is selected; otherwise the test falls back to
        // the inflated bounds of selected elements.
        if (part != null && state.parts.contains(part.ref)) return true
        return elements.any { el ->
            state.selection.contains(el.id) &&
                editor.boundsOf(el)?.inflate(tol)?.contains(at) == true
        }
    }

    // —— 实例进入/退出 ——

    /** 命中实例 → 进入；空处且正在编辑元件 → 退出一层。返回是否已处理。 */
    private fun enterOrExitAt(at: Vec2): Boolean {
        val top = editor.hitTop(at, tol())
        return when {
            // The result of enterSymbol is returned as the handled flag.
            top is HitTest.Hit.OnInstance -> editor.enterSymbol(top.element.id)
            top == null && state.editingSymbol -> { editor.exitSymbol(); true }
            else -> false
        }
    }

    /** 按 doc 恒等 + scene + 帧 + opt 缓存渲染计划。 */
    fun plan(doc: Document, scene: Scene, frame: Int, opt: RenderOptions): List<DrawOp> {
        // A cache hit leaves the entry where it is, so eviction drops the plan that was built
        // earliest, not the one used least recently.
        plans.firstOrNull { it.first.doc === doc && it.first.sceneId == scene.id &&
                it.first.frame == frame && it.first.opt == opt }?.let { return it.second }
        val ops = RenderPlan.build(doc, scene, frame, opt)
        plans.add(0, PlanKey(doc, scene.id, frame, opt) to ops)
        // Trims the list back to 12 after each insert.
        while (plans.size > 12) plans.removeAt(plans.size - 1)
        return ops
    }

    /** 元素包围盒缓存：按 doc 恒等 + 帧分代，换代时清空。 */
    fun selectionBounds(e: Element, layerId: String, doc: Document, frame: Int): Rect? {
        // A change of document instance or frame starts a new generation and drops every cached
        // rect.
        if (boundsDoc !== doc || boundsFrame != frame) {
            boundsCache.clear(); boundsDoc = doc; boundsFrame = frame
        }
        return if (boundsCache.containsKey(e)) boundsCache[e]
               else editor.boundsOf(e, layerId, doc).also { boundsCache[e] = it }
    }

    // 选择工具预览

    private fun updateSelectPreview() {
        val from = dragFrom ?: return
        val to = dragTo ?: return
        val elements = editor.currentElements()
        // MARQUEE and NONE yield null, and so does MOVE when nothing is selected; passing null to
        // setPreviewDoc clears the preview.
        val doc = when (selectDrag) {
            SelectDrag.MOVE ->
                if (editor.hasSelection) editor.previewMove(to.x - from.x, to.y - from.y) else null
            SelectDrag.NODE -> nodeGrab?.let { (id, start) ->
                editor.previewDoc(editor.nodeDragged(elements, id, start,
                    Vec2(to.x - from.x, to.y - from.y)))
            }
            // The grab radius is never smaller than the hit tolerance.
            SelectDrag.BEND -> editor.previewDoc(editor.bentElements(elements, from,
                Vec2(to.x - from.x, to.y - from.y), state.select.bendRadius,
                maxOf(tol(), selectGesture.grab)))
            else -> null
        }
        setPreviewDoc(doc)
    }

    /** 场景或元件库里是否有带位形的元素。 */
    private fun hasWarps(doc: Document): Boolean =
        doc.scenes.any { hasWarpsInLayers(it.layers) } ||
            doc.library.symbols.any { hasWarpsInLayers(it.layers) }

    /** 有位形时在后台预先计算后续帧。 */
    private fun prewarm() {
        // Any earlier prewarm is cancelled first, even when this document has no warps.
        prewarmJob?.cancel()
        val doc = state.doc
        val scene = state.scene
        val frame = state.frame
        if (!hasWarps(doc)) return
        prewarmJob = viewModelScope.launch(Dispatchers.Default) {
            // Runs on the Default dispatcher from the current frame to the scene end, checking
            // isActive between frames so a cancel stops it early.
            for (f in frame until scene.length) {
                if (!isActive) break
                RenderPlan.build(doc, scene, f, RenderOptions())
            }
        }
    }

    /** 播放/停止。音频能播放时按已播放采样数（44100 Hz）推帧，否则按文档帧率逐帧 tick。 */
    fun togglePlay() {
        // Stopping cancels both jobs, halts audio and clears the editor's playing flag.
        if (playJob != null) {
            playJob?.cancel()
            playJob = null
            prewarmJob?.cancel()
            prewarmJob = null
            audio.stop()
            editor.setPlaying(false)
            return
        }
        prewarm()
        editor.setPlaying(true)
        val fps = state.doc.fps
        // When audio starts, the frame is derived from played samples so that picture follows
        // sound.
        if (audio.play(state.scene, fps, state.frame)) {
            playJob = viewModelScope.launch {
                var start = state.frame
                while (isActive) {
                    // For example, at 24 fps, 22050 played samples give 22050·24/44100 = 12 frames
                    // past start.
                    val f = (audio.playedSamples() * fps / 44100).toInt() + start
                    // At the scene end, both the frame and the audio restart from 0; if audio
                    // cannot restart, the loop ends.
                    if (f >= state.scene.length) {
                        start = 0
                        editor.playTo(0)
                        if (!audio.play(state.scene, fps, 0)) break
                    } else {
                        editor.playTo(f)
                    }
                    // Polls every 8 ms, which is finer than a frame at common rates.
                    delay(8L)
                }
            }
            return
        }
        // Without audio, the editor advances one frame per tick.
        playJob = viewModelScope.launch {
            while (isActive) {
                val t0 = System.nanoTime()
                editor.tick()
                // Sleeps for the rest of the frame period; for example, at 25 fps (40 ms) with a 5
                // ms tick it waits 35 ms, and it waits at least 1 ms when the tick overruns.
                delay(((1_000_000_000L / state.doc.fps - (System.nanoTime() - t0)) / 1_000_000)
                    .coerceAtLeast(1L))
            }
        }
    }

    /**
     * Index into gradientStops that setColor writes; it is clamped at use, so a larger stale index
     * hits the last stop.
     */
    var selectedStop by mutableIntStateOf(0)

    private val gradientMode
        get() = state.fillPaint == FillPaint.LINEAR || state.fillPaint == FillPaint.RADIAL

    /** 色板作用边：填充 or 笔触。 */
    fun setColor(c: Int, merge: String? = null, record: Boolean = true) {
        if (fillTarget) {
            if (gradientMode) {
                val i = selectedStop.coerceIn(0, state.gradientStops.lastIndex)
                editor.gradientStops = state.gradientStops.mapIndexed { k, s ->
                    if (k == i) s.copy(color = c) else s }
            } else {
                editor.setFillColor(c)
                // Picking a color while the fill is NONE switches it to SOLID so the color shows.
                if (state.fillPaint == FillPaint.NONE) editor.setFillPaint(FillPaint.SOLID)
            }
        } else {
            editor.setStrokeColor(c)
            if (state.strokeNone) editor.setStrokeNone(false)
        }
        // With record false, only the editor's current paint changes; the selection and the saved
        // colors are left alone.
        if (record) { applyPaintToSelection(merge); SavedColors.use(c) }
    }

    var eyedropper by mutableStateOf(false)
    /** 吸取预览位置；null = 不显示放大镜。 */
    var eyeAt by mutableStateOf<Offset?>(null); private set
    var eyeColor by mutableStateOf<Int?>(null); private set

    /**
     * Each toggle hides the magnifier and forgets the last sampled color.
     */
    fun toggleEyedropper() {
        eyedropper = !eyedropper
        eyeAt = null
        eyeColor = null
    }
}

/** 图层各关键帧里是否有带位形的形状或位图元素。 */
private fun hasWarpsInLayers(layers: List<Layer>): Boolean =
    layers.any { l -> l.keyframes.any { k -> k.elements.any {
        (it is ShapeElement && it.warp != null) || (it is BitmapElement && it.warp != null) } } }
