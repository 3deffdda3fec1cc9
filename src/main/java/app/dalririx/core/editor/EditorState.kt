/*
 * The editor's snapshot: the document, where the user is in it (level, frame, layer, selection),
 * the tool state and the history flags. Immutable: the editor publishes a new one on each change.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.EraserSettings
import app.dalririx.core.draw.GapSize
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Scene
import app.dalririx.core.model.TextStyle

/**
 * One level of symbol editing left behind: the level [sceneId] with its [frame] and [layerId],
 * and [matrix], the transform of the entered instance (entered level → this level).
 */
data class EditLevel(val sceneId: String, val frame: Int, val layerId: String, val matrix: Affine)

/** An element selected on a layer other than the current one (Select with "All layers"). */
data class ElementRef(val layerId: String, val id: String)

/** A particle sprite being drawn: the symbol it is drawn in, and whether the constructor asked for it. */
data class ParticleDrawing(val symbolId: String, val fromConstructor: Boolean)

/**
 * [scene] is the level being edited: a scene, or the symbol [sceneId] shown as a scene while it
 * is edited ([editingSymbol]); [editStack] holds the levels above it, outermost first, and
 * [editMatrix] maps the level into the stage. [rootSceneId] and [rootFrame] are the stage's scene
 * and frame under any symbol editing. [selection] holds element ids on [layer] at [frame],
 * [parts] selected fills and lines of drawings there, [others] elements selected on other layers.
 */
data class EditorState(
    val doc: Document,
    val scene: Scene,
    val sceneId: String,
    val rootSceneId: String,
    val rootFrame: Int,
    val frame: Int,
    val layerId: String,
    val layer: Layer,
    val selection: Set<String> = emptySet(),
    val parts: Set<PartRef> = emptySet(),
    val others: Set<ElementRef> = emptySet(),
    val editingSymbol: Boolean = false,
    val editStack: List<EditLevel> = emptyList(),
    val editMatrix: Affine = Affine.IDENTITY,
    val tool: Tool = Tool.SELECT,
    val snap: Boolean = true,
    val select: SelectSettings = SelectSettings(),
    val shape: ShapeSettings = ShapeSettings(),
    val brush: BrushSettings = BrushSettings.INK,
    val pencil: BrushSettings = BrushSettings(kind = BrushKind.LINE, size = 2.0),
    val eraser: EraserSettings = EraserSettings(),
    val line: LineSettings = LineSettings(),
    val lineCap: LineCap = LineCap.ROUND,
    val lineJoin: LineJoin = LineJoin.ROUND,
    val ink: InkSettings = InkSettings(),
    val pins: PinSettings = PinSettings(),
    val transform: TransformSettings = TransformSettings(),
    val textStyle: TextStyle = TextStyle(),
    val lasso: LassoMode = LassoMode.FREE,
    val objectDrawing: Boolean = false,
    /** ARGB colours of the current paint. */
    val fillColor: Int = 0xFF3A7BD5.toInt(),
    val strokeColor: Int = 0xFF000000.toInt(),
    val strokeNone: Boolean = false,
    val fillPaint: FillPaint = FillPaint.SOLID,
    val gradientStops: List<GradientStop> = listOf(GradientStop(0.0, 0xFFFFFFFF.toInt()), GradientStop(1.0, 0xFF000000.toInt())),
    val fillGap: GapSize = GapSize.SMALL,
    val fillAllLayers: Boolean = false,
    /** Brushes mix their colour with the paint under them. */
    val mixColors: Boolean = false,
    /** Settings of the particle tool for a new emitter, the preset or template they came from, and its part shown. */
    val particles: ParticleSettings = ParticleSettings(),
    val particlePreset: String? = null,
    val particleTemplate: String? = null,
    val particleStage: Int = 0,
    val particlePart: Int = 0,
    val particleDrawing: ParticleDrawing? = null,
    /** The light tool's template for a new light. */
    val light: LightElement = LightElement(""),
    val lightPick: LightPick = LightPick.OFF,
    val lightPart: LightPart = LightPart.ALL,
    /** The element whose path points the Subselect tool shows. */
    val pointTarget: String? = null,
    val range: FrameSelection? = null,
    val playing: Boolean = false,
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
    /** The document changed since it was last saved. */
    val dirty: Boolean = false,
    /** A message for the user (snackbar); [Editor.MSG_LOCKED] after an edit hit a locked layer. */
    val message: String? = null,
    /** A new key made on a tweened span continues the tween. */
    val continueTween: Boolean = true,
)
