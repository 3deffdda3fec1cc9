/*
 * Holds the workspace screen's UI state around an Editor, including which panel tabs are docked or
 * floating, the timeline's dock and height, layer-delete confirmation, and transient drawing state
 * such as live and pending strokes and drag points. Panel placement and timeline settings are read
 * from and written back to the AppSettings workspace layout, while the rest sits in Compose state
 * so the UI recomposes. Heavy geometry edits go through runHeavy, which chains background jobs so
 * each waits for the previous one and then applies its result. Hit radii are turned from screen
 * sizes into canvas units through the zoom of the view combined with the edit matrix.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Path
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dalririx.core.draw.Barrier
import app.dalririx.core.draw.ExactFill
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.PolyClip
import app.dalririx.core.draw.RegionFill
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.Grab
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.LayerTree
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.PanelKind
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class WorkspaceViewModel(val editor: Editor) : ViewModel() {
    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

    /** Docked tabs, at most one per dock; the last one is the current panel. */
    var openPanels by mutableStateOf(listOf<Pair<Dock, PanelKind>>())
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
    fun grabTol(dp: Double) = Grab.radius(dp, density, viewScale(), AppSettings.handleScale)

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
     * A single Path is reused and returned, so callers holding it see later appends.
     */
    private val stampPath = Path()

    /**
     * Read fresh from AppSettings on every access, so the setters below take effect through
     * AppSettings.updateWorkspace rather than through a local copy.
     */
    private val layout: WorkspaceLayout
        get() = AppSettings.workspace

    /** The floating tab, if any, else the last docked one. Assigning null closes the current tab;
     *  assigning a tab opens it. */
    var panel: PanelTab?
        get() = floating ?: openPanels.lastOrNull()?.second?.let { getTab(it) }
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
    var propsTab by mutableStateOf(PropsTab.LAYER)
    /** Id of a container layer with descendants awaiting delete confirmation; null = none.
     *  Other layers delete immediately. */
    var layerDeleteAsk by mutableStateOf<String?>(null)
    var maskDialogFor by mutableStateOf<String?>(null)

    var fillTarget by mutableStateOf(false)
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
    var density = 0f
    var eraserPath: List<Vec2>? = null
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
    private var lastJob: Job? = null

    fun isOpen(t: PanelTab): Boolean =
        floating == t || openPanels.any { it.second == getKind(t) }

    /** Docks the tab in its layout dock, replacing whatever that dock held; floats it if the dock is hidden. */
    fun openTab(t: PanelTab) {
        val dock = layout.dockOf(getKind(t))
        if (dock == Dock.HIDDEN) {
            floating = t
            return
        }
        // Drops any tab in the target dock and any copy of this kind elsewhere, then appends. Each
        // kind therefore appears once, and the opened tab becomes last, making it the current
        // panel.
        openPanels = openPanels.filter { it.first != dock && it.second != getKind(t) } + (dock to getKind(t))
    }

    fun closeTab(t: PanelTab) {
        if (floating == t) floating = null
        // Removes both the floating copy and any docked copy.
        openPanels = openPanels.filter { it.second != getKind(t) }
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

    /** Runs [compute] off the main thread after the previous heavy job, then [apply]s the result. */
    private fun <T> runHeavy(
        at: Vec2,
        erasePath: List<Vec2>? = null,
        done: () -> Unit = {},
        compute: (EditorState) -> T,
        apply: (T) -> Boolean,
    ) {
        // Captured before lastJob is replaced, so the new job waits on the old one and jobs apply
        // in call order.
        val previous = lastJob
        // Set at once, before the job gets its turn in the chain.
        if (erasePath != null) pendingErase = erasePath
        lastJob = viewModelScope.launch {
            previous?.join()
            busyAt = at
            try {
                // State is read only after the previous job finished, so compute sees earlier
                // applied results.
                val result = withContext(Dispatchers.Default) { compute(state) }
                // Runs back on viewModelScope's dispatcher. The Boolean it returns is not used
                // here.
                apply(result)
            } finally {
                // The finally block resets the markers and calls done even when compute or apply
                // throws or the job is cancelled.
                busyAt = null
                if (erasePath != null) pendingErase = null
                done()
            }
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
}
