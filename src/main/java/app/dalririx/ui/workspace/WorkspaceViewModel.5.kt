/*
 * Keeps workspace UI state on top of an Editor: the canvas view transform and stage size, the
 * guided tour step, camera-frame dragging, in-place text editing, and the particle constructor
 * round trip. The stage size stored by fitView is reused by fit, zoom100 and fitDrawing, so
 * fitView has to run once the stage is measured. Camera drags and text edits each make a merge key
 * from System.nanoTime when they start, and every editor call in that gesture passes the same key.
 * drawFromConstructor remembers the snapshot and part in drawReturn before it closes the
 * constructor.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.Tool
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Element
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.data.AppSettings
import app.dalririx.data.FontLibrary
import app.dalririx.format.AnixFormat
import app.dalririx.format.PackFormat
import app.dalririx.render.TextRender
import kotlin.math.atan2
import kotlin.math.min

class WorkspaceViewModel(private val editor: Editor) : ViewModel() {

    private enum class CamDrag { MOVE, ZOOM, ROTATE }

    /**
     * Pack media by file name; effectItem hands it to the project and also resolves each pack file
     * by looking up its file name here.
     */
    internal var media: Map<String, ByteArray> = emptyMap()

    /**
     * Scales handle sizes in cameraFrame and camStartAt.
     */
    private var density = 1f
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

}
