/*
 * The editor's tools and the small value types of its tool state: the options of the select,
 * shape, line, ink bottle, pin and free-transform tools, the current paint kind, the lasso and
 * bend modes, light picking, the timeline block selection and the two clipboards.
 */
package app.dalririx.core.editor

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Element
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.Symbol

/** The stage tools, in palette order. */
enum class Tool {
    SELECT, TRANSFORM, SUBSELECT, LASSO, BRUSH, PENCIL, LINE, WIDTH, ERASER, FILL, INK, GRADIENT,
    SHAPE_RECT, SHAPE_ELLIPSE, TEXT, CAMERA, BONE, PIN, PARTICLES, LIGHT, HAND,
}

/** What the current fill paint is: nothing, a colour or a gradient of [EditorState.gradientStops]. */
enum class FillPaint { NONE, SOLID, LINEAR, RADIAL }

enum class LassoMode { FREE, POLYGON }

/** How the Select tool bends a line: the grabbed edge only, or everything within the radius. */
enum class BendMode {
    EDGE, SOFT;

    val title: String get() = when (this) { EDGE -> L("Edge", "Край"); SOFT -> L("Soft", "Мягко") }
}

/** The shape a bent line takes: a smooth curve or a corner at the grab point. */
enum class BendLook {
    SMOOTH, ANGULAR;

    val title: String get() = when (this) { SMOOTH -> L("Smooth", "Плавно"); ANGULAR -> L("Angular", "Углом") }
}

/** What a stage tap does while the light panel picks: nothing, add targets, add exclusions. */
enum class LightPick { OFF, TARGETS, EXCLUDE }

/**
 * Select tool options: [allLayers] hit-tests every unlocked layer, [additive] adds taps to the
 * selection, [byContact] lets a marquee take what it touches (else only what it encloses).
 */
data class SelectSettings(
    val allLayers: Boolean = false,
    val additive: Boolean = false,
    val byContact: Boolean = true,
    val bendMode: BendMode = BendMode.EDGE,
    val bendLook: BendLook = BendLook.SMOOTH,
    val keepCorners: Boolean = false,
    val bendRadius: Double = 80.0,
)

/** Rectangle and ellipse options; [equal] makes a square or circle. */
data class ShapeSettings(
    val filled: Boolean = true,
    val stroked: Boolean = true,
    val strokeWidth: Double = 2.0,
    val equal: Boolean = false,
    val fromCenter: Boolean = false,
)

/** Line tool: width and 15° angle snapping. */
data class LineSettings(val width: Double = 2.0, val snap: Boolean = false)

/** Ink bottle: the outline it adds, and whether it replaces an existing outline. */
data class InkSettings(
    val width: Double = 2.0,
    val replace: Boolean = false,
    val cap: LineCap = LineCap.ROUND,
    val join: LineJoin = LineJoin.ROUND,
)

/** Pin tool defaults: mesh stiffness 0..1, mesh display, bones between pins. */
data class PinSettings(val stiffness: Double = 0.5, val showMesh: Boolean = true, val bones: Boolean = false)

data class TransformSettings(val keepRatio: Boolean = false)

/** A timeline block: frames [from]..[toInclusive] of the layers [layerIds]. */
data class FrameSelection(val layerIds: Set<String>, val from: Int, val toInclusive: Int)

/**
 * Copied frames: one layer per copied row (keyframes moved to start at 0, same ids), [length]
 * frames, and the library items they use.
 */
data class FrameClipboard(
    val layers: List<Layer>,
    val length: Int,
    val media: List<MediaItem>,
    val symbols: List<Symbol>,
)

/** Copied elements with the library items they use; pasted in place. */
data class ElementClipboard(val elements: List<Element>, val media: List<MediaItem>, val symbols: List<Symbol>)
