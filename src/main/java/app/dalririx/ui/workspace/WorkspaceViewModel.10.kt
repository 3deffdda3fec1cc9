/*
 * Turns canvas touch gestures into Editor calls and keeps the gesture state between those calls.
 * Screen offsets are converted to scene points through toScene or the view transform, hit-tested,
 * and then passed to editor operations such as selectAt, pinAt, moveGuide or pasteFrames. Fields
 * such as pinGrab, selectDrag, transformHandle and lassoPoly are set while a gesture runs and read
 * later by the long-press checks and openMenu. Frame copy and paste go through AppClipboard and
 * carry the referenced media bytes with them, so pasted images can be decoded into bitmaps. The
 * Compose state fields guideDrag, menuAt, pasteAsk and pinTarget drive the overlays and dialogs.
 */
package app.dalririx.ui.workspace

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.FillPaint
import app.dalririx.core.editor.FrameClipboard
import app.dalririx.core.editor.FreeTransform
import app.dalririx.core.editor.LassoMode
import app.dalririx.core.editor.SelectGesture
import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.ColorPick
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.data.AppSettings
import kotlin.math.abs
import kotlin.math.hypot

class WorkspaceViewModel(private val editor: Editor) : ViewModel() {

    /** Kind of drag the Select tool is performing. */
    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }

    /** Raw bytes of the document's media, keyed by media file name. */
    internal var media: Map<String, ByteArray> = emptyMap()

    /**
     * Polygon of a lasso in progress; while it is non-null a long press on the Lasso tool is
     * refused.
     */
    private var lassoPoly: List<Vec2>? = null
    /**
     * Handle grabbed by the current Transform drag; the long-press menu is allowed only when this
     * is null or MOVE.
     */
    private var transformHandle: FreeTransform.Handle? = null
    /**
     * Multiplies every pixel constant here; at the default 1f the ruler is 22 px wide and the
     * guide grab distance is 12 px.
     */
    private var density = 1f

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
            val px = x.toDouble(); val py = y.toDouble()
            val bmp = bitmaps[id] ?: return@at null
            // Checking before truncating keeps, for example, px = -0.5 from becoming column 0.
            if (px < 0 || py < 0 || px >= bmp.width || py >= bmp.height) null
            else runCatching { bmp.asAndroidBitmap().getPixel(px.toInt(), py.toInt()) }.getOrNull()
        }.color
    }

    /** Eyedropper while dragging: show a preview on screen and the sampled colour. */
    fun eyeMove(screen: Offset) {
        setEyeAt(screen)
        setEyeColor(colorAt(toScene(screen)))
    }

    /** Applies the sampled colour on release and closes the eyedropper. */
    fun eyeEnd() {
        // If nothing was sampled, the colour is left unchanged; the eyedropper and its preview are
        // cleared in any case.
        eyeColor?.let { setColor(it) }
        setEyedropper(false); setEyeAt(null); setEyeColor(null)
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
        val pick = pinTarget?.takeIf { it in ids } ?: ids.firstOrNull()
        return pick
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
            gestureCancel(); pinGrab = null; setPreviewDoc(null)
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
            // Decode pasted images that have no bitmap yet.
            for (item in c.media.filter { it.kind == MediaKind.IMAGE && !bitmaps.containsKey(it.id) }) {
                val bytes = media[item.file] ?: continue
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                bitmaps = bitmaps + (item.id to bmp.asImageBitmap())
            }
        }
        // When the symbols conflict, the paste waits for the user's policy choice and then runs go
        // with it.
        if (editor.hasConflicts(c.symbols)) {
            setRepeatAsk { go(it) }
            return
        }
        go(Editor.RepeatPolicy.REUSE)
    }

    /**
     * Set while a pin is being dragged; openMenu reads it, clears it and removes that pin.
     */
    private var pinGrab: Pair<String, String>? = null  // (mesh, pin)

    /** Kind of drag of the Select tool in progress. */
    private var selectDrag = SelectDrag.NONE
}
