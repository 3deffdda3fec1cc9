/*
 * The editor over one document: everything the workspace does to a project goes through it, and
 * every change comes back as a new EditorState to the single listener. This file holds the tool
 * state (tool, tool options, current paint, which are not undoable) and the shape helpers of the
 * drawing tools. The areas it builds on form a chain of abstract classes, each editing through the
 * primitives of the first: EditorCore (state, history, edit primitives), EditorSelection,
 * EditorLibrary (text, symbols, media), EditorTimeline (frames, layers, camera), EditorDrawing
 * (drawing tools), EditorPoints (points, widths, pins), EditorEffects (particles, lights) and
 * EditorBones (rigs).
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.GapSize
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Vec2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin

class Editor(doc: Document) : EditorBones(doc) {
    /** What to do with an incoming symbol whose id the library holds with other content. */
    enum class RepeatPolicy {
        /** Use the library's symbol. */
        REUSE,
        /** Put the incoming symbol in its place. */
        REPLACE,
        /** Add the incoming symbol as a copy under a new id. */
        COPY,
    }

    /** A place on a line the width tool holds: the drawing, the line, and where along it (0..1). */
    data class WidthGrab(val elementId: String, val strokeId: String, val pos: Double)

    var tool: Tool
        get() = state.tool
        set(v) = update { it.copy(tool = v) }

    var snap: Boolean
        get() = state.snap
        set(v) = update { it.copy(snap = v) }

    var selectSettings: SelectSettings
        get() = state.select
        set(v) = update { it.copy(select = v) }

    var shapeSettings: ShapeSettings
        get() = state.shape
        set(v) = update { it.copy(shape = v) }

    var lineSettings: LineSettings
        get() = state.line
        set(v) = update { it.copy(line = v) }

    var inkSettings: InkSettings
        get() = state.ink
        set(v) = update { it.copy(ink = v) }

    var pinSettings: PinSettings
        get() = state.pins
        set(v) = update { it.copy(pins = v) }

    var transformSettings: TransformSettings
        get() = state.transform
        set(v) = update { it.copy(transform = v) }

    var lassoMode: LassoMode
        get() = state.lasso
        set(v) = update { it.copy(lasso = v) }

    var objectDrawing: Boolean
        get() = state.objectDrawing
        set(v) = update { it.copy(objectDrawing = v) }

    var fillAllLayers: Boolean
        get() = state.fillAllLayers
        set(v) = update { it.copy(fillAllLayers = v) }

    var continueTween: Boolean
        get() = state.continueTween
        set(v) = update { it.copy(continueTween = v) }

    var gradientStops: List<GradientStop>
        get() = state.gradientStops
        set(v) = update { it.copy(gradientStops = v) }

    var lightPick: LightPick
        get() = state.lightPick
        set(v) = update { it.copy(lightPick = v) }

    fun setBrush(b: BrushSettings) = update { it.copy(brush = b) }

    fun setPencil(b: BrushSettings) = update { it.copy(pencil = b) }

    fun setEraser(e: EraserSettings) = update { it.copy(eraser = e) }

    fun setFillGap(g: GapSize) = update { it.copy(fillGap = g) }

    /** The line width, cap and join new lines get. */
    fun setLineProps(width: Double, cap: LineCap, join: LineJoin) =
        update { it.copy(line = it.line.copy(width = width), lineCap = cap, lineJoin = join) }

    fun setMixColors(on: Boolean) = update { it.copy(mixColors = on) }

    fun setTextStyle(f: (TextStyle) -> TextStyle) = update { it.copy(textStyle = f(it.textStyle)) }

    // ── Current paint (applied to the selection by paintSelection) ───────────────

    fun setFillColor(argb: Int) = update { it.copy(fillColor = argb) }

    fun setStrokeColor(argb: Int) = update { it.copy(strokeColor = argb) }

    fun setStrokeNone(on: Boolean) = update { it.copy(strokeNone = on) }

    /** Sets the fill paint; a gradient with fewer than two stops starts from the fill colour to white. */
    fun setFillPaint(p: FillPaint) = update {
        val gradient = p == FillPaint.LINEAR || p == FillPaint.RADIAL
        it.copy(fillPaint = p, gradientStops = if (gradient && it.gradientStops.size < 2)
            listOf(GradientStop(0.0, it.fillColor), GradientStop(1.0, 0xFFFFFFFF.toInt())) else it.gradientStops)
    }

    /** Sets the alpha (0..1) of the fill colour. */
    fun setFillAlpha(a: Float) = update { it.copy(fillColor = Colors.withAlpha(it.fillColor, a)) }

    // ── Shape helpers of the drawing tools ───────────────────────────────────────

    /**
     * The box of a shape dragged from [a] to [b] as (top left, bottom right): square when
     * [equal] (or, with [snap], when nearly square), with [a] as its centre when [fromCenter].
     */
    fun shapeBox(a: Vec2, b: Vec2, equal: Boolean, fromCenter: Boolean, snap: Boolean): Pair<Vec2, Vec2> {
        var dx = b.x - a.x
        var dy = b.y - a.y
        if (equal || snap && isSoftSquare(abs(dx), abs(dy))) {
            val s = max(abs(dx), abs(dy))
            dx = s * (if (dx < 0) -1 else 1); dy = s * (if (dy < 0) -1 else 1)
        }
        val p0 = if (fromCenter) Vec2(a.x - dx, a.y - dy) else a
        val p1 = Vec2(a.x + dx, a.y + dy)
        return Vec2(min(p0.x, p1.x), min(p0.y, p1.y)) to Vec2(max(p0.x, p1.x), max(p0.y, p1.y))
    }

    /** Whether a [w]×[h] box is within a tenth of being square. */
    fun isSoftSquare(w: Double, h: Double): Boolean = max(w, h) > 0 && abs(w - h) <= 0.1 * max(w, h)

    /** The end of a line from [a] towards [b], turned to a multiple of 45° ([ratioLock]) or of 15° (the line's snap). */
    fun lineEnd(a: Vec2, b: Vec2, ratioLock: Boolean): Vec2 {
        val step = when {
            ratioLock -> PI / 4
            state.line.snap -> PI / 12
            else -> return b
        }
        val ang = round(atan2(b.y - a.y, b.x - a.x) / step) * step
        val len = a.dist(b)
        return Vec2(a.x + cos(ang) * len, a.y + sin(ang) * len)
    }

    companion object {
        /** The message of an edit refused on a locked layer; [EditorState.layerId] then names the layer. */
        val MSG_LOCKED: String get() = L("The layer is locked", "Слой заблокирован")
    }
}
