package app.dalririx.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import app.dalririx.core.draw.HitTest
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.FreeTransform
import app.dalririx.core.editor.PointEdit
import app.dalririx.core.editor.SelectGesture
import app.dalririx.core.editor.Snap
import app.dalririx.core.editor.Tool
import app.dalririx.core.model.Affine
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the pointer-gesture state of the workspace; gestureEnd acts on the current tool and then
 * calls gestureCancel to reset, except for tools that return early.
 */
class WorkspaceViewModel : ViewModel() {

    /**
     * Must be assigned before any gesture method runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editor: Editor
    /**
     * The three camera fields are cleared together when a Camera gesture ends.
     */
    private var cam0: CameraState? = null    // camera at gesture start
    private var camDrag: CamDrag? = null     // what the camera drag does
    private var camStart: Vec2? = null       // pointer at camera-gesture start

    /**
     * Compared with the clock at release: a Subselect press held more than 450 ms on an anchor,
     * without moving, toggles that point's corner.
     */
    private var downTime = 0L

    // draw gesture
    private var dragFrom: Vec2? = null
    /**
     * With dragFrom, the press and latest pointer points; most tools measure their click or drag
     * thresholds as the distance between them times viewScale().
     */
    private var dragTo: Vec2? = null
    /**
     * Checked before any handle in the Transform branch, so a marquee drag never transforms.
     */
    private var marquee = false              // transform drag that marquees instead
    private var selectDrag = SelectDrag.NONE // what the current Select gesture does
    /**
     * Copied with toList before erasing, and must hold at least one point because last() is taken
     * from it.
     */
    private var eraserPath: List<Vec2>? = null
    /**
     * Cleared by every gestureCancel, while lassoPoly stays until cancelLasso.
     */
    var lassoPath: List<Vec2>? = null
        private set                          // lasso polygon being drawn
    /**
     * While this is set, gestureCancel keeps the cursor.
     */
    var lassoPoly: List<Vec2>? = null        // kept lasso polygon
        private set
    private var transformHandle: FreeTransform.Handle? = null
    private var cursor: Vec2? = null         // last pointer position
    /**
     * Applied at release only when the drag exceeds 2 after scaling.
     */
    private var widthGrab: Editor.WidthGrab? = null
    private var liveStroke: StrokeBuilder? = null
    /**
     * The Int is passed as the point to dragPoint or togglePointCorner, and the grip tells whether
     * it is an anchor.
     */
    private var pointGrip: Pair<Int, PointEdit.Grip>? = null
    private var pointGripPos: Vec2? = null
    private var transformRect: Rect? = null // box the grabbed handle belongs to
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
     * Snapshotted with toList before a heavy commit, so points added later do not change that
     * plan.
     */
    private val joinPts = ArrayList<Vec2>()  // ends a new stroke joins
    /**
     * gestureEnd sets it to -1 when a Gradient gesture ends.
     */
    private var gradHandle = 0   // grabbed gradient handle, -1 = none
    private var gradG0: Affine? = null
    /**
     * Its two strings are passed as the first two arguments of movePin.
     */
    private var pinGrab: Pair<String, String>? = null // pin being dragged

    // ── SELECT gesture: move / bend / node / marquee by where you press ──
    private val selectGesture: SelectGesture by lazy { SelectGesture() }
    private var nodeGrab: Pair<String, Vec2>? = null // (element, node point at press)
    /**
     * Together with lastTapTime, it detects a double tap in chooseSelectDrag.
     */
    private var lastTapAt: Vec2? = null
    private var lastTapTime = 0L
    /**
     * Reset to empty by gestureCancel.
     */
    private var moveSnapPts = emptyList<Vec2>()

    // Line shown until the heavy commit has run.
    var pendingLine: kotlin.Pair<Vec2, Vec2>? by mutableStateOf(null)
        /**
         * Compose state, so the UI redraws when it changes; onDone clears it only if it still
         * holds the same gesture, so a newer line is not erased by an older commit.
         */
        private set
    /**
     * When true, the Line tool keeps the raw end point instead of passing it through lineEnd.
     */
    private var lineEndSnapped = false // the end point sits on a snap target → join

    /**
     * Set at press and read in gestureEnd to decide what releasing the Select or Lasso gesture
     * does.
     */
    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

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
                    // Cleared in onDone only if it is still this stroke, so a later stroke's value
                    // survives.
                    pendingStroke = s
                    // An empty stroke falls back to Vec2.ZERO.
                    val lastEnd = s.previewPoints.lastOrNull().let { if (it == null) Vec2.ZERO else Vec2(it.x, it.y) }
                    val joins = joinPts.toList()
                    runHeavy(lastEnd, plan = { st -> editor.planStroke(s, st, joins) }, apply = { editor.applyDraw(it) },
                        onDone = { if (pendingStroke == s) pendingStroke = null })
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
                        plan = { st -> editor.planShape(a, b, ellipse, st, keepRatio, fromCenter) },
                        apply = { editor.applyDraw(it) },
                        onDone = { if (pendingShape == gesture) pendingShape = null },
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
                    plan = { st -> editor.planErase(path, st) },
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
                        plan = { st -> editor.planLine(a, b0, st, keepRatio, fromEnd, joins) },
                        apply = { editor.applyDraw(it) },
                        onDone = { if (pendingLine == gesture) pendingLine = null },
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

}
