/*
 * Turns canvas touch gestures into editor actions, branching on the current tool. gestureStart
 * converts the screen offset to scene coordinates and sets up snapping for tools that need it. It
 * then records the state for the gesture, such as the drag start, live stroke, eraser or lasso
 * path, grabbed point, pin or transform handle. gestureMove reads those same fields to extend
 * strokes or to build preview documents through the editor. A move therefore only means something
 * after the start that set them. gestureMove always increments liveTick, and gestureStart does so
 * only when it reaches its end.
 */
package app.dalririx.ui.workspace

import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.FreeTransform
import app.dalririx.core.editor.LassoMode
import app.dalririx.core.editor.PointEdit
import app.dalririx.core.editor.Snap
import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.data.AppSettings
import kotlin.math.abs

class WorkspaceViewModel(private val editor: Editor) : ViewModel() {

    private var cursor: Vec2? = null
    private var downTime: Long = 0L
    /**
     * Scene point where the current drag began. Several branches set it to null so that the
     * following moves skip their preview work.
     */
    private var dragFrom: Vec2? = null
    private var dragTo: Vec2? = null
    private var eraserPath: MutableList<Vec2>? = null
    private var lassoPath: MutableList<Vec2>? = null
    /**
     * Vertices of a polygon lasso in progress. While it is non-null, the next gestureStart adds a
     * vertex or closes the polygon instead of starting a new lasso.
     */
    private var lassoPoly: MutableList<Vec2>? = null
    private var lastTapAt: Vec2? = null
    /**
     * Shared by the subselect double tap and the polygon lasso closing test.
     */
    private var lastTapTime: Long = 0L
    private var lineEndSnapped: Boolean = false
    private var liveStroke: StrokeBuilder? = null
    private var marquee: Boolean = false
    private var pinGrab: Pair<String, String>? = null
    private var pivotPoint: Vec2? = null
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
    private var snapIx: Snap.Index? = null
    private var stylusSeen: Boolean = false
    private var transformHandle: FreeTransform.Handle? = null
    private var transformRect: Rect? = null
    private var widthGrab: Editor.WidthGrab? = null
    private var selectDrag: SelectDrag = SelectDrag.NONE
    /**
     * Collects snapped end positions when a pencil stroke or line starts on an existing end.
     */
    private val joinPts = ArrayList<Vec2>()
    /**
     * Selection snap points, read once when a move drag begins.
     */
    private var moveSnapPts: List<Vec2> = emptyList()

    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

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
    fun gestureStart(l: Offset, pressure: Float, stylus: Boolean): Boolean {
        // Nothing in these methods clears this flag, so once a stylus has touched, later finger
        // touches with brush or pencil return false.
        if (stylus) stylusSeen = true
        val s = toScene(l)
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
                setPinTarget(pin.first)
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
                setSnapHint(h)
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
                if (selectDrag == SelectDrag.MOVE) moveSnapPts = editor.selectionSnapPoints()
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
                    state.pointTarget?.let { setAnchorPick(it to g0.first) }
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
                        moveSnapPts = editor.selectionSnapPoints() } } }

            // Stays false until a move snaps the end point.
            Tool.LINE -> { val (p0, h) = snapped(s); setSnapHint(h); lineEndSnapped = false
                if (h?.kind == Snap.Kind.END) joinPts.add(h.pos)
                dragFrom = p0; dragTo = p0 }
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> { val (p0, h) = snapped(s); setSnapHint(h)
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

    fun gestureMove(l: Offset, pressure: Float) {
        // A var, because the select, subselect and transform branches can replace it with a
        // snapped point.
        var s = toScene(l)
        when (state.tool) {
            Tool.HAND -> Unit
            Tool.CAMERA -> camMoveTo(s)
            Tool.BONE -> boneMove(s)
            // The preview is built from the current elements; nothing is committed during the
            // move.
            Tool.PIN -> pinGrab?.let { (id, w) -> dragTo = s
                setPreviewDoc(editor.previewDoc(editor.pinMoved(editor.currentElements(), id, w, s))) }
            Tool.INK -> {}
            Tool.BRUSH -> { liveStroke?.add(s.x, s.y, pressure) }
            Tool.PENCIL -> { liveStroke?.add(s.x, s.y, pressure)
                // The stored sample stays raw; snapping here only updates the hint.
                if (snapIx != null) setSnapHint(snapped(s).second) }
            Tool.ERASER -> { cursor = s
                if (eraserPath == null) editor.eraseAt(s)
                else if (eraserPath!!.last().dist(s) >= 1.0) eraserPath!!.add(s) }
            Tool.SELECT -> {
                when (selectDrag) {
                    // When snapMove returns null, the raw point is kept.
                    SelectDrag.MOVE -> dragFrom?.let { f -> snapMove(f, s)?.let { s = it } }
                    SelectDrag.NODE -> { s = selectGesture.move(s, snapR()); setSnapHint(selectGesture.snap) }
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
                        setSnapHint(h); s = f + (np - pg)
                    }
                    dragTo = s
                    // The drag is given as the delta from the gesture start, not as an absolute
                    // position.
                    setPreviewDoc(editor.previewDoc(
                        editor.pointDragged(editor.currentElements(), g.first, g.second, Vec2(s.x - f.x, s.y - f.y))))
                } }
            // lineEndSnapped is true exactly when the current end point has a snap hint.
            Tool.LINE -> { val (p, h) = snapped(s); setSnapHint(h); lineEndSnapped = h != null; dragTo = p }
            Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> { val (p, h) = snapped(s); setSnapHint(h); dragTo = p }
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
                else setPreviewDoc(editor.previewTransform(FreeTransform.matrix(r, h, f, s, pivot(r), keepRatio)))
            }
            Tool.WIDTH -> { dragTo = s
                // The width change is previewed only when the start grabbed a width point.
                widthGrab?.let { wg -> setPreviewDoc(editor.previewDoc(editor.widthApplied(editor.currentElements(), wg, s))) } }
            Tool.FILL -> {}
            Tool.TEXT -> dragTo = s
        }
        // Incremented after every move, whatever the tool.
        liveTick++
    }
}
