/*
 * Holds the workspace screen state for one open project (one model per tab, keyed by the file
 * path). It takes the opened project from the repository, wraps its document in an Editor and
 * mirrors the editor's state into Compose state that the UI reads. Edits come back only through
 * the editor listener set in the second init block. That listener replaces state, schedules a save
 * when the state is dirty, flashes a locked layer and stores the current brush in AppSettings.
 * Image media are decoded off the main thread into bitmaps while imagesLoading counts down. The
 * rest is the panels and timeline dock, the view and its tolerances, the canvas gestures of every
 * tool, colour, clipboard, symbols and sprites, media import, playback, export and saving.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dalririx.audio.AudioEngine
import app.dalririx.core.audio.AudioMix
import app.dalririx.core.audio.PcmSource
import app.dalririx.core.draw.Barrier
import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.PolyClip
import app.dalririx.core.draw.RegionFill
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.editor.BendLook
import app.dalririx.core.editor.BendMode
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorBones
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.FillPaint
import app.dalririx.core.editor.FrameClipboard
import app.dalririx.core.editor.FreeTransform
import app.dalririx.core.editor.Grab
import app.dalririx.core.editor.LassoMode
import app.dalririx.core.editor.LightGesture
import app.dalririx.core.editor.ParticleGesture
import app.dalririx.core.editor.ParticleHandles
import app.dalririx.core.editor.Parts
import app.dalririx.core.editor.PointEdit
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.editor.SelectGesture
import app.dalririx.core.editor.Snap
import app.dalririx.core.editor.SnapTarget
import app.dalririx.core.editor.Tool
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.ColorPick
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.core.sprites.Sprites
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.PanelKind
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.data.FontLibrary
import app.dalririx.data.MyLights
import app.dalririx.data.MyPacks
import app.dalririx.data.MyParticles
import app.dalririx.data.MySprites
import app.dalririx.data.ProjectRepository
import app.dalririx.export.AudioFeed
import app.dalririx.export.Deliver
import app.dalririx.export.ExportResult
import app.dalririx.format.AnixFormat
import app.dalririx.format.MyPacksStore
import app.dalririx.format.MyParticlesStore
import app.dalririx.format.MySpritesStore
import app.dalririx.format.PackBuilder
import app.dalririx.format.PackFormat
import app.dalririx.render.ComposeRenderer
import app.dalririx.render.TextRender
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class WorkspaceViewModel(
    internal val repo: ProjectRepository,
    val file: File,
) : ViewModel() {
    /**
     * Called once at construction; opened supplies both the project used below and the fromBackup
     * flag reported in the second init block.
     */
    private val opened = repo.takeOpened(file)
    private val project = opened.project

    val editor = Editor(project.document)

    /**
     * Maps a media file path (MediaItem.file, e.g. media/<id>.png) to raw bytes; the image loader
     * below looks items up here by path, and an item with no bytes is skipped.
     */
    var media: Map<String, ByteArray> = project.media
    /** Отчёт об импорте проекта. */
    val importReport = project.importReport

    /**
     * The private setter keeps all writes inside this class. Only the editor listener assigns it,
     * starting from the editor's initial snapshot.
     */
    var state: EditorState by mutableStateOf(editor.state)
        private set

    // Открытые панели рабочей области.
    /** Docked tabs, at most one per dock; the last one is the current panel. */
    var openPanels by mutableStateOf(
        AppSettings.workspace.open.entries.map { it.key to it.value }
    )

    var fillTarget by mutableStateOf(true)

    /**
     * NonZero fill means overlapping subpaths of the stamp are filled rather than cut out where
     * they cross. A single Path is reused and returned, so callers holding it see later appends.
     */
    private val stampPath = Path().apply {
        fillType = PathFillType.NonZero
    }

    /**
     * nanoTime is monotonic, so this is meaningful only as a difference from another nanoTime
     * reading.
     */
    val createdAt = System.nanoTime()

    /**
     * Initialisers and init blocks run in declaration order, so editor and state already exist
     * here. The listener is not set yet, so state still holds editor.state: each setting below
     * starts from editor.state, so the three copies add up instead of overwriting one another.
     */
    init {
        // Настройки редактора из сохранённых параметров.
        editor.snap = AppSettings.snap
        if (AppSettings.softBend)
            editor.selectSettings = editor.state.select.copy(
                bendMode = BendMode.SOFT,
            )
        if (AppSettings.angularBend)
            editor.selectSettings = editor.state.select.copy(
                bendLook = BendLook.ANGULAR,
            )
        if (AppSettings.keepCorners)
            editor.selectSettings = editor.state.select.copy(keepCorners = true)

        // Последняя кисть; нераспознанные окончание и стык линии — ROUND.
        AppSettings.lineWidth?.let { w ->
            val cap = runCatching {
                LineCap.valueOf(AppSettings.lineCap)
            }.getOrDefault(LineCap.ROUND)
            val join = runCatching {
                LineJoin.valueOf(AppSettings.lineJoin)
            }.getOrDefault(LineJoin.ROUND)
            // Runs only when a width was saved; otherwise the editor keeps its own line defaults.
            editor.setLineProps(w, cap, join)
        }
    }

    /** Картинки медиатеки. Ключ — id медиа. Replaced, never mutated, so readers recompose. */
    var bitmaps by mutableStateOf<Map<String, ImageBitmap>>(emptyMap())
        internal set

    // Сколько картинок ещё загружается.
    var imagesLoading by mutableIntStateOf(0)
        internal set
    /**
     * Declared after bitmaps and imagesLoading so both exist before this runs. The counter starts
     * at the full image count and drops once per item, whether or not bytes exist or decoding
     * succeeds (see LoadImages.kt).
     */
    private val imagesJob: Job = run {
        val images = project.document.library.media.filter { it.kind == MediaKind.IMAGE }
        imagesLoading = images.size
        loadImages(images)
    }

    /** Measured drawing rate of the stage (the performance readout), not the document's fps. */
    var fps by mutableIntStateOf(0)
    /**
     * Keyed by caller-chosen strings, so the same key returns the same ScrollState and keeps its
     * position across recompositions.
     */
    private val scrolls = hashMapOf<String, ScrollState>()

    val audio = AudioEngine(repo.cacheDir)
    /**
     * Incremented whenever a sound becomes playable, so that UI reading it recomposes after
     * background decoding.
     */
    var audioVersion by mutableIntStateOf(0)
        private set
    /** Layer id flashed after an edit hit a locked layer; null when nothing flashes. */
    var lockFlash by mutableStateOf<String?>(null)
        internal set
    private var flashJob: Job? = null
    /**
     * The one pending save, shared by saveIfDirty and scheduleSave: each cancels the pending job,
     * so a burst of edits within the autosave interval ends in a single saveNow.
     */
    private var saveJob: Job? = null
    /** The paywall hook this model registers with ProLimits while it lives. */
    private val paywall: (ProFeature) -> Unit = { proNeeded = it }

    init {
        // Следим за настройкой смешивания цветов.
        viewModelScope.launch {
            // snapshotFlow emits the current value and then each change seen through snapshot
            // reads. Collection stops when viewModelScope is cancelled.
            snapshotFlow { AppSettings.mixColors }
                .collect(MixColorsCollector(this@WorkspaceViewModel))
        }
        warmUp()
        loadAudio()
        editor.listener = { s ->
            // Правка заблокированного слоя — коротко подсвечиваем его.
            if (s.message == Editor.MSG_LOCKED) {
                lockFlash = s.layerId
                // Cancelling the previous job restarts the 700 ms window. A repeated locked edit
                // keeps the flash on, and an older job cannot clear a newer flash early.
                flashJob?.cancel()
                flashJob = viewModelScope.launch { clearLockFlashAfterDelay() }
            }
            // Only an edit (a new document) restarts the autosave wait, so frame moves and
            // messages of a dirty document, e.g. during playback, don't keep pushing it back.
            val edited = s.doc !== state.doc
            state = s
            if (s.dirty && (edited || saveJob?.isActive != true)) scheduleSave()
            // Запоминаем текущую кисть.
            AppSettings.rememberLine(s.line.width, s.lineCap.name, s.lineJoin.name)
        }
        // A Free user's start of a Pro action raises the Pro card through proNeeded.
        ProLimits.onPaywall = paywall

        // Сообщаем о недостающих шрифтах.
        val missing = missingFonts()
        // The check runs once, when the workspace opens.
        if (missing.isNotEmpty())
            editor.showMessage(
                L("Missing fonts: ${missing.joinToString()}. The text is shown in similar fonts; " +
                    "load the fonts in the text settings.",
                  "Нет шрифтов: ${missing.joinToString()}. Текст показан похожими; " +
                    "загрузите шрифты в настройках текста."),
            )

        // Открыта резервная копия — сообщаем об этом.
        if (opened.fromBackup)
            editor.showMessage(
                L("The project file was damaged, so the backup was opened. Save to replace the file with it.",
                  "Файл проекта был повреждён, поэтому открыта резервная копия. Сохраните, чтобы заменить им файл."),
            )
    }

    /**
     * lazy: the gesture is created on first use, with the same editor instance. One instance
     * lasts across presses, so the kind set on down is still readable during move and up.
     */
    val particleGesture by lazy { ParticleGesture(editor) }

    val lightGesture by lazy { LightGesture(editor) }

    var bonePose by mutableStateOf(false)
    var boneFk by mutableStateOf(false)

    var selectedBone by mutableStateOf<Int?>(null)
    private var poseEls: List<Element> = emptyList()
    private var poseGrab = Vec2(0.0, 0.0)
    private var poseStart = Vec2(0.0, 0.0)
    private var poseMerge: String = ""
    private var poseDrag: PoseDrag? = null
    private var posePart: String? = null

    /**
     * Bone tool down on a rig part: in pose mode grabs it (the root moves the rig, a part turns
     * its chain, or only its own bone with [boneFk]); otherwise starts a bone from it, the press
     * point being the joint. False when no part is under [s].
     */
    private fun boneStart(s: Vec2): Boolean {
        if (editor.rigLayer() == null) {
            editor.showMessage(L("Bones join symbols on the layers of a rig layer", "Кости соединяют символы на слоях рига"))
            return false
        }
        val part = editor.rigPartAt(s, tol()) ?: return false
        posePart = part.id
        if (!bonePose) { dragFrom = s; dragTo = s; return true }
        selectedBone = editor.rigLayer()!!.bones.indexOfFirst { it.child == part.id }.takeIf { it >= 0 }
        poseEls = editor.rigParts()
        poseGrab = part.transform.inverse().apply(s)
        poseStart = s
        poseDrag = if (selectedBone == null) PoseDrag.ROOT else if (boneFk) PoseDrag.FK else PoseDrag.IK
        poseMerge = "pose${System.nanoTime()}"
        return true
    }

    private fun boneMove(s: Vec2) {
        if (!bonePose) { dragTo = s; return }
        val id = posePart ?: return
        val bones = editor.rigLayer()?.bones ?: return
        var els = poseEls.associateBy { it.id }
        val e0 = els[id] ?: return
        fun turn(cid: String, from: Vec2, to: Vec2) {
            val c = els.getValue(cid).transform.apply(bones.first { it.child == cid }.joint)
            val a = from - c; val b = to - c
            if (hypot(a.x, a.y) > 1e-9 && hypot(b.x, b.y) > 1e-9)
                els = EditorBones.turned(els, EditorBones.below(bones, cid), c, atan2(b.y, b.x) - atan2(a.y, a.x))
        }
        when (poseDrag) {
            PoseDrag.ROOT -> { val d = s - poseStart; val moved = EditorBones.below(bones, id)
                els = els.mapValues { (k, e) -> if (k in moved) e.withTransform(Affine.translate(d.x, d.y) * e.transform) else e } }
            PoseDrag.FK -> turn(id, e0.transform.apply(poseGrab), s)
            // Cyclic coordinate descent: each joint up the chain turns the grabbed point toward the finger.
            PoseDrag.IK -> repeat(8) {
                for (cid in EditorBones.chainOf(bones, id).dropLast(1)) turn(cid, els.getValue(id).transform.apply(poseGrab), s)
            }
            null -> return
        }
        val was = poseEls.associate { it.id to it.transform }
        editor.setPose(els.mapValues { it.value.transform }.filter { (k, t) -> was[k] != t }, poseMerge)
    }

    /** Bone tool up: adds the bone from the grabbed part to the part under the release point. */
    private fun boneEnd() {
        val a = dragFrom; val b = dragTo
        val from = posePart?.let { id -> editor.rigParts().firstOrNull { it.id == id } }
        val to = b?.let { editor.rigPartAt(it, tol()) }
        if (!bonePose && a != null && from != null && to != null && to.id != from.id && editor.addBone(from, to, a))
            selectedBone = editor.rigLayer()?.bones?.lastIndex
        posePart = null; poseDrag = null; poseEls = emptyList()
    }

    var equalHeld by mutableStateOf(false)
    var equalLocked by mutableStateOf(false)
    var centerHeld by mutableStateOf(false)
    var centerLocked by mutableStateOf(false)
    /** Point target and anchor index grabbed last on the Subselect tool. */
    var anchorPick by mutableStateOf<Pair<String, Int>?>(null)

    /** The snap target the current gesture sticks to; the stage marks it. */
    var snapHint by mutableStateOf<SnapTarget?>(null)
    val selectGesture by lazy { SelectGesture(editor) }

    /** 最近用过的渲染计划（最新在前，最多 12 条）。 */
    private val plans = ArrayList<Pair<PlanKey, List<DrawOp>>>()

    private var boundsFrame = -1

    /**
     * Starts from the preview bytes stored with the project; null when the project has none.
     */
    private var lastPreview: ByteArray? = project.preview
    /** Kind of drag the Select tool is performing. */
    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

    /**
     * While null, localView is null as well, and viewScale falls back to identity (zoom 1).
     */
    var view: Affine? by mutableStateOf(null)
    /**
     * At zoom 2 this gives 5 canvas units.
     */
    private fun tol() = 10.0 / viewScale()                                 // ~10 px
    /** Finger-sized hit radius (24 dp), in canvas units. */
    fun touchTol() = density * 24.0 / viewScale()

    /** Grab radius for the on-canvas handles, in canvas units: the given dp radius scaled by the
     *  handle-size setting in [AppSettings]. */
    fun grabTol(dp: Double) = Grab.radius(dp, density.toDouble(), viewScale(), AppSettings.handleScale)

    /** The floating tab, if any. */
    var floating by mutableStateOf<PanelTab?>(null)
    var cursor: Vec2? = null
        private set
    // Stamp preview cache: the path grows as the stroke gains stamps and restarts for a new stroke.
    private var stampFor: StrokeBuilder? = null
    /**
     * Count of stampFor's stamps already traced into stampPath.
     */
    private var stampN = 0

    /**
     * Read fresh from AppSettings on every access, so the setters below take effect through
     * AppSettings.updateWorkspace rather than through a local copy.
     */
    private val layout: WorkspaceLayout
        get() = AppSettings.workspace

    /** The floating tab, if any, else the last docked one. Assigning null closes the current tab;
     *  assigning a tab opens it. */
    var panel: PanelTab?
        get() = floating ?: openPanels.lastOrNull()?.second?.tab
        set(v) {
            // Closing acts on the current tab: the floating one first, else the last docked one.
            if (v == null) panel?.let { closeTab(it) } else openTab(v)
        }
    /** Rows shown by the timeline dock; 1 = the strip. Clamped to 0..99; any value other than 1 is
     *  also remembered as the last height. */
    var timelineRows: Int
        get() = layout.timelineRows
        set(v) {
            // Example: 150 is stored as 99 and remembered as 99. Setting 1 leaves lastTimelineRows
            // untouched, so a later toggle restores the earlier height. 0 is remembered like any
            // other height.
            val clamped = v.coerceIn(0, 99)
            if (clamped != 1) lastTimelineRows = clamped
            AppSettings.updateWorkspace { it.copy(timelineRows = clamped) }
        }
    /** Strip ⇄ full timeline: jump to 1 row (strip) or back to the remembered height. */
    fun toggleTimelineRows() {
        // From 1 this returns to the remembered height. From, say, 6 it remembers 6 and drops to
        // 1.
        timelineRows = if (timelineRows == 1) lastTimelineRows else {
            lastTimelineRows = timelineRows
            1
        }
    }
    /** Last non-strip row height, remembered across strip ⇄ tall toggles (starts at 4). */
    var lastTimelineRows = 4
        private set
    // A hidden timeline is stored as Dock.HIDDEN. Re-showing restores the remembered dock,
    // defaulting to BOTTOM on first use.
    private var lastTimelineDock: Dock = Dock.BOTTOM
    var timelineVisible: Boolean
        get() = layout.timeline != Dock.HIDDEN
        set(v) {
            // Only a real dock is recorded, so hiding an already hidden timeline keeps the earlier
            // dock.
            if (!v && layout.timeline != Dock.HIDDEN) lastTimelineDock = layout.timeline
            // Setting true while the timeline is already shown still moves it to lastTimelineDock.
            AppSettings.updateWorkspace { it.copy(timeline = if (v) lastTimelineDock else Dock.HIDDEN) }
        }
    var stripCollapsed by mutableStateOf(false)
    /** Which tab the Properties panel shows. */
    var propsTab by mutableStateOf(PropsTab.OBJECT)
    /** Id of a container layer with descendants awaiting delete confirmation; null = none.
     *  Other layers delete immediately. */
    var layerDeleteAsk by mutableStateOf<String?>(null)
    var maskDialogFor by mutableStateOf<String?>(null)

    var liveTick by mutableIntStateOf(0)
        internal set
    var liveStroke: StrokeBuilder? = null
        private set
    var pendingStroke by mutableStateOf<StrokeBuilder?>(null)
        private set
    var pendingShape by mutableStateOf<Pair<Vec2, Vec2>?>(null)
        private set
    var dragFrom: Vec2? = null
        private set
    var dragTo: Vec2? = null
        private set
    var marquee = false
        private set
    var selectDrag = SelectDrag.NONE
        private set
    var previewDoc by mutableStateOf<Document?>(null)
        private set
    var eraserPath: MutableList<Vec2>? = null
        private set
    /** Position of the pending heavy operation. */
    var busyAt by mutableStateOf<Vec2?>(null)
        internal set
    /**
     * Set by runHeavy as soon as an erase job is queued, and cleared when that job ends.
     */
    var pendingErase by mutableStateOf<List<Vec2>?>(null)
        internal set
    /**
     * Tail of the heavy-job chain; the next runHeavy call waits on it.
     */
    internal var lastJob: Job? = null

    fun isOpen(t: PanelTab): Boolean =
        floating == t || openPanels.any { it.second == t.kind }

    /** Docks the tab in its layout dock, replacing whatever that dock held; floats it if the dock is hidden. */
    fun openTab(t: PanelTab) {
        val dock = layout.dockOf(t.kind)
        if (dock == Dock.HIDDEN) {
            floating = t
            return
        }
        // Drops any tab in the target dock and any copy of this kind elsewhere, then appends. Each
        // kind therefore appears once, and the opened tab becomes last, making it the current
        // panel.
        openPanels = openPanels.filter { it.first != dock && it.second != t.kind } + (dock to t.kind)
    }

    fun closeTab(t: PanelTab) {
        if (floating == t) floating = null
        // Removes both the floating copy and any docked copy.
        openPanels = openPanels.filter { it.second != t.kind }
    }

    fun toggleTab(t: PanelTab) {
        if (isOpen(t)) closeTab(t) else openTab(t)
    }

    fun applyLayoutOpen(l: WorkspaceLayout) {
        floating = null
        // Replaces the docked list wholesale and drops any floating tab.
        openPanels = l.open.map { (dock, kind) -> dock to kind }
    }

    /** Deletes a layer, or asks first (via [layerDeleteAsk]) if it is a container with descendants. */
    fun requestDeleteLayer(id: String) {
        val layers = state.scene.layers
        val layer = layers.firstOrNull { it.id == id }
        // An unknown id, a non-container or a container without descendants falls through to
        // immediate deletion.
        if (layer != null && LayerTree.isContainer(layer) && LayerTree.descendants(layers, id).isNotEmpty()) {
            layerDeleteAsk = id
            return
        }
        editor.deleteLayer(id)
    }

    /** Opens the Properties panel on its Layer tab; returns false when no panel is open. */
    fun showLayerProps(): Boolean {
        if (floating == null && openPanels.isEmpty()) return false
        // May float the panel instead, if the layout hides its dock.
        openTab(PanelTab.PROPS)
        propsTab = PropsTab.LAYER
        return true
    }

    /**
     * Null while view is null.
     */
    fun localView(): Affine? = view?.times(state.editMatrix)

    /** Linear zoom of [localView], never below 0.001. */
    private fun viewScale(): Double {
        val m = localView() ?: Affine.IDENTITY
        // The square root of the absolute determinant gives the linear scale: a uniform scale of 2
        // has determinant 4, so the result is 2. The floor keeps the tolerance divisions finite.
        return sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(0.001)
    }

    /** Outline of the stroke's stamps; only stamps added since the last call are appended. */
    fun stampPreview(b: StrokeBuilder): Path {
        // Compared by identity, so any different builder restarts the cache.
        if (stampFor !== b) {
            stampFor = b
            stampN = 0
            stampPath.reset()
        }
        val stamps = b.stamps()
        // Work is done only when the stamp count has grown since the last call.
        if (stamps.size > stampN) {
            val template = Stamps.template(b.settings)
            for (n in stampN until stamps.size) {
                val stamp = stamps[n]
                // Each template point p maps to the stamp position plus p rotated by angle and
                // scaled. With angle 0 and scale 2, the point (1,0) lands at (x+2, y).
                val c = cos(stamp.angle) * stamp.scale
                val s = sin(stamp.angle) * stamp.scale
                for ((_, rings) in template) {
                    for (ring in rings) {
                        ring.forEachIndexed { i, p ->
                            val x = (stamp.x + p.x * c - p.y * s).toFloat()
                            val y = (stamp.y + p.x * s + p.y * c).toFloat()
                            // The first point of each ring starts a new subpath, which close()
                            // ends.
                            if (i == 0) stampPath.moveTo(x, y) else stampPath.lineTo(x, y)
                        }
                        stampPath.close()
                    }
                }
            }
            stampN = stamps.size
        }
        return stampPath
    }

    fun mergeIntoDrawing() {
        // With no selection, nothing is queued.
        val r = editor.selectionBounds() ?: return
        // The busy marker sits at the centre of the selection bounds.
        runHeavy(
            at = Vec2((r.left + r.right) / 2, (r.top + r.bottom) / 2),
            compute = { st -> editor.planMergeIntoDrawing(st) },
            apply = { p ->
                val applied = editor.applyDraw(p)
                if (applied && p.doc != null) editor.clearSelection()
                applied
            },
        )
    }

    /**
     * Runs [compute] off the main thread after the previous heavy job, then [apply]s the result on
     * the main thread; the worker (RunHeavy.kt) gives a rejected result one more attempt, shows the
     * spinner at [at] and reports failures. Jobs apply in call order, each waiting on [lastJob].
     */
    private fun <T : Any> runHeavy(
        at: Vec2,
        erasePath: List<Vec2>? = null,
        done: () -> Unit = {},
        compute: (EditorState) -> T,
        apply: (T) -> Boolean,
    ) {
        // Captured before lastJob is replaced, so the new job waits on the old one.
        val previous = lastJob
        // Set at once, before the job gets its turn in the chain.
        if (erasePath != null) pendingErase = erasePath
        lastJob = viewModelScope.launch {
            this.runHeavy(this@WorkspaceViewModel, previous, apply, erasePath, done, at, compute)
        }
    }

    /** Runs the fill, clip and boolean routines once on sample shapes in the background. */
    private fun warmUp() {
        viewModelScope.launch(Dispatchers.Default) {
            // Delayed so it starts after the screen's first work.
            delay(400)
            // runCatching swallows any failure of the warm-up calls.
            runCatching {
                // Gives 41 points on a circle of radius 60 around (100,100). At i = 40 the angle
                // is 2π, so the ring ends on its start point.
                val ring = (0..40).map { i ->
                    val a = i * PI / 20
                    Vec2(cos(a) * 60 + 100, 100 + 60 * sin(a))
                }
                repeat(3) {
                    RegionFill.fill(listOf(ring to 3.0), Rect(0.0, 0.0, 200.0, 200.0), Vec2(100.0, 100.0))
                    PolyClip.subtractStroke(listOf(ring), listOf(Vec2(20.0, 100.0), Vec2(180.0, 110.0)), 8.0)
                    // A copy shifted 30 units right, which overlaps the ring for the union.
                    val shifted = ring.map { Vec2(it.x + 30, it.y) }
                    Planar.boolean(listOf(ring), listOf(shifted), Planar.Companion.Op.UNION)
                    ExactFill.region(listOf(Barrier.Stroke(ring, 3.0)), Vec2(100.0, 100.0), 3.0)
                }
                // Also runs hit testing once on the editor's current elements.
                HitTest.barriers(editor.currentElements())
            }
        }
    }
    /**
     * Copies the current selection settings with only the mode changed, then saves the choice to
     * AppSettings as a soft/not-soft flag.
     */
    fun chooseBendMode(m: BendMode) {
        editor.selectSettings = state.select.copy(bendMode = m)
        AppSettings.chooseSoftBend(m == BendMode.SOFT)
    }

    /**
     * Works like chooseBendMode, but stores the keep-corners flag as it is.
     */
    fun chooseKeepCorners(on: Boolean) {
        editor.selectSettings = state.select.copy(keepCorners = on)
        AppSettings.chooseKeepCorners(on)
    }

    /**
     * AppSettings only records whether the look is ANGULAR, so every other look is saved as false.
     */
    fun chooseBendLook(k: BendLook) {
        editor.selectSettings = state.select.copy(bendLook = k)
        AppSettings.chooseAngularBend(k == BendLook.ANGULAR)
    }

    /** The document's lightening, or the app-wide setting when the document has none. */
    val lightening: Int
        get() = state.doc.lightening ?: AppSettings.lightening

    /**
     * A back buffer for before-final ("lite") renders, created once per size and
     * cleared for reuse.
     */
    private var liteImg: ImageBitmap? = null
    /**
     * Returns a transparent bitmap of exactly w by h. A size change drops the old buffer and
     * allocates a new one.
     */
    fun liteBuffer(w: Int, h: Int): ImageBitmap {
        val current = liteImg
        if (current == null || current.width != w || current.height != h) {
            liteImg = ImageBitmap(w, h)
        } else {
            // Reused memory still holds the previous render.
            current.asAndroidBitmap().eraseColor(Color.TRANSPARENT)
        }
        return liteImg!!
    }

    /** The performance readout: last frame time, particle count and frames drawn. */
    internal var frameMs by mutableDoubleStateOf(0.0)
    internal var frameParticles = 0
    internal var framesDrawn = 0
    /** Scroll state for [key], created on first use. */
    fun scrollOf(key: String): ScrollState = scrolls.getOrPut(key) { ScrollState(0) }

    /** Waits until the background image loading has finished. */
    suspend fun awaitImages() { imagesJob.join() }

    /** Decodes the document's sounds the engine doesn't hold yet, on a background thread. */
    private fun loadAudio() {
        // Runs on Dispatchers.Default so decoding never blocks the UI. Items are handled one at a
        // time, in library order.
        viewModelScope.launch(Dispatchers.Default) {
            for (item in state.doc.library.media.filter { it.kind == MediaKind.AUDIO }) {
                // Skips ids the engine already holds, so calling this again only decodes newly
                // added sounds.
                if (audio.has(item.id)) continue
                // A sound whose bytes aren't in the media map is skipped silently.
                val bytes = media[item.file] ?: continue
                val source = audio.load(item.id, bytes)
                // The counter is Compose state, so it is changed on the main thread. A failed
                // decode (null) leaves it unchanged.
                withContext(Dispatchers.Main) {
                    if (source != null) audioVersion += 1
                }
            }
        }
    }

    /** Jumps the playhead to [frame] and plays a short snippet of the sound under it. */
    fun scrubTo(frame: Int) {
        // The order matters: scrub reads state.frame after goTo has moved the playhead.
        editor.goTo(frame)
        audio.scrub(state.scene, state.doc.fps, state.frame)
    }

    /**
     * Returns a factory rather than a feed. Each call reads the scene's current clips and returns
     * null when the scene has no sound, so the export can skip audio.
     */
    fun exportAudio(sceneId: String): (Int, Int, Int) -> AudioFeed? = { fromFrame, count, fps ->
        val scene = editor.state.doc.scene(sceneId)
        val clips = audio.clips(scene, fps)
        if (clips.isEmpty()) null
        else {
            // Converts frames to samples at 44100 Hz, rounding down. For example, frame 30 at 24
            // fps gives 30 * 44100 / 24 = 55125.
            val start = fromFrame.toLong() * PcmSource.RATE / fps
            // The feed's length is the frame count in samples. Each request mixes frames samples
            // starting at start + offset and converts the mix to shorts.
            AudioFeed(count.toLong() * PcmSource.RATE / fps) { offset, frames ->
                val mix = AudioMix.mix(clips, audio::pcm, start + offset, frames)
                AudioMix.toShorts(mix)
            }
        }
    }

    var pickMedia: Array<String> by mutableStateOf(emptyArray())
    /**
     * Holds bytes, a name and a width/height pair. It is null when nothing is pending.
     */
    var bigImage: Triple<ByteArray, String, Pair<Int, Int>>? by mutableStateOf(null)

    /** Reads the picked file and adds it to the document. */
    fun importMedia(context: Context, uri: Uri) {
        viewModelScope.launch { runMediaImport(context, uri) }
    }

    /**
     * Reads one picked file by its type (or, without one, its name): a picture goes to
     * [addImageBytes], or waits in [bigImage] when its longer side is over 4096 px, so the user
     * chooses whether to shrink it; a sound goes to [addSoundBytes]. Files over [MAX_MEDIA_BYTES]
     * and unreadable or unknown files get a message instead.
     */
    private suspend fun runMediaImport(context: Context, uri: Uri) {
        val resolver = context.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "media"
        val type = resolver.getType(uri) ?: ""
        val ext = name.substringAfterLast('.', "").lowercase()
        val image = type.startsWith("image/") || ext in setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
        val sound = type.startsWith("audio/") || ext in setOf("mp3", "wav", "ogg", "m4a", "aac", "flac")
        if (!image && !sound) {
            editor.showMessage(L("Pick a picture or a sound", "Выберите картинку или звук"))
            return
        }
        val bytes = runCatching { withContext(Dispatchers.IO) { importMediaBytes(resolver, uri) } }.getOrNull()
        if (bytes == null) {
            editor.showMessage(L("Couldn't read the file", "Файл не удалось прочитать"))
            return
        }
        if (bytes.size > MAX_MEDIA_BYTES) {
            editor.showMessage(L("The file is too large (over 80 MB)", "Файл слишком большой (больше 80 МБ)"))
            return
        }
        if (sound) return addSoundBytes(bytes, name)
        // Only the size is read here; the picture itself is decoded once, in addImageBytes.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (max(o.outWidth, o.outHeight) > 4096) bigImage = Triple(bytes, name, o.outWidth to o.outHeight)
        else addImageBytes(bytes, name, false)
    }

    /** Decodes image bytes in the background and adds the image to the document. */
    fun addImageBytes(bytes: ByteArray, name: String, shrink: Boolean) {
        // Starts on the main thread, moves only the decode to Dispatchers.Default, and comes back
        // to update state. If the decode returns null, the user sees a message and nothing is
        // added.
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.Default) { decodeImage(bytes, name, shrink) }
            if (loaded == null) {
                editor.showMessage(L("Couldn't open the image", "Картинку не удалось открыть"))
                return@launch
            }
            val (out, bitmap, ext) = loaded
            // The new id names both the map key and the stored file, for example media/<id>.png.
            val id = Ids.next("md")
            val rel = "media/$id.$ext"
            media = media + (rel to out)
            bitmaps = bitmaps + (id to bitmap.asImageBitmap())
            editor.addImage(
                MediaItem(
                    id = id,
                    kind = MediaKind.IMAGE,
                    file = rel,
                    width = bitmap.width,
                    height = bitmap.height,
                    name = name,
                ),
            )
        }
    }

    /** Null while no sound import runs. */
    var audioLoading: Float? by mutableStateOf(null)
        internal set

    /**
     * Decodes a sound file in the background and adds it to the document; [audioLoading]
     * is set for the duration.
     */
    private fun addSoundBytes(bytes: ByteArray, name: String) {
        viewModelScope.launch {
            // Zero marks that an import is running, and loadSound moves it as decoding goes. The
            // finally block resets it to null even if loading throws or the coroutine is cancelled.
            audioLoading = 0f
            val id = Ids.next("md")
            val source = try {
                withContext(Dispatchers.Default) { loadSound(id, bytes, LongArray(1)) }
            } finally {
                audioLoading = null
            }
            if (source == null) {
                editor.showMessage(
                    L(
                        "This sound can't be opened on the device. Try mp3 or wav.",
                        "Этот звук не открывается на устройстве. Попробуйте mp3 или wav.",
                    ),
                )
                return@launch
            }
            // Falls back to mp3 when the name has no dot. "Clip.WAV" gives "wav" and "clip" gives
            // "mp3".
            val ext = name.substringAfterLast('.', "mp3").lowercase()
            val rel = "media/$id.$ext"
            media = media + (rel to bytes)
            // Bumped before the editor learns of the item, so observers see the sound as already
            // loaded.
            audioVersion += 1
            editor.addSound(
                MediaItem(
                    id = id,
                    kind = MediaKind.AUDIO,
                    file = rel,
                    durationMs = source.durationMs,
                    name = name,
                ),
            )
        }
    }

    /** Saves in the background when there are unsaved changes, replacing a save still running. */
    fun saveIfDirty() {
        // Returns at once when there is nothing unsaved, without touching a save that is running.
        if (!state.dirty) return
        // Cancels any earlier save before launching a new one, so the latest request wins.
        saveJob?.cancel()
        saveJob = viewModelScope.launch { saveNow() }
    }

    private enum class CamDrag { MOVE, ZOOM, ROTATE }

    /**
     * Stage size stays zero until fitView runs, and fitDrawing does nothing while the width is
     * still zero.
     */
    private var stageW = 0f
    private var stageH = 0f

    var cameraView by mutableStateOf(false)

    /** Index of the current tour step; -1 while the tour is off. */
    var tourStep by mutableIntStateOf(-1)
    /**
     * Lets autoStartTour act only on its first call.
     */
    private var tourAsked = false

    /**
     * Set by camStartAt; camMoveTo returns early while any of cam0, camStart or camDrag is null.
     */
    private var camMerge: String? = null
    private var cam0: CameraState? = null
    private var camStart: Vec2? = null
    private var camDrag: CamDrag? = null

    var textEdit: String? by mutableStateOf(null)
        private set

    private var textMerge: String? = null

    var constructor: ConstructorRequest? by mutableStateOf(null)

    /**
     * The constructor snapshot and part index saved while a part's sprite is being drawn.
     */
    private var drawReturn: Pair<ConstructorRequest, Int>? = null

    var askSaveToMy by mutableStateOf(false)

    fun fit() = fitView(stageW, stageH)

    fun zoom100() {
        val doc = state.doc
        // Scale 1 with the document centred, e.g. stage 1000x800 and document 800x600 give an
        // offset of (100, 100).
        view = Affine.translate((stageW - doc.width) / 2.0, (stageH - doc.height) / 2.0)
    }

    /** Remembers the stage size and fits the document into it with a small margin. */
    fun fitView(w: Float, h: Float) {
        stageW = w
        stageH = h
        val doc = state.doc
        // The 0.86 leaves a margin, e.g. stage 1000x800 and document 1920x1080 give min(0.52,
        // 0.74)*0.86 ≈ 0.448, which puts the left edge at x ≈ 70 and the top at y ≈ 158.
        val s = min(w / doc.width, h / doc.height) * 0.86
        view = Affine.translate((w - doc.width * s) / 2, (h - doc.height * s) / 2) * Affine.scale(s)
    }

    fun toScene(position: Offset): Vec2 =
        (localView() ?: Affine.IDENTITY).inverse().apply(Vec2(position.x.toDouble(), position.y.toDouble()))

    /** Pans, rotates and zooms the view around the gesture centroid. */
    fun viewGesture(pan: Offset, zoom: Float, rotationDeg: Float, centroid: Offset) {
        val v = view ?: return
        val c = Vec2(centroid.x.toDouble(), centroid.y.toDouble())
        // Read right to left: after the old view, move the centroid to the origin, scale, rotate,
        // then move it back plus the pan. The point under the centroid therefore stays put apart
        // from the pan.
        view = Affine.translate(c.x + pan.x, c.y + pan.y) *
            Affine.rotate(Math.toRadians(rotationDeg.toDouble())) *
            Affine.scale(zoom.toDouble()) *
            Affine.translate(-c.x, -c.y) * v
    }

    fun autoStartTour() {
        if (tourAsked) return
        tourAsked = true
        // Starts only when the document has tour steps and AppSettings.takeTour agrees for this
        // document id.
        if (state.doc.tour.isNotEmpty() && AppSettings.takeTour(state.doc.id)) tourStep = 0
    }

    fun toggleTour() {
        tourStep = if (tourStep >= 0) -1 else 0
    }

    /** Applies the current tour step's tool, camera view, frame, layer and element selection. */
    fun applyTour() {
        // Any index outside the step list, -1 included, does nothing.
        val step = state.doc.tour.getOrNull(tourStep) ?: return
        step.tool?.let { name ->
            val tool = runCatching { Tool.valueOf(name) }.getOrNull()
            if (tool != null && state.tool != tool) editor.tool = tool
        }
        step.cameraView?.let { cameraView = it }
        step.frame?.let { editor.goTo(it) }
        // The layer is selected only if it exists in the current scene; an element that isn't
        // present clears the selection.
        step.layer?.let { id -> if (state.scene.layers.any { it.id == id }) editor.selectLayer(id) }
        step.element?.let { id ->
            if (editor.currentElements().any { it.id == id }) editor.select(setOf(id)) else editor.clearSelection()
        }
    }

    // ── Camera frame & direct manipulation ───────────────────────────────────────
    /** Camera frame as (quad, center, rotate handle); null while editing a symbol or without a camera. */
    fun cameraFrame(): Triple<List<Vec2>, Vec2, Vec2>? {
        if (state.editingSymbol) return null
        val c = FrameEvaluator.cameraAt(state.scene, state.frame) ?: return null
        // Half-size in scene units shrinks as zoom grows, e.g. width 1920 at zoom 2 gives hw =
        // 480.
        val hw = state.doc.width / c.zoom / 2; val hh = state.doc.height / c.zoom / 2
        val t = Affine.translate(c.cx, c.cy) * Affine.rotate(c.rotation)
        val quad = listOf(Vec2(-hw, -hh), Vec2(hw, -hh), Vec2(hw, hh), Vec2(-hw, hh)).map { t.apply(it) }
        // A handle length of 34 screen units is turned into scene units, and the rotate handle
        // sits handleH/2.5 above the top edge.
        val handleH = 34.0 / viewScale() * density
        val top = t.apply(Vec2(0.0, -hh - handleH / 2.5))
        return Triple(quad, Vec2(c.cx, c.cy), top)
    }

    /** Picks the drag mode: rotate near the handle, zoom near a corner, otherwise move. */
    private fun camStartAt(p: Vec2) {
        // Each drag gets a new merge key that is passed to ensureCamera and to every setCamera
        // call of the drag.
        camMerge = "cam-" + System.nanoTime()
        if (!editor.ensureCamera(camMerge!!)) return
        val (quad, center, handle) = cameraFrame() ?: return
        cam0 = FrameEvaluator.cameraAt(state.scene, state.frame); camStart = p
        // The hit radius is in scene units, so it stays the same size on screen at any view scale.
        val hit = 26.0 / viewScale() * density / 2.5 * AppSettings.handleScale
        camDrag = when {
            // The handle is tested before the corners, so it wins where the two overlap.
            handle.dist(p) <= hit -> CamDrag.ROTATE
            quad.any { it.dist(p) <= hit } -> CamDrag.ZOOM
            else -> CamDrag.MOVE
        }
    }

    private fun camMoveTo(p: Vec2) {
        val c0 = cam0 ?: return; val s0 = camStart ?: return
        val center = Vec2(c0.cx, c0.cy)
        val cam = when (camDrag ?: return) {
            // Every step starts again from cam0 and the total pointer offset since the start, not
            // the last delta.
            CamDrag.MOVE -> c0.copy(cx = c0.cx + p.x - s0.x, cy = c0.cy + p.y - s0.y)
            CamDrag.ZOOM -> {
                // Dragging a corner to twice its starting distance from the centre halves the zoom
                // and so doubles the frame; the result is clamped to 0.05..20.
                val r0 = s0.dist(center); val r = p.dist(center)
                // A pointer on the centre would make the ratio divide by zero, so the step is
                // skipped.
                if (r0 < 1e-6 || r < 1e-6) return
                c0.copy(zoom = (c0.zoom * r0 / r).coerceIn(0.05, 20.0))
            }
            CamDrag.ROTATE -> {
                // The rotation is the change in pointer angle around the camera centre since the
                // drag began.
                val a0 = atan2(s0.y - center.y, s0.x - center.x)
                val a = atan2(p.y - center.y, p.x - center.x)
                c0.copy(rotation = c0.rotation + (a - a0))
            }
        }
        editor.setCamera(cam, camMerge)
    }

    // ── Text tool ────────────────────────────────────────────────────────────────
    /** Creates a text at [at] and starts editing it. */
    fun startNewText(at: Vec2, boxWidth: Double?) {
        val key = "text-" + System.nanoTime()
        // When addText returns null, no edit starts.
        val id = editor.addText(at, boxWidth, key) ?: return
        textMerge = key
        textEdit = id
    }

    /** Starts editing an existing text. */
    fun beginTextEdit(id: String) { textMerge = "text-" + System.nanoTime(); textEdit = id }

    /**
     * Returns an empty string when nothing is being edited or the id is not a TextElement.
     */
    fun editingText(): String = (editor.currentElements().firstOrNull { it.id == textEdit } as? TextElement)?.text ?: ""

    fun typeText(t: String) { textEdit?.let { editor.setText(it, t, textMerge) } }

    /**
     * textEdit is cleared before finishText, which receives the session's merge key.
     */
    fun endTextEdit() { val id = textEdit ?: return; textEdit = null; editor.finishText(id, textMerge) }

    fun breakTextApart() {
        // The current edit is closed first, so the selected text carries its latest content.
        endTextEdit()
        val t = editor.selectedTexts.singleOrNull()
        if (t == null) { editor.showMessage(L("Select a single text", "Выделите один текст")); return }
        // A failure to make outlines counts as an empty result and shows the message.
        val shapes = runCatching { TextRender.outlines(t) }.getOrNull().orEmpty()
        if (shapes.isEmpty()) editor.showMessage(L("Couldn't get the letter outlines", "Не удалось получить контуры букв"))
        else editor.textToShapes(t.id, shapes)
    }

    /** Fonts used by the document's texts that aren't available. */
    fun missingFonts(): List<String> {
        val used = mutableSetOf<String>()
        // Only the elements directly in each keyframe list are checked; the set keeps each font
        // once.
        fun scan(elements: List<Element>) { for (el in elements) if (el is TextElement && !FontLibrary.isAvailable(el.style.font)) used += el.style.font }
        state.doc.scenes.forEach { s -> s.layers.forEach { l -> l.keyframes.forEach { scan(it.elements) } } }
        // Library symbols are scanned as well as every scene.
        state.doc.library.symbols.forEach { sym -> sym.layers.forEach { l -> l.keyframes.forEach { scan(it.elements) } } }
        return used.toList()
    }

    /** Effect shown in the constructor: the live target's, or a fresh default. */
    fun currentEffect(): ParticleElement =
        editor.particleTarget ?: ParticleElement.single("fx", Affine.IDENTITY, state.particles, state.particlePreset)
            .copy(stage = state.particleStage)

    fun effectItem(e: ParticleElement, name: String): Pair<PackFormat.Item.Particles, Map<String, ByteArray>> {
        val project = AnixFormat.Project(editor.state.doc, media = media)
        // Pack entries get their bytes by looking up their file name in media.
        return PackFormat.particlesItem(project, e, name) { media[it.file] }
    }

    /** Opens the constructor for the current effect. */
    fun openConstructorFromCurrent() {
        val base = currentEffect()
        val name = emitterTitle(base)
        val item = effectItem(base, name)
        constructor = ConstructorRequest(base, item.first.symbols, item.first.media, item.second, null, name)
    }

    /** Starts drawing a particle and fits the view to the drawing. */
    fun drawParticle() { editor.drawParticle(); fitDrawing() }

    /** Re-opens the particle drawing for editing. */
    fun editParticleDrawing() { if (editor.editParticleDrawing()) fitDrawing() }

    /** From the constructor: draws (or redraws) a part's sprite symbol, remembering where to return. */
    fun drawFromConstructor(snapshot: ConstructorRequest, part: Int, edit: Boolean) {
        val settings = snapshot.effect.partSettings(part)
        // An existing sprite symbol is reused only in edit mode, and only when the part's spriteSymbol
        // id is in the snapshot's symbols; otherwise a new drawing starts.
        val existing = if (edit) settings.spriteSymbol?.let { id -> snapshot.symbols.firstOrNull { it.id == id } } else null
        val started = if (existing != null) editor.editParticleSymbol(existing, snapshot.symbols) != null else editor.drawParticle(true) != null
        if (!started) return
        // Nothing changes unless drawing started; then the return point is stored and the constructor
        // closes.
        drawReturn = snapshot to part; constructor = null; fitDrawing()
    }

    /** Zooms/pans to center the document canvas while a particle drawing is open. */
    private fun fitDrawing() {
        if (state.particleDrawing == null || stageW <= 0f) return
        // e.g. a 1080x1920 stage gives 1080/260 ≈ 4.15, and a 200-wide stage is clamped up to 1.
        val doc = state.doc; val z = (min(stageW, stageH) / 260.0).coerceIn(1.0, 6.0)
        // The document's centre is mapped to the stage centre.
        view = Affine.translate(stageW / 2.0, stageH / 2.0) *
            Affine.scale(z) * Affine.translate(-doc.width / 2.0, -doc.height / 2.0)
    }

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
        constructor = req.copy(
            effect = newEffect,
            symbols = req.symbols.filter { it.id !in have } + item.symbols,
            media = req.media.filter { it.id !in mHave } + item.media,
            files = req.files + files,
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
        constructor = ConstructorRequest(
            ParticleElement.single("fx", Affine.IDENTITY, ParticleSettings()),
            emptyList(),
            emptyList(),
            emptyMap(),
            null,
            L("New effect", "Новый эффект"),
        )
    }

    /** Открыть конструктор с эффектом по рецепту. */
    fun openConstructorPreset(p: ParticlePresets.Preset) {
        // The preset id is stored on the element so emitterTitle can later look up the preset's
        // title.
        constructor = ConstructorRequest(
            ParticleElement.single("fx", Affine.IDENTITY, p.settings, p.id),
            emptyList(),
            emptyList(),
            emptyMap(),
            null,
            p.title,
        )
    }

    /** Открыть конструктор со своим эффектом; при копировании — без id и с пометкой в имени. */
    fun openConstructorMy(e: MyParticlesStore.Entry, copy: Boolean) {
        val name = e.name
        // A copy drops the id and adds a localized suffix, so "Rain" opens as "Rain (copy)";
        // otherwise the entry keeps its id and name.
        constructor = ConstructorRequest(
            e.item.effect,
            e.item.symbols,
            e.item.media,
            e.files,
            if (copy) null else e.id,
            if (copy) name + L(" (copy)", " (копия)") else name,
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
        return ParticleHandles.scene(editor.selectedEmitter ?: return emptyList(), state.particlePart)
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

    /**
     * Gradient tool drag: handle 0 moves the gradient, handle 1 turns and stretches its main axis,
     * the last handle its second axis (radial) or the main axis from the other end (linear). Every
     * step starts again from [gradG0] and shares [gradMerge], so the drag is one undo step.
     */
    private fun gradMove(s: Vec2) {
        val g0 = gradG0 ?: return
        val (elemId, fillId) = gradTarget ?: return
        val e = editor.currentElements().firstOrNull { it.id == elemId } as? ShapeElement ?: return
        val radial = gradScene()?.third == GradientKind.RADIAL
        val o = g0.apply(Vec2(0.0, 0.0))
        val ux = g0.apply(Vec2(1.0, 0.0)) - o
        val uy = g0.apply(Vec2(0.0, 1.0)) - o
        val m = when (gradHandle) {
            0 -> Affine.translate(s.x - o.x, s.y - o.y) * g0
            1 -> axes(o, s - o, uy)
            2 -> if (radial) axes(o, ux, s - o) else axes(o, o - s, uy)
            else -> return
        }
        // The fill keeps its gradient in element space: scene = element transform * gradient matrix.
        val local = e.transform.inverse() * m
        editor.editElements(gradMerge) { els ->
            els.map { el ->
                if (el.id != elemId || el !is ShapeElement) el
                else el.copy(fills = el.fills.map { f ->
                    val g = f.gradient
                    if (f.id == fillId && g != null) f.copy(gradient = g.copy(matrix = local)) else f
                })
            }
        }
    }

    /** The matrix that maps the unit axes to [x] and [y] around [o]. */
    private fun axes(o: Vec2, x: Vec2, y: Vec2) = Affine(x.x, x.y, y.x, y.y, o.x, o.y)

    private var pivotTapTime: Long = 0L
    /**
     * Index and grip kind returned by hitPoint for the point being dragged.
     */
    private var pointGrip: Pair<Int, PointEdit.Grip>? = null
    /**
     * Scene position of the grabbed anchor at gesture start, so snapping can follow the vertex
     * rather than the finger.
     */
    private var pointGripPos: Vec2? = null
    private var stylusSeen: Boolean = false
    /**
     * Collects snapped end positions when a pencil stroke or line starts on an existing end.
     */
    private val joinPts = ArrayList<Vec2>()
    /**
     * Selection snap points, read once when a move drag begins.
     */
    private var moveSnapPts: List<Vec2> = emptyList()

    /** Equal sides (or a locked ratio) while the modifier button is held or locked. */
    val equalOn: Boolean get() = equalHeld || equalLocked
    /** Drawing from the centre while the modifier button is held or locked. */
    val centerOn: Boolean get() = centerHeld || centerLocked
    /** Free transform keeps the proportions: the tool option, or the equal modifier. */
    val keepRatio: Boolean get() = state.transform.keepRatio || equalOn

    /** Snap radius in scene units (12 dp on screen, with the handle size); 0 while snapping is off. */
    private fun snapR(): Double = if (state.snap) grabTol(12.0) else 0.0

    /**
     * Starts a gesture's snapping: the current frame's elements become the targets, and the ends
     * a new line joins start empty. Without snapping there is no index.
     */
    private fun beginSnap() {
        joinPts.clear()
        snapIx = if (state.snap) Snap.Index(editor.currentElements()) else null
    }

    /** A move drags the selection's snap points; its targets are the frame's other elements. */
    private fun beginMoveSnap() {
        moveSnapPts = editor.selectionSnapPoints()
        if (snapIx != null) snapIx = Snap.Index(editor.currentElements().filter { it.id !in editor.state.selection })
    }

    /**
     * [p] moved onto the nearest snap target within [snapR], with that target; [p] itself and
     * null when none is near. [ends] lets the ends of lines count; [skip] drops targets.
     */
    private fun snapped(p: Vec2, ends: Boolean = true, skip: (SnapTarget) -> Boolean = { false }): Pair<Vec2, SnapTarget?> {
        val h = snapIx?.nearest(p, snapR(), ends, skip) ?: return p to null
        return h.pos to h
    }

    /**
     * Where a selection dragged from [from] to [to] lands when one of its snap points meets a
     * target: [to] shifted by the nearest such pull, or null when none is in reach.
     */
    private fun snapMove(from: Vec2, to: Vec2): Vec2? {
        val ix = snapIx ?: return null
        val d = to - from
        var best: Vec2? = null
        var bestDist = Double.MAX_VALUE
        for (pt in moveSnapPts) {
            val q = pt + d
            val h = ix.nearest(q, snapR(), true) { false } ?: continue
            if (h.pos.dist(q) < bestDist) { bestDist = h.pos.dist(q); best = to + (h.pos - q) }
        }
        return best
    }

    /**
     * The setting is flipped first, so the editor receives the new value.
     */
    fun toggleSnap() { AppSettings.chooseSnap(!AppSettings.snap); editor.snap = AppSettings.snap }

    /**
     * Equal sides and from-center each apply when either the momentary flag or the shape setting
     * is on.
     */
    fun shapePreviewBox(a: Vec2, b: Vec2): Pair<Vec2, Vec2> =
        editor.shapeBox(a, b, equalOn || state.shape.equal, centerOn || state.shape.fromCenter, state.snap)

    // Мягкий квадрат — только при включённой привязке и без режима «равные стороны».
    fun softSquare(a: Vec2, b: Vec2): Boolean =
        state.snap && !equalOn && !state.shape.equal &&
            editor.isSoftSquare(abs(b.x - a.x), abs(b.y - a.y))

    /** Возвращает false, если жест не начат инструментом. */
    fun gestureStart(position: Offset, pressure: Float, stylus: Boolean): Boolean {
        // Nothing in these methods clears this flag, so once a stylus has touched, later finger
        // touches with brush or pencil return false.
        if (stylus) stylusSeen = true
        val s = toScene(position)
        // В виде через камеру рисовать нельзя; доступна только рука.
        if (cameraView && state.tool != Tool.HAND) {
            // The message is given in both languages through L.
            editor.showMessage(L("Camera view: to draw, turn it off (camera button in the top bar)", "Вид через камеру: чтобы рисовать, выключите его (кнопка камеры в верхней панели)"))
            return false
        }
        // Tools that place or move geometry build a snap index up front. Every other tool clears
        // it, so the pencil's per-move hint check sees null.
        if (state.tool in setOf(Tool.LINE, Tool.PENCIL, Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE,
                Tool.SUBSELECT, Tool.SELECT, Tool.TRANSFORM)) beginSnap() else snapIx = null
        when (state.tool) {
            // Returning false leaves no gesture state for the following moves.
            Tool.HAND -> return false
            Tool.CAMERA -> camStartAt(s)
            Tool.BONE -> return boneStart(s)
            Tool.PIN -> {
                // Нет пина — создаём в точке.
                val pin = editor.pinAt(s, grabTol(24.0)) ?: editor.addPin(s, tol())
                    ?: return false
                // Grabs the pin and makes it the pin target; moves then recompute elements with
                // this pin dragged to the finger.
                pinGrab = pin
                pinTarget = pin.first
                dragFrom = s; dragTo = s
                return true
            }

            // Ink acts on the tap alone and returns false, so no drag follows. The stroke color is
            // saved only when inkAt reports a hit.
            Tool.INK -> { if (editor.inkAt(s, tol())) SavedColors.use(state.strokeColor); return false }
            Tool.BRUSH, Tool.PENCIL -> {
                if (stylusSeen && !stylus) return false   // после стилуса палец не рисует
                val base = if (state.tool == Tool.PENCIL) state.pencil else state.brush
                val b = base.copy(kind = if (state.tool == Tool.PENCIL) BrushKind.LINE else BrushKind.FILL_BRUSH)
                // Only the pencil snaps its first point; the brush starts at the raw scene point.
                val (start, h) = if (state.tool == Tool.PENCIL) snapped(s) else s to null
                // Запоминаем конец, к которому прилип штрих.
                if (h?.kind == Snap.Kind.END) joinPts.add(h.pos)
                snapHint = h
                // The builder gets the current view scale, and its first sample is the start
                // point, which may be snapped.
                val bb = StrokeBuilder(b, viewScale()); bb.add(start.x, start.y, pressure); liveStroke = bb
            }

            Tool.ERASER -> { cursor = s
                // Object mode erases at once at each touch. Other modes collect a path, and
                // gestureMove uses eraserPath being null to choose between the two.
                if (state.eraser.mode == EraserMode.OBJECTS) editor.eraseAt(s)
                else eraserPath = mutableListOf(s) }

            Tool.SELECT -> {
                dragFrom = s; dragTo = s
                selectDrag = chooseSelectDrag(s)
                marquee = selectDrag == SelectDrag.MARQUEE
                if (selectDrag == SelectDrag.MOVE) beginMoveSnap()
            }
            Tool.SUBSELECT -> {
                val now = System.currentTimeMillis()
                // Двойной тап: близко по времени и по месту.
                val dbl = now - lastTapTime < 320 &&
                    (lastTapAt?.dist(s) ?: 1e9) * viewScale() < 24.0
                // The stamp is updated on every tap. With no earlier tap, the 1e9 fallback fails
                // the distance test. Example: a second tap 250 ms later and 10 scene units away at
                // view scale 2 gives 20 < 24, which is a double tap.
                lastTapTime = now; lastTapAt = s
                downTime = now
                val g0 = editor.hitPoint(s, grabTol(18.0))
                // A double tap on an anchor deletes it. Clearing dragFrom makes the rest of the
                // gesture do nothing.
                if (dbl && g0 != null && g0.second == PointEdit.Grip.ANCHOR) {
                    editor.deletePoint(g0.first); dragFrom = null; return true
                }
                // A double tap on empty space tries to enter or leave a group; the gesture ends
                // here only if that happened.
                if (dbl && g0 == null && enterOrExitAt(s)) return true
                pointGrip = g0
                // Grabbing an anchor while a point target is set records it as the picked anchor.
                if (g0 != null && g0.second == PointEdit.Grip.ANCHOR)
                    state.pointTarget?.let { anchorPick = it to g0.first }
                // Клик у линии добавляет вершину и сразу берёт её.
                if (g0 == null && state.pointTarget != null && editor.addPointAt(s, tol()))
                    // Hit-testing again makes the vertex just added the grabbed one.
                    pointGrip = editor.hitPoint(s, grabTol(18.0))
                else if (g0 == null) editor.pickPoints(s, tol())
                // Исходная позиция взятой вершины в координатах сцены.
                pointGripPos = pointGrip?.let { (i, grip) ->
                    if (grip != PointEdit.Grip.ANCHOR) null
                    else editor.pointCurve()?.let { (path, curve) ->
                        curve.anchors.getOrNull(i)?.let { path.transform.apply(it.pos) }
                    }
                }
                dragFrom = s; dragTo = s
            }
            Tool.LASSO -> {
                dragFrom = s; dragTo = s
                val verts = lassoPoly
                if (verts != null) {
                    // Следующий клик. Замкнуть — коснуться стартовой или двойным тапом.
                    val now = System.currentTimeMillis()
                    // Closing needs at least three vertices, plus either a tap within 20 screen
                    // units of the first vertex or a tap within 320 ms of the previous one. A fast
                    // tap anywhere therefore closes the polygon.
                    val close = verts.size >= 3 &&
                        (verts.first().dist(s) * viewScale() < 20.0 || now - lastTapTime < 320)
                    lastTapTime = now
                    // The closing tap's own point is not added as a vertex.
                    if (close) { lassoPoly = null; editor.selectPolygon(verts) }
                    else verts.add(s)
                    dragFrom = null
                } else if (editor.hasSelection && onSelection(s)) selectDrag = SelectDrag.MOVE
                else if (state.lasso == LassoMode.POLYGON) { lassoPoly = mutableListOf(s); lastTapTime = System.currentTimeMillis()
                    dragFrom = null }
                else lassoPath = mutableListOf(s)
                cursor = s
            }
            Tool.TRANSFORM -> {
                dragFrom = s; dragTo = s
                val box = transformBox()
                val h = box?.let { FreeTransform.hit(it, pivot(it), s, grabTol(24.0), rotateOffset()) }
                // Handle and rectangle are fixed for the whole drag, and the transform matrix is
                // always computed from this starting rectangle.
                if (h != null) { transformHandle = h; transformRect = box
                    // Двойной тап по опорной точке сбрасывает её.
                    if (h == FreeTransform.Handle.PIVOT) {
                        val now = System.currentTimeMillis()
                        if (now - pivotTapTime < 320) {
                            pivotPoint = null; editor.setPivot(null)
                            // After a reset the handle is cleared so moves do nothing, and the
                            // timer goes back to zero so a third tap starts a new pair.
                            transformHandle = null; pivotTapTime = 0L
                        } else pivotTapTime = now
                    }
                }
                else { transformHandle = null
                    // A tap off the handles tries to select. On a hit the gesture becomes a
                    // MOVE-handle drag over the selection bounds, and selectDrag returns to NONE.
                    // A miss becomes a marquee.
                    selectDrag = if (editor.selectAt(s, tol())) SelectDrag.MOVE else SelectDrag.MARQUEE
                    marquee = selectDrag == SelectDrag.MARQUEE
                    if (selectDrag == SelectDrag.MOVE) { transformRect = editor.selectionBounds()
                        transformHandle = FreeTransform.Handle.MOVE; selectDrag = SelectDrag.NONE
                        beginMoveSnap() } } }

            // Stays false until a move snaps the end point.
            Tool.LINE -> { val (p0, h) = snapped(s); snapHint = h; lineEndSnapped = false
                if (h?.kind == Snap.Kind.END) joinPts.add(h.pos)
                dragFrom = p0; dragTo = p0 }
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> { val (p0, h) = snapped(s); snapHint = h
                dragFrom = p0; dragTo = p0 }
            Tool.GRADIENT -> { gradStart(s) }
            Tool.PARTICLES -> { particleStart(s) }
            Tool.LIGHT -> { lightStart(s) }

            Tool.WIDTH -> { widthGrab = editor.widthGrab(s, tol()); dragFrom = s; dragTo = s }

            Tool.FILL -> { SavedColors.use(state.fillColor)
                // Заливка считается в фоне, затем применяется.
                runHeavy(s, compute = { st -> editor.planFill(s, st) }) { editor.applyFill(it) } }
            Tool.TEXT -> { endTextEdit(); dragFrom = s; dragTo = s }
        }
        // Reached only when the start was accepted, after the tool's state is set.
        liveTick++
        return true
    }

    // ===================================================================

    fun gestureMove(position: Offset, pressure: Float) {
        // A var, because the select, subselect and transform branches can replace it with a
        // snapped point.
        var s = toScene(position)
        when (state.tool) {
            Tool.HAND -> Unit
            Tool.CAMERA -> camMoveTo(s)
            Tool.BONE -> boneMove(s)
            // The preview is built from the current elements; nothing is committed during the
            // move.
            Tool.PIN -> pinGrab?.let { (id, w) -> dragTo = s
                previewDoc = editor.previewDoc(editor.pinMoved(editor.currentElements(), id, w, s)) }
            Tool.INK -> {}
            Tool.BRUSH -> { liveStroke?.add(s.x, s.y, pressure) }
            Tool.PENCIL -> { liveStroke?.add(s.x, s.y, pressure)
                // The stored sample stays raw; snapping here only updates the hint.
                if (snapIx != null) snapHint = snapped(s).second }
            Tool.ERASER -> { cursor = s
                if (eraserPath == null) editor.eraseAt(s)
                else if (eraserPath!!.last().dist(s) >= 1.0) eraserPath!!.add(s) }
            Tool.SELECT -> {
                when (selectDrag) {
                    // When snapMove returns null, the raw point is kept.
                    SelectDrag.MOVE -> dragFrom?.let { f -> snapMove(f, s)?.let { s = it } }
                    SelectDrag.NODE -> { s = selectGesture.move(s, snapR()); snapHint = selectGesture.snap }
                    else -> {}
                }
                dragTo = s; updateSelectPreview()
            }
            Tool.SUBSELECT -> { dragTo = s; val g = pointGrip; val f = dragFrom
                val pg = pointGripPos
                // Вершина привязывается по своему положению, а не по курсору.
                if (g != null && f != null) {
                    if (g.second == PointEdit.Grip.ANCHOR && pg != null) {
                        // The candidate is the anchor's start plus the finger delta, and the
                        // snapped result is turned back into a finger point. Example: pg (10,10),
                        // f (0,0), s (5,0) gives a candidate (15,10). If that snaps to (16,10), s
                        // becomes (6,0).
                        val (np, h) = snapped(pg + (s - f), false) { t -> Snap.same(t, pg) }
                        snapHint = h; s = f + (np - pg)
                    }
                    dragTo = s
                    // The drag is given as the delta from the gesture start, not as an absolute
                    // position.
                    previewDoc = editor.previewDoc(
                        editor.pointDragged(editor.currentElements(), g.first, g.second, Vec2(s.x - f.x, s.y - f.y)))
                } }
            // lineEndSnapped is true exactly when the current end point has a snap hint.
            Tool.LINE -> { val (p, h) = snapped(s); snapHint = h; lineEndSnapped = h != null; dragTo = p }
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> { val (p, h) = snapped(s); snapHint = h; dragTo = p }
            Tool.GRADIENT -> { gradMove(s) }
            Tool.PARTICLES -> { particleMove(s) }
            Tool.LIGHT -> { lightMove(s) }
            Tool.LASSO -> { cursor = s; dragTo = s
                // A lasso point is added only once it lies at least two screen units from the last
                // one.
                if (lassoPath != null && lassoPath!!.last().dist(s) * viewScale() >= 2.0) lassoPath!!.add(s)
                if (selectDrag == SelectDrag.MOVE) updateSelectPreview() }
            Tool.TRANSFORM -> {
                var p = s
                // Only the MOVE handle snaps; scaling and rotating use the raw point.
                if (transformHandle == FreeTransform.Handle.MOVE) dragFrom?.let { f -> snapMove(f, s)?.let { p = it } }
                dragTo = p
                val f = dragFrom; val h = transformHandle; val r = transformRect
                // No preview while marqueeing or when the start left no handle, rectangle or
                // origin.
                if (marquee || f == null || h == null || r == null) {}
                else if (h == FreeTransform.Handle.PIVOT) pivotPoint = snapPivot(r, s)
                else previewDoc = editor.previewTransform(FreeTransform.matrix(r, h, f, s, pivot(r), keepRatio))
            }
            Tool.WIDTH -> { dragTo = s
                // The width change is previewed only when the start grabbed a width point.
                widthGrab?.let { wg -> previewDoc = editor.previewDoc(editor.widthApplied(editor.currentElements(), wg, s)) } }
            Tool.FILL -> {}
            Tool.TEXT -> dragTo = s
        }
        // Incremented after every move, whatever the tool.
        liveTick++
    }
    /**
     * Compared with the clock at release: a Subselect press held more than 450 ms on an anchor,
     * without moving, toggles that point's corner.
     */
    private var downTime = 0L

    /**
     * Cleared by every gestureCancel, while lassoPoly stays until cancelLasso.
     */
    var lassoPath: MutableList<Vec2>? = null
        private set                          // lasso polygon being drawn
    /**
     * While this is set, gestureCancel keeps the cursor.
     */
    var lassoPoly: MutableList<Vec2>? = null // kept lasso polygon
        private set
    /**
     * Applied at release only when the drag exceeds 2 after scaling.
     */
    private var widthGrab: Editor.WidthGrab? = null
    /**
     * Holds a Triple of selection, parts and others; transformBox compares it by equality to
     * detect a changed selection.
     */
    private var pivotKey: Any? = null       // selection the pivot point belongs to
    /**
     * Overrides the selection's own pivot in pivot() and is carried through each transform matrix.
     */
    private var pivotPoint: Vec2? = null
    // ── snapping ──────────────────────────────────────────────────────────
    private var snapIx: Snap.Index? = null   // points the gesture snaps to
    /**
     * Its two strings are passed as the first two arguments of movePin.
     */
    private var pinGrab: Pair<String, String>? = null // pin being dragged
    /**
     * Together with lastTapTime, it detects a double tap in chooseSelectDrag.
     */
    private var lastTapAt: Vec2? = null
    private var lastTapTime = 0L

    // Line shown until the heavy commit has run.
    var pendingLine: Pair<Vec2, Vec2>? by mutableStateOf(null)
        /**
         * Compose state, so the UI redraws when it changes; done clears it only if it still
         * holds the same gesture, so a newer line is not erased by an older commit.
         */
        private set
    /**
     * When true, the Line tool keeps the raw end point instead of passing it through lineEnd.
     */
    private var lineEndSnapped = false // the end point sits on a snap target → join

    // ── gesture end ──────────────────────────────────────────────────────

    fun gestureEnd() {
        // Remember the colour the tool just used.
        when (state.tool) {
            // Pencil and Line remember the stroke colour only when stroke is not turned off;
            // shapes prefer fill over stroke.
            Tool.PENCIL, Tool.LINE -> if (!state.strokeNone) SavedColors.use(state.strokeColor)
            Tool.BRUSH -> SavedColors.use(state.fillColor)
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE ->
                if (state.shape.filled) SavedColors.use(state.fillColor)
                else if (state.shape.stroked) SavedColors.use(state.strokeColor)
            else -> {}
        }

        if (state.tool == Tool.GRADIENT) { gradHandle = -1; gradG0 = null }

        // These tools return before gestureCancel, so the shared gesture fields are not reset on
        // this path.
        if (state.tool == Tool.PARTICLES) { particleEnd(); return }
        if (state.tool == Tool.LIGHT) { lightEnd(); return }
        // The Camera tool clears only its own fields and falls through to the shared reset.
        if (state.tool == Tool.CAMERA) { camDrag = null; cam0 = null; camStart = null }
        // Bone returns early, so it clears the drag points itself.
        if (state.tool == Tool.BONE) {
            boneEnd()
            dragFrom = null; dragTo = null; return
        }
        if (state.tool == Tool.PIN) {
            val g = pinGrab; val a = dragFrom; val b = dragTo
            // The pin moves only if the scaled drag exceeds 1, for example a distance of 0.5 at
            // scale 4 gives 2.
            if (g != null && a != null && b != null && a.dist(b) * viewScale() > 1.0) {
                editor.movePin(g.first, g.second, b)
            }
            // Clears its own fields because it returns before gestureCancel.
            pinGrab = null; previewDoc = null; dragFrom = null; dragTo = null
            return
        }
        when (state.tool) {
            Tool.BRUSH, Tool.PENCIL -> {
                val s = liveStroke
                if (s != null && editor.canEdit()) {
                    // Snap the pencil's last point.
                    if (state.tool == Tool.PENCIL) {
                        // If the last pencil point snaps, one more point is appended at the snap
                        // position, and an END snap is also recorded as a join.
                        s.previewPoints.lastOrNull()?.let { end ->
                            val p = Vec2(end.x, end.y)
                            val (to, hit) = snapped(p)
                            if (hit != null) { s.add(to.x, to.y, 1.0); if (hit.kind == Snap.Kind.END) joinPts.add(hit.pos) }
                        }
                    }
                    // Cleared in done only if it is still this stroke, so a later stroke's value
                    // survives.
                    pendingStroke = s
                    // An empty stroke falls back to Vec2.ZERO.
                    val lastEnd = s.previewPoints.lastOrNull().let { if (it == null) Vec2.ZERO else Vec2(it.x, it.y) }
                    val joins = joinPts.toList()
                    runHeavy(lastEnd, compute = { st -> editor.planStroke(s, st, joins) }, apply = { editor.applyDraw(it) },
                        done = { if (pendingStroke == s) pendingStroke = null })
                }
            }
            Tool.SELECT -> {
                val a = dragFrom; val b = dragTo
                if (a != null && b != null) {
                    // A scaled drag of 4 or less counts as a click; for example, a distance of 1.5
                    // at scale 2 gives 3.
                    val click = a.dist(b) * viewScale() <= 4f
                    when (selectDrag) {
                        SelectDrag.MOVE -> if (!click) editor.moveSelection(b.x - a.x, b.y - a.y)
                        // A click selects at the press point; a drag bends by the press-to-release
                        // offset, with a tolerance of at least tol().
                        SelectDrag.BEND -> if (click) editor.selectAt(a, max(tol(), selectGesture.grab))
                                           else editor.bend(a, Vec2(b.x - a.x, b.y - a.y), state.select.bendRadius, max(tol(), selectGesture.grab))
                        // The node gesture finishes inside selectGesture, with a movement
                        // threshold of 4 divided by viewScale().
                        SelectDrag.NODE -> selectGesture.up(4.0 / viewScale(), state.select.bendRadius, tol())
                        // A click on empty canvas clears the selection; a drag selects the
                        // rectangle.
                        SelectDrag.MARQUEE -> if (click) editor.clearSelection() else editor.selectRect(a, b)
                        SelectDrag.NONE -> {}
                    }
                }
            }
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> {
                val a = dragFrom
                val b = dragTo
                if (a != null && b != null && editor.canEdit()) {
                    val ellipse = state.tool == Tool.SHAPE_ELLIPSE
                    val gesture = a to b
                    pendingShape = gesture
                    // Read into locals now, so the plan lambda sees the values at release.
                    val keepRatio = equalOn
                    val fromCenter = centerOn
                    runHeavy(b,
                        compute = { st -> editor.planShape(a, b, ellipse, st, keepRatio, fromCenter) },
                        apply = { editor.applyDraw(it) },
                        done = { if (pendingShape == gesture) pendingShape = null },
                    )
                }
            }
            Tool.TEXT -> {
                val a = dragFrom; val b = dragTo
                if (a != null && b != null) {
                    // A click ON existing text edits it; a click/drag on empty canvas sets new text.
                    val tap = a.dist(b) * viewScale() < 14f
                    if (tap) {
                        val hit = HitTest.top(editor.currentElements(), a, state.doc.library, tol())
                        if (hit is HitTest.Hit.OnText) {
                            editor.select(setOf(hit.element.id))
                            beginTextEdit(hit.element.id)
                        } else {
                            startNewText(a, boxWidth = null)
                        }
                    } else {
                        // The box starts at the drag's top-left corner; a=(10,5), b=(4,20) gives
                        // origin (4,5) and width 6.
                        startNewText(Vec2(min(a.x, b.x), min(a.y, b.y)), boxWidth = abs(b.x - a.x))
                    }
                }
            }
            Tool.ERASER -> eraserPath?.let { p ->
                val path = p.toList()
                if (!editor.canEdit()) return@let
                runHeavy(path.last(), path,
                    compute = { st -> editor.planErase(path, st) },
                    apply = { editor.applyErase(it) },
                )
            }
            Tool.SUBSELECT -> {
                val g = pointGrip
                val a = dragFrom; val b = dragTo
                val moved = a != null && b != null && a.dist(b) * viewScale() > 2f
                // A drag moves the grip by the offset; a still, long press on an anchor toggles
                // its corner.
                if (g != null && a != null && b != null && moved) editor.dragPoint(g.first, g.second, Vec2(b.x - a.x, b.y - a.y))
                else if (g != null && !moved && g.second == PointEdit.Grip.ANCHOR &&
                         System.currentTimeMillis() - downTime > 450) editor.togglePointCorner(g.first)
            }
            Tool.LASSO -> {
                val a = dragFrom; val b = dragTo
                when {
                    // Moving an existing selection takes precedence over drawing a lasso.
                    selectDrag == SelectDrag.MOVE -> { if (a != null && b != null && a.dist(b) * viewScale() > 4f) editor.moveSelection(b.x - a.x, b.y - a.y) }
                    lassoPath != null -> {
                        val pts = lassoPath!!
                        // The polyline length is scaled: (0,0),(5,0),(5,5) at scale 2 gives 20,
                        // which is not over 20, so the selection clears.
                        val len = (1 until pts.size).sumOf { pts[it - 1].dist(pts[it]) } * viewScale()
                        // Too short or too few points: a tap, which clears the selection.
                        if (pts.size >= 3 && len > 20.0) editor.selectPolygon(pts)
                        else editor.clearSelection()
                    }
                }
            }
            Tool.TRANSFORM -> {
                val box = transformRect; val a = dragFrom; val b = dragTo
                val handle = transformHandle
                when {
                    marquee -> {
                        if (a != null && b != null && a.dist(b) * viewScale() > 4f) editor.selectRect(a, b)
                        else editor.clearSelection()
                    }
                    // Dragged the pivot: a single whole element stores it, otherwise it is kept here.
                    handle == FreeTransform.Handle.PIVOT && box != null && a != null && b != null
                        && a.dist(b) * viewScale() > 2f -> {
                        val to = snapPivot(box, b)
                        // A single whole element stores the pivot itself and drops the kept one;
                        // any other selection keeps the pivot here.
                        if (state.selection.size == 1 && state.parts.isEmpty() && state.others.isEmpty()) {
                            editor.setPivot(to)
                            pivotPoint = null
                        } else pivotPoint = to
                    }
                    // A handle was dragged: transform the selection and carry the pivot along.
                    handle != null && box != null && a != null && b != null
                        && handle != FreeTransform.Handle.PIVOT
                        && a.dist(b) * viewScale() > 2f -> {
                        // The matrix comes from the box, the grabbed handle, the drag points and
                        // the current pivot, so scaling and rotation work about that pivot.
                        val m = FreeTransform.matrix(box, handle, a, b, pivot(box), keepRatio)
                        editor.transformSelection(m)
                        // The kept pivot goes through the same matrix so it stays fixed to the
                        // selection.
                        pivotPoint = pivotPoint?.let { m.apply(it) }
                    }
                }
            }
            Tool.LINE -> {
                val a = dragFrom; val b0 = dragTo
                if (a != null && b0 != null && editor.canEdit()) {
                    val keepRatio = equalOn
                    // pendingLine shows this adjusted end, while the plan receives the raw b0 with
                    // the fromEnd flag.
                    val b = if (lineEndSnapped) b0   // end rides the join point
                            else editor.lineEnd(a, b0, ratioLock = keepRatio)
                    val hint = snapHint
                    // An END snap becomes a join point for the commit.
                    if (lineEndSnapped && hint != null && hint.kind == Snap.Kind.END) joinPts.add(hint.pos)
                    val fromEnd = lineEndSnapped
                    val joins = joinPts.toList()
                    val gesture = a to b
                    pendingLine = gesture
                    runHeavy(b0,
                        compute = { st -> editor.planLine(a, b0, st, keepRatio, fromEnd, joins) },
                        apply = { editor.applyDraw(it) },
                        done = { if (pendingLine == gesture) pendingLine = null },
                    )
                }
            }
            Tool.WIDTH -> {
                val g = widthGrab; val a = dragFrom; val b = dragTo
                if (g != null && a != null && b != null && a.dist(b) * viewScale() > 2f) editor.applyWidth(g, b)
            }
            else -> {}
        }
        // Reached by every tool except those that returned above.
        gestureCancel()
    }

    /**
     * Clears every per-gesture field; lassoPoly and pivotPoint are left alone so they last across
     * gestures.
     */
    fun gestureCancel() {
        liveStroke = null
        dragFrom = null; dragTo = null; marquee = false; eraserPath = null
        pointGrip = null; pointGripPos = null; snapHint = null; snapIx = null; moveSnapPts = emptyList()
        nodeGrab = null; pinGrab = null; selectGesture.reset()
        if (lassoPoly == null) cursor = null   // a kept lasso keeps its cursor
        lassoPath = null; transformHandle = null; transformRect = null; widthGrab = null
        selectDrag = SelectDrag.NONE; previewDoc = null
        liveTick++
        particleGesture.reset()
    }

    /** Decides what a Select press does; a quick second tap at the same spot drills in. */
    private fun chooseSelectDrag(a: Vec2): SelectDrag {
        // A double tap is a press within 320 ms and, after scaling, within 24 of the last tap;
        // with no earlier tap the distance is 1e9, so it never counts.
        val now = System.currentTimeMillis()
        val doubleTap = now - lastTapTime < 320L &&
            (lastTapAt?.dist(a) ?: 1e9) * viewScale() < 24.0
        // Updated on every press, so with quick taps each one pairs with the one before it.
        lastTapTime = now; lastTapAt = a
        val tap = tol()
        if (doubleTap) {
            // A double tap first enters or leaves a group.
            if (enterOrExitAt(a)) return SelectDrag.NONE
            // If no group was entered or left, the tapped contour is selected and the press
            // becomes a move.
            editor.selectWithContourAt(a, tap)   // joined shape's detail → its whole contour
            return SelectDrag.MOVE
        }
        // Each SelectGesture kind maps to a SelectDrag; NODE also records the grabbed node for the
        // drag.
        return when (selectGesture.down(a, tap, grabTol(12.0), snapR(), state.select.additive, grabTol(12.0))) {
            SelectGesture.Kind.MOVE -> SelectDrag.MOVE
            SelectGesture.Kind.BEND -> SelectDrag.BEND
            SelectGesture.Kind.NODE -> {
                nodeGrab = selectGesture.node
                SelectDrag.NODE
            }
            SelectGesture.Kind.MARQUEE -> SelectDrag.MARQUEE
            SelectGesture.Kind.NONE -> SelectDrag.NONE
        }
    }

    /**
     * True only during a node drag that selectGesture reports will join.
     */
    val joinHint: Boolean
        get() = selectDrag == SelectDrag.NODE && selectGesture.willJoin

    /**
     * Drops the kept polygon and its cursor.
     */
    fun cancelLasso() { lassoPoly = null; cursor = null; liveTick++ }

    /** Selection bounds for the transform tool; a changed selection drops the kept pivot. */
    fun transformBox(): Rect? {
        // Other tools get no box, and the pivot key is not checked for them.
        if (state.tool != Tool.TRANSFORM) return null
        val key = Triple(state.selection, state.parts, state.others)
        // A different selection, parts or others set drops the kept pivot.
        if (key != pivotKey) { pivotKey = key; pivotPoint = null }
        return editor.selectionBounds()
    }

    /** The kept pivot, else the selection's own pivot, else the box centre. */
    fun pivot(r: Rect): Vec2 = pivotPoint ?: (if (state.parts.isEmpty()) editor.pivotOfSelection() else null)
        ?: Vec2((r.left + r.right) / 2.0, (r.top + r.bottom) / 2.0)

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
        private set

    /**
     * The handle and the rect are set together with dragFrom and dragTo; transformPreviewRect
     * yields nothing until all four are present.
     */
    var transformHandle: FreeTransform.Handle? = null
        private set
    var transformRect: Rect? = null
        private set

    /**
     * Lookup in plan matches doc by reference and the other fields by equality, so an equal but
     * rebuilt Document misses the cache.
     */
    private class PlanKey(val doc: Document, val sceneId: String, val frame: Int, val opt: RenderOptions)

    private var boundsDoc: Document? = null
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
        // previewDoc clears the preview.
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
        previewDoc = doc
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
                    val f = (audio.playedSamples() * fps / PcmSource.RATE).toInt() + start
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
    fun setColor(c: Int, merge: String? = null, commit: Boolean = true) {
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
        // With commit false, only the editor's current paint changes; the selection and the saved
        // colors are left alone.
        if (commit) { applyPaintToSelection(merge); SavedColors.use(c) }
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
    /**
     * Screen pixels per dp, set by the stage from its density. Multiplies every pixel constant; at
     * the default 1f the ruler is 22 px wide and the guide grab distance is 12 px.
     */
    var density = 1f

    /* ---------- eyedropper ---------- */

    /** Composite colour of the current frame at the scene point [p]. */
    fun colorAt(p: Vec2): Int {
        // The render plan is rebuilt for each sample, so the pick always reflects the current
        // frame.
        val plan = RenderPlan.build(state.doc, state.scene, state.frame, RenderOptions(false, false))
        // The tolerance is 4 screen pixels in scene units; at a view scale of 2 it is 2.0. The
        // lambda returns null for an unknown bitmap id, a point outside the bitmap, or a failing
        // getPixel.
        return ColorPick.at(plan, p, state.doc.background, 4.0 / viewScale()) { id, x, y ->
            val bmp = bitmaps[id] ?: return@at null
            // Checking before truncating keeps, for example, x = -0.5 from becoming column 0.
            if (x < 0 || y < 0 || x >= bmp.width || y >= bmp.height) null
            else runCatching { bmp.asAndroidBitmap().getPixel(x.toInt(), y.toInt()) }.getOrNull()
        }.color
    }

    /** Eyedropper while dragging: show a preview on screen and the sampled colour. */
    fun eyeMove(screen: Offset) {
        eyeAt = screen
        eyeColor = colorAt(toScene(screen))
    }

    /** Applies the sampled colour on release and closes the eyedropper. */
    fun eyeEnd() {
        // If nothing was sampled, the colour is left unchanged; the eyedropper and its preview are
        // cleared in any case.
        eyeColor?.let { setColor(it) }
        eyedropper = false; eyeAt = null; eyeColor = null
    }

    /** Tap by the eyedropper: pick a colour without dragging. */
    fun pickColorAt(screen: Offset) = setColor(colorAt(toScene(screen)))

    /** Multi-finger taps: 2 — undo, 3 — redo. */
    fun multiTap(fingers: Int) {
        // With tap gestures switched off in the settings, the taps do nothing at all.
        if (!AppSettings.tapGestures) return
        when (fingers) {
            2 -> if (state.canUndo) { editor.undo(); editor.showMessage(L("Undone", "Отменено")) }
            3 -> if (state.canRedo) { editor.redo(); editor.showMessage(L("Redone", "Повторено")) }
        }
    }

    /** Mesh chosen for pin editing; [pinTargetNow] falls back to the first warped one. */
    var pinTarget: String? by mutableStateOf(null)
    fun pinTargetNow(): String? {
        val ids = editor.warpedIds()
        // A stale pinTarget that is no longer among the warped ids falls back to the first warped
        // mesh, or to null if there are none.
        return pinTarget?.takeIf { it in ids } ?: ids.firstOrNull()
    }

    /**
     * The Pin tool's marks in level space: the pins of the element being warped, where they are
     * dragged to, and while the mesh is shown the rows and columns of its bent grid (the 9 × 9
     * points of [RenderPlan.mesh]).
     */
    fun pinMarks(): Pair<List<Vec2>, List<List<Vec2>>> {
        val e = (if (state.tool == Tool.PIN) pinTargetNow() else null)?.let { id -> editor.currentElements().firstOrNull { it.id == id } }
        val w = e?.let(editor::warpOf) ?: return emptyList<Vec2>() to emptyList()
        val pins = w.pins.map { e.transform.apply(it.to) }
        val r = HitTest.sceneBounds(e.withTransform(Affine.IDENTITY), state.doc.library)
        if (!state.pins.showMesh || r == null) return pins to emptyList()
        val rows = RenderPlan.mesh(r, w, e.transform, Affine.IDENTITY).pos.toList()
            .chunked(2) { Vec2(it[0].toDouble(), it[1].toDouble()) }.chunked(9)
        return pins to rows + rows[0].indices.map { i -> rows.map { it[i] } }
    }

    /* ---------- rulers & guides ---------- */

    /** Guide being dragged from a ruler or moved on the canvas; null when none. */
    var guideDrag: GuideDrag? by mutableStateOf(null)
        private set

    /** Width of one ruler along the top/left edge, the drawing canvas begins after it. */
    fun rulerPx(): Float = 22f * density

    /** Index of the guide closest to [screen] within the grab distance, or null. */
    fun guideAtScreen(screen: Offset): Int? {
        // Guides can be grabbed only when rulers are shown and the tool is Select or Transform.
        if (!AppSettings.rulers || (state.tool != Tool.SELECT && state.tool != Tool.TRANSFORM)) return null
        val v = view ?: return null
        // The search starts at the grab radius, and each hit shrinks it, so the nearest guide
        // within 12 dp wins.
        var best = 12f * density
        var hit: Int? = null
        for ((i, guide) in state.doc.guides.withIndex()) {
            // Two scene points on the guide are mapped to the screen, so the distance follows the
            // current zoom and pan of the view.
            val a = v.apply(if (guide.vertical) Vec2(guide.pos, 0.0) else Vec2(0.0, guide.pos))
            val b = v.apply(if (guide.vertical) Vec2(guide.pos, 1000.0) else Vec2(1000.0, guide.pos))
            val dx = b.x - a.x
            val dy = b.y - a.y
            val len = hypot(dx, dy)
            // Skips a degenerate mapping where both points land on the same screen spot.
            if (len < 1e-9) continue
            // Distance from the finger to the guide line on screen.
            val dist = abs((screen.x - a.x) * dy - (screen.y - a.y) * dx) / len
            if (dist < best) {
                best = dist.toFloat()
                hit = i
            }
        }
        return hit
    }

    fun startGuide(vertical: Boolean, index: Int?, screen: Offset) {
        // A null index means a new guide is being pulled out of a ruler.
        guideDrag = GuideDrag(vertical, index, screen)
    }

    fun moveGuideTo(screen: Offset) {
        guideDrag = guideDrag?.copy(screen = screen)
    }

    /** Ends a guide drag: dropped on the ruler it is removed (or not created), else moved or added. */
    fun dropGuide() {
        val drag = guideDrag ?: return
        // The drag is cleared before the view check, so it ends even when no view is available.
        guideDrag = null
        val v = view ?: return
        // A vertical guide counts as dropped on the ruler when its x is left of the ruler; for
        // example x = 10 is on the ruler when the ruler is 22 px wide.
        val onRuler = if (drag.vertical) drag.screen.x < rulerPx() else drag.screen.y < rulerPx()
        val scene = v.inverse().apply(Vec2(drag.screen.x.toDouble(), drag.screen.y.toDouble()))
        // Positions snap to whole scene units; 103.6 becomes 104.0.
        val pos = Math.round(if (drag.vertical) scene.x else scene.y).toDouble()
        val index = drag.index
        if (index != null) {
            if (onRuler) editor.removeGuide(index) else editor.moveGuide(index, pos)
            return
        }
        // A new guide that is dropped back on the ruler is discarded.
        if (!onRuler) editor.addGuide(drag.vertical, pos)
    }

    /* ---------- long-press menu ---------- */

    /** Screen point of the open context menu; null when closed. */
    var menuAt: Offset? by mutableStateOf(null)

    fun longPressAllowed(screen: Offset): Boolean = when (state.tool) {
        // On the Pin tool, a long press is accepted only over a pin within the 24-unit grab
        // tolerance.
        Tool.PIN -> editor.pinAt(toScene(screen), grabTol(24.0)) != null
        Tool.SELECT -> true
        // On Subselect, a long press is refused over a point.
        Tool.SUBSELECT -> editor.hitPoint(toScene(screen), grabTol(18.0)) == null
        Tool.LASSO -> lassoPoly == null && state.lasso == LassoMode.FREE
        Tool.TRANSFORM -> true
        else -> false
    }

    /** Whether a long press may still open the menu after the finger travelled [travelPx]. */
    fun longPressStillAllowed(travelPx: Float): Boolean {
        // Travel is measured in dp; 9 px at density 3 is 3 dp, which is still within the limit.
        val dp = travelPx.toDouble() / density
        val menu = AppSettings.longPressMenu
        return when (state.tool) {
            Tool.SELECT -> SelectGesture.longPressMenu(
                menu,
                when (selectDrag) {
                    SelectDrag.MOVE -> SelectGesture.Kind.MOVE
                    SelectDrag.NODE -> SelectGesture.Kind.NODE
                    SelectDrag.MARQUEE -> SelectGesture.Kind.MARQUEE
                    SelectDrag.BEND -> SelectGesture.Kind.BEND
                    SelectDrag.NONE -> SelectGesture.Kind.NONE
                },
                dp,
            )
            // A Transform long press survives only small travel while no handle other than MOVE is
            // held.
            Tool.TRANSFORM -> menu && dp <= 3.0 &&
                (transformHandle == null || transformHandle == FreeTransform.Handle.MOVE)
            else -> menu && dp <= 3.0
        }
    }

    /** Long-press action: on the Pin tool it removes the pin under the finger, otherwise it opens the menu. */
    fun openMenu(screen: Offset) {
        if (state.tool == Tool.PIN) {
            // The pin already grabbed by the gesture takes priority; otherwise the pin under the
            // finger is hit-tested.
            val grab = pinGrab ?: editor.pinAt(toScene(screen), grabTol(24.0))
            gestureCancel(); pinGrab = null; previewDoc = null
            if (grab != null) editor.removePin(grab.first, grab.second)
            return
        }
        gestureCancel()
        val scene = toScene(screen)
        // Outside Subselect, a press outside the current selection first selects what lies under
        // the finger, so the menu acts on that object.
        if (state.tool != Tool.SUBSELECT && !onSelection(scene)) editor.selectAt(scene, tol())
        menuAt = screen
    }

    /** [merge] is passed on to [Editor.paintSelection]. */
    fun applyPaintToSelection(merge: String? = null) {
        val need = setOf(Tool.SELECT, Tool.LASSO, Tool.TRANSFORM)
        // Only Select, Lasso and Transform repaint the selection, plus Text when texts are
        // selected.
        if (!editor.hasSelection || (state.tool !in need &&
                !(state.tool == Tool.TEXT && editor.selectedTexts.isNotEmpty()))) return
        editor.paintSelection(fillTarget, merge)
    }

    /** Sets the fill paint, keeps the chosen gradient stop in range and repaints the selection. */
    fun setFillPaint(p: FillPaint) {
        editor.setFillPaint(p)
        // A new paint may have fewer stops, so the chosen index is clamped to the last stop.
        selectedStop = selectedStop.coerceIn(0, state.gradientStops.lastIndex)
        applyPaintToSelection()
    }

    fun setStrokeNone(on: Boolean) {
        editor.setStrokeNone(on)
        applyPaintToSelection()
    }

    /** Repaints both fill and stroke of the selection. */
    fun repaintSelection() {
        // Both paints share one merge key.
        val key = "repaint-${System.nanoTime()}"
        // The first argument picks fill (true) or stroke (false); passing the same key lets the
        // editor merge both changes.
        editor.paintSelection(true, key)
        editor.paintSelection(false, key)
    }

    /** The colour of the active slot (fill/stroke) as ARGB; in gradient mode the selected stop's colour. */
    val activeColor: Int get() = when {
        // A selected stop index that is out of range falls back to the plain fill colour.
        fillTarget && gradientMode -> state.gradientStops.getOrNull(selectedStop)?.color ?: state.fillColor
        fillTarget -> state.fillColor
        else -> state.strokeColor
    }

    /** A pick from the palette panel; [key] merges the picks of one panel into one undo step. */
    fun chooseColor(c: Int, key: String) = setColor(c, key)

    /** Palette paint swatch: the paint kind of the fill, or for the stroke on (SOLID) or off (NONE). */
    fun choosePaint(p: FillPaint) = if (fillTarget) setFillPaint(p) else setStrokeNone(p == FillPaint.NONE)

    /** Text style for new texts; the selected texts take it too, as one undoable edit. */
    fun setTextStyle(f: (TextStyle) -> TextStyle) {
        editor.setTextStyle(f)
        val ids = editor.selectedTexts.mapTo(HashSet()) { it.id }
        if (ids.isNotEmpty()) editor.editElements { els ->
            els.map { if (it is TextElement && it.id in ids) it.copy(style = f(it.style)) else it }
        }
    }

    /** A tap on a library media item: a picture is placed, a sound is added at the current frame. */
    fun addLibraryItemToSelectedKeyframe(item: MediaItem) = MediaPlaceAction(item, this)()

    /* ---------- frame clipboard ---------- */

    /** Take referenced media along: without the bytes the paste would render the placeholder. */
    private fun keepFrameMedia(c: FrameClipboard) {
        val prev = AppClipboard.mediaBytes
        // Map addition lets the new bytes replace older entries that have the same file name.
        AppClipboard.mediaBytes = prev + c.media.mapNotNull { item ->
            media[item.file]?.let { item.file to it }
        }.toMap()
    }

    fun copyFrames() {
        // When the editor returns null, only a message is shown and the clipboard keeps its old
        // content.
        val c = editor.copyFrames() ?: return editor.showMessage(L("The selected frames are empty", "В выделенных кадрах ничего нет"))
        AppClipboard.frames = c; keepFrameMedia(c)
        editor.showMessage(L("Copied: ${c.layers.size} layers, ${c.length} frames", "Скопировано: слоёв ${c.layers.size}, кадров ${c.length}"))
    }

    fun cutFrames() {
        val c = editor.cutFrames() ?: return editor.showMessage(L("The selected frames are empty", "В выделенных кадрах ничего нет"))
        // Unlike copy, a successful cut shows no message.
        AppClipboard.frames = c; keepFrameMedia(c)
    }

    /** Paste waiting for the user's choice: (missing frames, overwrite); null — no dialog. */
    var pasteAsk: Pair<Int, Boolean>? by mutableStateOf(null)

    fun pasteFrames(overwrite: Boolean = false) {
        val c = AppClipboard.frames ?: return
        val missing = editor.pasteShortage(c)
        if (missing > 0) { pasteAsk = missing to overwrite; return }  // ask exactly when frames are not enough
        pasteWithRepeats(c, overwrite, create = true)
    }

    fun pasteAnswer(create: Boolean) {
        // The question is cleared first; m.second carries the overwrite flag chosen at the
        // original paste.
        val m = pasteAsk ?: return; pasteAsk = null
        AppClipboard.frames?.let { pasteWithRepeats(it, m.second, create) }
    }

    /** Pastes [c], asking how to handle conflicting symbols first when there are any. */
    private fun pasteWithRepeats(c: FrameClipboard, overwrite: Boolean, create: Boolean) {
        // Runs the paste with the chosen repeat policy; it is called directly, or later from the
        // conflict dialog.
        fun go(policy: Editor.RepeatPolicy) {
            // Bring over clipboard media bytes the document does not have yet.
            val incoming = AppClipboard.mediaBytes.filter { (key, _) ->
                key !in media && c.media.any { it.file == key }
            }
            if (incoming.isNotEmpty()) media = media + incoming
            // Media is merged before pasting, so pasted items can find their bytes.
            editor.pasteFrames(c, overwrite, create, policy)
            decodeNew(c.media)
        }
        // When the symbols conflict, the paste waits for the user's policy choice and then runs go
        // with it.
        if (editor.hasConflicts(c.symbols)) {
            repeatAsk = { go(it) }
            return
        }
        go(Editor.RepeatPolicy.REUSE)
    }

    /** Copied elements wait in the app clipboard for "Paste in place". */
    val canPaste: Boolean get() = AppClipboard.elements != null

    /** Puts the copied elements back where they were, with the media bytes they need. */
    fun pasteInPlace() {
        val c = AppClipboard.elements ?: return
        media = media + AppClipboard.mediaBytes.filter { (key, _) -> key !in media && c.media.any { it.file == key } }
        editor.pasteInPlace(c)
        decodeNew(c.media)
    }

    /** Decodes the pasted images that have no bitmap yet. */
    private fun decodeNew(items: List<MediaItem>) {
        for (item in items.filter { it.kind == MediaKind.IMAGE && !bitmaps.containsKey(it.id) }) {
            val bytes = media[item.file] ?: continue
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
            bitmaps = bitmaps + (item.id to bmp.asImageBitmap())
        }
    }

    /**
     * Compose state, so the UI recomposes when a placement is waiting for a decision; calling the
     * stored function runs the deferred placement with the chosen policy.
     */
    var repeatAsk: ((Editor.RepeatPolicy) -> Unit)? by mutableStateOf<((Editor.RepeatPolicy) -> Unit)?>(null)

    /** Add the symbol as an instance in the centre of the canvas. */
    fun placeSymbol(symbolId: String) {
        val doc = state.doc
        // Placing the symbol that is the level currently open would make it contain itself.
        if (symbolId == state.sceneId) {
            editor.showMessage(
                L("A symbol can't be placed inside itself", "Нельзя поставить символ внутрь самого себя"),
            )
            return
        }
        // A symbol anywhere up the chain of levels being edited isn't allowed: that would be a cycle.
        if (state.editStack.any { it.sceneId == symbolId }) {
            editor.showMessage(
                L("A symbol can't be placed inside itself", "Нельзя поставить символ внутрь самого себя"),
            )
            return
        }
        // Half the document size is the canvas centre, for example (960, 540) for a 1920×1080
        // document.
        val sw = doc.width / 2.0
        val sh = doc.height / 2.0
        // Canvas centre mapped into the local coordinates of the level being edited.
        val center = state.editMatrix.inverse().apply(Vec2(sw, sh))
        // The new instance's transform is a pure translation to that point, with no scale or
        // rotation.
        val element = InstanceElement(
            Ids.next("in"), Affine.translate(center.x, center.y), symbolId,
        )
        // The instance is appended after the existing elements at the current frame of the active
        // layer.
        editor.updateLayer(state.layerId) { layer ->
            TimelineOps.editElements(layer, state.frame) { l -> l + element }
        }
    }

    /** Render a symbol to an icon PNG. It looks the same as on the canvas. */
    private fun spriteIconPng(doc: Document, symbolId: String): ByteArray? {
        // No icon when iconDoc returns null; the icon document is square, so its width sets both
        // sides.
        val icon = Sprites.iconDoc(doc, symbolId) ?: return null
        val s = icon.width
        val bmp = ImageBitmap(s, s)
        // Renders frame 0 of the icon document's first scene, drawing image media from the view
        // model's decoded bitmaps.
        val plan = RenderPlan.build(icon, icon.scenes.first(), 0, RenderOptions(false, false))
        ComposeRenderer.renderInto(bmp, 0, 1f, plan, bitmaps)
        val baos = ByteArrayOutputStream()
        // For PNG, which is lossless, Android ignores the quality argument.
        bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    /** Save a symbol with its icon to My sprites; false if the Pro limit is reached. */
    private fun storeSprite(doc: Document, symbolId: String, name: String): Boolean {
        // The limit is checked against the current count before anything is built, so nothing is
        // written when this returns false.
        if (!ProLimits.canAddSprite(MySprites.count())) return false
        // The lambda looks up each media item's bytes in media by file name; a file missing from
        // the map yields null.
        val (symbols, files) = PackFormat.symbolItem(AnixFormat.Project(doc, media), symbolId) { media[it.file] }
        // The icon may be null and is passed on as is.
        MySprites.save(name, symbols, files, spriteIconPng(doc, symbolId))
        editor.showMessage(L("Saved to My sprites (Library tab)", "Сохранено в «Мои спрайты» (вкладка «Библиотека»)"))
        return true
    }

    /**
     * Save a symbol as a sprite. A blank name falls back to the symbol's name.
     */
    fun saveSpriteOfSymbol(symbolId: String, name: String): Boolean = storeSprite(
        state.doc,
        symbolId,
        name.trim().ifEmpty {
            // Used when the trimmed name is empty: the symbol's library name, or the localised
            // word "Sprite" if the symbol isn't found.
            state.doc.library.symbol(symbolId)?.name ?: L("Sprite", "Спрайт")
        },
    )

    /** Layers the sprite is defaulted to picking: the range's multi-selection, or the active layer. */
    fun spriteLayerIds(): Set<String> =
        state.range?.layerIds?.takeIf { it.isNotEmpty() } ?: setOf(state.layerId)

    /** Build a sprite from layers on the current level and save it. */
    fun saveSpriteFromLayers(layerIds: Set<String>, name: String, frameOnly: Boolean): Boolean {
        val nm = name.trim().ifEmpty { L("Sprite", "Спрайт") }
        // Yields a pair of a document and the new symbol's id, or null when the layers hold
        // nothing. With frameOnly the current frame is passed, otherwise null.
        val built = Sprites.fromLayers(
            state.doc,
            state.sceneId,
            layerIds,
            nm,
            if (frameOnly) state.frame else null,
        ) ?: run {
            editor.showMessage(L("Nothing to save: the layers are empty at this frame", "Сохранять нечего: слои пусты"))
            return false
        }
        // Can still return false if the Pro sprite limit has been reached.
        return storeSprite(built.first, built.second, nm)
    }

    /** Import a sprite's symbols and media into the document, as a symbol instance or as layers. */
    fun placeSprite(e: MySpritesStore.Entry, asSymbol: Boolean = false) {
        // In as a symbol instance or as separate layers; both follow the chosen repeat policy.
        fun go(p: Editor.RepeatPolicy) {
            if (asSymbol) {
                // Returns the id of the placed root symbol and the added media items paired with
                // their file names in the sprite; the media is stored before placeSymbol centres
                // an instance of that id.
                val (id, items) = editor.addSpriteItems(e.item.rootId, e.item.symbols, e.item.media, p, spriteFolder(e))
                storeMedia(items, e.files)
                placeSymbol(id)
            } else {
                // Here the sprite's content goes in as layers, and only the media needs storing
                // afterwards.
                val items = editor.placeSpriteLayers(e.name, e.item.rootId, e.item.symbols, e.item.media, p, spriteFolder(e))
                storeMedia(items, e.files)
            }
        }
        // Without conflicts, placement runs at once with REUSE. With conflicts, the continuation
        // is parked in repeatAsk and nothing changes until it is invoked.
        if (editor.hasConflicts(e.item.symbols)) repeatAsk = { go(it) } else go(Editor.RepeatPolicy.REUSE)
    }

    /** Library folder that holds the copies made when a sprite is placed. */
    private fun spriteFolder(e: MySpritesStore.Entry): String = L("Copies: ", "Копии: ") + e.name

    /** Keep the bytes of media added on placement and decode the images into bitmaps. */
    private fun storeMedia(items: List<Pair<MediaItem, String>>, files: Map<String, ByteArray>) {
        for ((item, file) in items) {
            // Files absent from the sprite's map are skipped. Bytes are keyed by the item's file
            // and the bitmap by its id, so non-image media, which BitmapFactory returns null for,
            // get bytes but no bitmap.
            val bytes = files[file] ?: continue
            media = media + (item.file to bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmaps = bitmaps + (item.id to it.asImageBitmap()) }
        }
    }

    /** Send a sprite from My sprites as a .stoonpack to any app. */
    fun shareSprite(context: Context, e: MySpritesStore.Entry) {
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        // Characters not allowed in file names become underscores, so "a/b:c" turns into "a_b_c";
        // a blank name falls back to "sprite".
        val safe = e.name.replace(Regex("""[\/:*?"<>|]"""), "_").ifBlank { "sprite" }
        val file = File(dir, "$safe.stoonpack")
        // A previous export with the same name in the cache folder is overwritten.
        e.file.copyTo(file, overwrite = true)
        Deliver.share(context, file, "application/x-stoon-pack", e.name)
    }

    /**
     * Render a particle preset to a still PNG icon: one emitter at half scale, placed below
     * the centre. Null if rendering fails.
     */
    private fun particleIconPng(e: MyParticlesStore.Entry): ByteArray? {
        return try {
            // With sz 192 and scale 0.5, the affine puts the emitter at (96, 119.04): centred
            // horizontally and a little below the middle.
            val sz = 192
            val scale = 0.5                              // half scale
            val base = e.item.effect
            val inst = base.copy(
                affine = Affine(
                    scale,
                    0.0,
                    0.0,
                    scale,
                    sz / 2.0,
                    sz * 0.62,
                ),
            )
            // One keyframe spanning 120 frames holds the emitter.
            val kf = Keyframe(0, 120, listOf(inst))
            val layer = Layer("pl", "pl", keyframes = listOf(kf))
            // A throwaway document whose only scene holds the emitter layer, with the preset's
            // symbols and media as its library.
            val doc = Document.new("icon", sz, sz, 24).copy(
                scenes = listOf(Scene("pv", "pv", listOf(layer))),
                library = Library(e.item.symbols, e.item.media),
            )
            val images = HashMap<String, ImageBitmap>()
            // Only image media are decoded, into a local map keyed by media id, separate from the
            // view model's bitmaps.
            for (m in e.item.media) if (m.kind == MediaKind.IMAGE) {
                e.files[m.file]?.let { b ->
                    BitmapFactory.decodeByteArray(b, 0, b.size)?.let { bm -> images[m.id] = bm.asImageBitmap() }
                }
            }
            val bmp = ImageBitmap(sz, sz)
            // The plan is built at frame 20 of the 120-frame keyframe, not at frame 0.
            val plan =
                RenderPlan.build(
                    doc,
                    doc.scenes.first(),
                    20,
                    RenderOptions(false, false),
                )
            ComposeRenderer.renderInto(bmp, 0, 1f, plan, images)
            val baos = ByteArrayOutputStream()
            bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.toByteArray()
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Assemble (but don't store) a pack from the given assets. Null if nothing is selected.
     */
    fun buildPackBytes(
        spriteIds: List<String>,
        particleIds: List<String>,
        lightIds: List<String>,
        name: String,
        author: String,
        license: String,
        description: String = "",
        cover: ByteArray? = null,
    ): ByteArray? {
        // Null only when all three lists are empty; ids that match no stored entry are dropped
        // silently by the filters below.
        if (spriteIds.isEmpty() && particleIds.isEmpty() && lightIds.isEmpty()) return null
        val sprites = MySprites.list().filter { it.id in spriteIds }
        val particles = MyParticles.list().filter { it.id in particleIds }
        val lights = MyLights.list().filter { it.id in lightIds }
        // Maps each particle preset's id to its PNG icon; presets whose icon couldn't be rendered
        // get no entry.
        val icons = particles.mapNotNull { p -> particleIconPng(p)?.let { p.id to it } }.toMap()
        return PackBuilder.build(
            name, author, license, description, "",
            sprites, particles, lights, icons, cover,
        )
    }

    /** Build a pack from the Library tab's selections and store it in My packs. */
    fun createPack(
        spriteIds: List<String>,
        particleIds: List<String>,
        lightIds: List<String>,
        name: String,
        author: String,
        license: String,
        description: String = "",
        cover: ByteArray? = null,
    ): String? {
        val bytes = buildPackBytes(
            spriteIds, particleIds, lightIds, name, author, license, description, cover,
        ) ?: return null
        // The pack is written to My packs, and MyPacks.add's result is returned unchanged.
        return MyPacks.add(bytes)
    }

    // ── My packs: import / export / add to library ────────────────────────

    private fun shareBytes(context: Context, bytes: ByteArray, name: String) {
        // Same file-name cleanup as shareSprite, but with "pack" as the fallback, and the bytes
        // are written out instead of copying a file.
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        val safe = name.replace(Regex("""[\/:*?"<>|]"""), "_").ifBlank { "pack" }
        val file = File(dir, "$safe.stoonpack").apply { writeBytes(bytes) }
        Deliver.share(context, file, "application/x-stoon-pack", name)
    }

    /** Send a pack from My packs to any app as a .stoonpack. */
    fun sharePack(context: Context, e: MyPacksStore.Entry) =
        shareBytes(context, e.file.readBytes(), e.name)

    /** Add a pack's sprites to My sprites and return a summary message. */
    fun packToSprites(e: MyPacksStore.Entry): String {
        // For example, 3 added and skipped entries A and B give "Added to My sprites: 3. Skipped:
        // A, B"; with nothing skipped the message ends after the count.
        val (added, skipped) = MySprites.importPack(e.file.readBytes())
        var msg = L("Added to My sprites: $added", "Добавлено в «Мои спрайты»: $added")
        if (skipped.isNotEmpty()) msg += L(". Skipped: ", ". Пропущено: ") + skipped.joinToString(", ")
        return msg
    }

    /**
     * Held so that a second startExport is ignored while one runs, and so that cancelExport can
     * stop the running export.
     */
    private var exportJob: Job? = null

    var exportDialog: Boolean by mutableStateOf(false)
    var proNeeded: ProFeature? by mutableStateOf(null)

    var exportSettings: ExportSettings by mutableStateOf(AppSettings.exportDefaults())
    /**
     * Set to 0f at start and moved by the exporter's callback, then reset to null in finally after
     * success, failure or cancellation, so null means no export is running.
     */
    var exportProgress: Float? by mutableStateOf(null)
        internal set

    var exportDone: Pair<ExportResult, ExportTarget>? by mutableStateOf(null)

    var flaRequest: Intent? by mutableStateOf(null)
    /**
     * Recorded before the request is built, so the target outlasts the round trip through the
     * launched intent.
     */
    internal var flaTarget = ExportTarget.FILE
    var flaMissing: Boolean by mutableStateOf(false)
    var flaNotes: String? by mutableStateOf(null)
    var flaBusy: Boolean by mutableStateOf(false)

    fun startExport(cacheDir: File, target: ExportTarget) {
        if (exportJob?.isActive == true) return
        val settings = exportSettings
        // Copies state on the calling thread, so edits made during the export do not change what
        // gets exported.
        val state = state
        exportProgress = 0f
        // The worker (StartExport.kt) saves first for .anix, waits for the images, renders and
        // publishes exportDone; every exit clears exportProgress.
        exportJob = viewModelScope.launch { startExport(settings, target, cacheDir, state) }
    }

    fun cancelExport() {
        exportJob?.cancel()
    }

    fun startFlaExport(context: Context, target: ExportTarget) {
        if (flaBusy) return
        // Without pro, only the ProLimits callback runs, and flaBusy stays false.
        if (!ProLimits.pro) {
            ProLimits.onProNeeded(ProFeature.EXPORT_FLA)
            return
        }
        flaBusy = true
        flaTarget = target
        // Uses the application context, so the coroutine never holds the caller's context.
        val appCtx = context.applicationContext
        viewModelScope.launch {
            try {
                val doc = editor.state.doc
                val media = media
                val request = withContext(Dispatchers.IO) {
                    createFlaExportIntent(appCtx, doc, this@WorkspaceViewModel, media)
                }
                // Stays busy until the bridge answers in [finishFlaExport].
                flaRequest = request
            } catch (e: CancellationException) {
                // Clears busy and rethrows so cancellation still spreads; any other failure
                // becomes a localized message.
                flaBusy = false
                throw e
            } catch (e: Throwable) {
                flaBusy = false
                editor.showMessage(L(
                    "Export failed: ${e.message ?: e.javaClass.simpleName}",
                    "Экспорт не удался: ${e.message ?: e.javaClass.simpleName}",
                ))
            }
        }
    }

    fun finishFlaExport(context: Context, ok: Boolean, data: Intent?) {
        flaRequest = null
        val uri = data?.data
        // A refusal or a missing uri ends the flow, and any error text sent back in the extra is
        // shown.
        if (!ok || uri == null) {
            flaBusy = false
            data?.getStringExtra("com.symo.toon.bridge.extra.ERROR")?.let(editor::showMessage)
            return
        }
        // Trimmed notes that come out empty are not stored, so flaNotes is set only when the
        // reply carried text.
        val notes = data.getStringExtra("com.symo.toon.bridge.extra.NOTES").orEmpty().trim()
        val appCtx = context.applicationContext
        val name = state.doc.name
        // The worker (FinishFlaExportWork.kt) copies the file, publishes exportDone with
        // flaTarget and clears flaBusy after success, failure and cancellation alike.
        viewModelScope.launch { finishFlaExportWork(notes, appCtx, name, uri) }
    }

    // ── work that belongs to the screen ───────────────────────────────────────────

    /**
     * Runs [work] off the main thread with the application context and shows the message it
     * returns (none for null), or the failure.
     */
    fun deliver(context: Context, work: suspend (Context) -> String?) {
        val app = context.applicationContext
        viewModelScope.launch {
            // runCatching also catches cancellation, which is why the failure branch rethrows
            // CancellationException before it shows an error.
            runCatching {
                val message = withContext(Dispatchers.IO) { deliverWith(app, work) }
                message?.let(editor::showMessage)
            }.onFailure {
                if (it is CancellationException) throw it
                editor.showMessage(L(
                    "Couldn't save: ${it.message ?: it.javaClass.simpleName}",
                    "Не удалось сохранить: ${it.message ?: it.javaClass.simpleName}",
                ))
            }
        }
    }

    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            // The delay is where the debounce happens, because cancelling the job during the wait
            // drops this save.
            delay(AppSettings.autosaveMs.toLong())
            saveNow()
        }
    }

    suspend fun saveNow() {
        val doc = state.doc
        if (imagesJob.isActive) {
            // Media is still loading: save with the last preview instead of rendering a new one.
            withContext(Dispatchers.IO) { saveProject(doc, lastPreview) }
        } else {
            // Renders on the default dispatcher and caches the image, so saves made while media
            // loads keep the most recent preview.
            val preview = withContext(Dispatchers.Default) { previewPng(doc) }
            lastPreview = preview
            withContext(Dispatchers.IO) { saveProject(doc, preview) }
        }

        // Only mark saved if the document wasn't edited while saving.
        if (state.doc === doc) editor.markSaved()
    }
    /**
     * Everything needed to build a particle effect: the effect itself, the
     * symbols and media items it can reference, the media file bytes, the
     * id of the My particles entry it was opened from (if any) and a name.
     */
    data class ConstructorRequest(
        val effect: ParticleElement,
        val symbols: List<Symbol>,
        val media: List<MediaItem>,
        val files: Map<String, ByteArray>,
        val myId: String?,
        val name: String,
    )

    /**
     * The guide being dragged: [vertical] is the axis, [index] the placed guide
     * being moved (null when there is none) and [screen] the drag position.
     */
    data class GuideDrag(val vertical: Boolean, val index: Int?, val screen: Offset)

    private enum class PoseDrag { IK, FK, ROOT }

    /** Renders frame 0 of the first scene to a PNG whose longer side is 320px; null on any failure. */
    private fun previewPng(doc: Document): ByteArray? = runCatching {
        // first() throws on an empty scene list; the surrounding runCatching turns that into a
        // null result.
        val scene = doc.scenes.first()
        val plan = RenderPlan.build(doc, scene, 0, RenderOptions(false, false, true))
        // Fits the longer side to 320px, e.g. a 1920x1080 document gives 320/1920 ≈ 0.167, so the
        // image is about 320x180.
        val scale = 320f / maxOf(doc.width, doc.height)
        val bmp = ComposeRenderer.renderToImage(
            doc.width, doc.height, doc.background, scale, plan, bitmaps,
        )
        // PNG is lossless, so Android ignores the quality value of 90 here.
        ByteArrayOutputStream().also { bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 90, it) }.toByteArray()
    }.getOrNull()

    override fun onCleared() {
        // Flush any unsaved edits before teardown. runCatching so a failed save
        // can't throw out of cleanup.
        if (state.dirty) runBlocking { runCatching { saveNow() } }
        // Runs only after runBlocking has returned, so the save completes before the audio engine
        // is released.
        audio.release()
        if (ProLimits.onPaywall === paywall) ProLimits.onPaywall = null
        super.onCleared()
    }
}

/** 图层各关键帧里是否有带位形的形状或位图元素。 */
private fun hasWarpsInLayers(layers: List<Layer>): Boolean =
    layers.any { l -> l.keyframes.any { k -> k.elements.any {
        (it is ShapeElement && it.warp != null) || (it is BitmapElement && it.warp != null) } } }

/** Size limit for a single media blob: 80 MiB. */
private const val MAX_MEDIA_BYTES = 80L * 1024 * 1024

/** UI panel → PanelKind of the same name. */
val PanelTab.kind: PanelKind
    get() = PanelKind.valueOf(name)

/** PanelKind → UI panel of the same name. */
val PanelKind.tab: PanelTab
    get() = PanelTab.valueOf(name)
