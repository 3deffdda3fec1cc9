/*
 * The stage: the document drawn through the view model's cached render plan and ComposeRenderer,
 * with the onion skin around the current frame, the selection, the tools' live previews and the
 * camera frame, particle handles and lights over it. Touches go to the view model: one finger to the tool
 * (gestureStart/Move/End), two or more fingers pan, zoom and rotate the view (a short
 * multi-finger tap undoes or redoes), a long press opens the stage menu, a finger after a stylus
 * or the Hand tool pans. The eyedropper and the guides take their own drags.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration

import app.dalririx.core.editor.Tool
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.RenderOptions
import app.dalririx.data.AppSettings
import app.dalririx.render.ComposeRenderer
import app.dalririx.ui.theme.Ui
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.delay

@Composable
fun Stage(vm: WorkspaceViewModel, modifier: Modifier) {
    // The screen density is copied into the view model on every composition, before any gesture or
    // draw below reads it.
    vm.density = LocalDensity.current.density
    val onion = LocalOnion.current.value
    // The system long-press timeout bounds how long stageGesture waits for a still finger before
    // it opens the stage menu.
    val longPressMs = LocalViewConfiguration.current.longPressTimeoutMillis
    // The drawing rate for the metrics badge: frames drawn in each second, while it is shown.
    if (AppSettings.showMetrics) LaunchedEffect(vm) {
        // Reads the counter, waits one second, and stores the difference: a count of 300 followed
        // by 360 gives 60 fps. The effect is keyed on vm and sits inside the if, so it is
        // cancelled when showMetrics turns false and leaves composition.
        while (true) { val n = vm.framesDrawn; delay(1000); vm.fps = vm.framesDrawn - n }
    }
    // clipToBounds keeps zoomed-in drawing inside the stage. The view is fitted only once, on the
    // first non-zero size while vm.view is still null, so later resizes keep the user's pan and
    // zoom.
    Canvas(
        modifier.background(Ui.work).clipToBounds()
            .onSizeChanged { if (it.width > 0 && it.height > 0 && vm.view == null) vm.fitView(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(vm) { awaitEachGesture { stageGesture(vm, longPressMs) } },
    ) {
        // This bare read is only there so that the draw block depends on liveTick; changing it
        // redraws the stage even when nothing else read here has changed.
        vm.liveTick
        // The start of the timing stored in frameMs at the end of the block.
        val t0 = System.nanoTime()
        val s = vm.state
        // With no view yet (before fitView) or no local view, nothing is drawn and neither
        // framesDrawn nor frameMs changes.
        val view = vm.view ?: return@Canvas
        val local = vm.localView() ?: return@Canvas
        // A preview document from the view model, when there is one, is drawn in place of the
        // state's document.
        val doc = vm.previewDoc ?: s.doc
        val opt = RenderOptions(camera = vm.cameraView)
        // The local view's scale is handed to drawPlan as pxScale and used to size the hairlines
        // in toolPreviews.
        val k = scaleOf(local).toFloat()
        // The page is drawn under view rather than local, as a rectangle of the document's width
        // and height in document units.
        withTransform({ transform(with(ComposeRenderer) { view.toMatrix() }) }) {
            drawRect(Color(doc.background), size = Size(doc.width.toFloat(), doc.height.toFloat()))
        }
        withTransform({ transform(with(ComposeRenderer) { local.toMatrix() }) }) {
            // Onion frames are drawn only while onion skin is on and playback is stopped. The key
            // starts come from the current layer only.
            if (onion && !s.playing) onionFrames(doc, s.frame, s.layer.keyframes.map { it.start }).forEach { (f, before) ->
                val tint = if (before) doc.onionColorBefore else doc.onionColorAfter
                // The layer covers a huge fixed rectangle so that the whole frame composites as
                // one image. The alpha then fades the frame as a whole, not each overlapping
                // shape, and the SrcIn tint recolours every drawn pixel while keeping its
                // coverage.
                drawIntoCanvas { c ->
                    c.saveLayer(androidx.compose.ui.geometry.Rect(Offset(-1e5f, -1e5f), Offset(1e5f, 1e5f)), Paint().apply {
                        alpha = doc.onionOpacity.toFloat()
                        if (doc.onionTint) colorFilter = ColorFilter.tint(Color(tint), BlendMode.SrcIn)
                    })
                }
                // Draws the onion frame f into the layer that was just opened.
                with(ComposeRenderer) { drawPlan(vm.plan(doc, s.scene, f, opt), vm.bitmaps, pxScale = k) }
                // This restore pairs with the saveLayer above; it is where the frame is blended
                // onto the stage with the onion opacity and tint.
                drawIntoCanvas { it.restore() }
            }
            // The current frame is drawn after every onion frame, so it sits on top of them.
            with(ComposeRenderer) { drawPlan(vm.plan(doc, s.scene, s.frame, opt), vm.bitmaps, pxScale = k) }
            // The previews run inside the local transform, so they are drawn in scene units and
            // follow pan and zoom.
            toolPreviews(vm, k)
        }
        // Overlays run outside both transforms and map their own points through local, so their
        // line widths and handle sizes stay in screen pixels.
        overlays(vm, local)
        // Counted only when a draw completes, which feeds the fps loop. frameMs turns nanoseconds
        // into milliseconds, so 4,200,000 ns becomes 4.2.
        vm.framesDrawn++
        vm.frameMs = (System.nanoTime() - t0) / 1e6
    }
}

/** Frames the onion skin shows around [frame]: (frame, before?) — every frame, or only key starts. */
private fun onionFrames(doc: Document, frame: Int, keys: List<Int>): List<Pair<Int, Boolean>> {
    // With keys only: given key starts [0, 6, 12, 18], frame 13 and onionBefore 2, the keys below
    // 13 are [0, 6, 12], and the last two of them, [6, 12], are kept. A key starting on the
    // current frame is never included. Otherwise: at frame 1 with onionBefore 3, the range -2..0
    // is filtered down to [0].
    val before = if (doc.onionKeysOnly) keys.filter { it < frame }.takeLast(doc.onionBefore)
        else (frame - doc.onionBefore until frame).filter { it >= 0 }
    // The keys-only branch takes the next onionAfter key starts after the frame. The other branch
    // takes the plain following frames, with no upper bound applied here.
    val after = if (doc.onionKeysOnly) keys.filter { it > frame }.take(doc.onionAfter)
        else (frame + 1..frame + doc.onionAfter).toList()
    // The true/false flag picks the before or after tint in Stage. Earlier frames come first in
    // the list, so they are drawn first.
    return before.map { it to true } + after.map { it to false }
}

/**
 * Returns the square root of the absolute determinant, the mean scale of the two axes: a uniform
 * zoom of 2, with or without rotation, gives det 4 and returns 2. The floor of 0.001 keeps 1.5f /
 * k finite for a degenerate matrix.
 */
private fun scaleOf(m: Affine): Double = sqrt(abs(m.a * m.d - m.b * m.c)).coerceAtLeast(0.001)

/** Live previews of the tool at work, drawn in scene units (under the local view). */
private fun DrawScope.toolPreviews(vm: WorkspaceViewModel, k: Float) {
    val s = vm.state
    // Dividing by the local scale makes the stroke 1.5 screen pixels wide in scene units: at k = 3
    // it is 0.5 units.
    val hair = Stroke(1.5f / k)
    val ink = Color(s.strokeColor)
    (vm.liveStroke ?: vm.pendingStroke)?.let { b ->
        if (s.tool == Tool.PENCIL) {
            // The pencil preview is stroked at the brush size in scene units, so it grows with
            // zoom like the final stroke. Every other tool with a live or pending stroke draws a
            // filled stamp path from stampPreview.
            polyline(b.previewPoints.map { Vec2(it.x, it.y) }, ink, Stroke(s.pencil.size.toFloat()))
        } else drawPath(vm.stampPreview(b), Color(s.fillColor))
    }
    vm.pendingShape?.let { (a, b) ->
        val (p, q) = vm.shapePreviewBox(a, b)
        // Taking the min corner and the absolute size lets a drag go in any direction: p = (10,
        // 40) and q = (30, 20) give a top-left of (10, 20) and a size of (20, 20).
        val tl = Offset(minOf(p.x, q.x).toFloat(), minOf(p.y, q.y).toFloat())
        val sz = Size(abs(q.x - p.x).toFloat(), abs(q.y - p.y).toFloat())
        // The ellipse tool gets an oval; any other tool with a pending shape gets a rectangle.
        if (s.tool == Tool.SHAPE_ELLIPSE) drawOval(ink, tl, sz, style = hair) else drawRect(ink, tl, sz, style = hair)
    }
    vm.pendingLine?.let { (a, b) -> polyline(listOf(a, b), ink, Stroke(s.line.width.toFloat())) }
    vm.lassoPath?.let { polyline(it, Ui.select, hair) }
    // The cursor, when there is one, is appended as a rubber band from the last lasso point to the
    // pointer; listOfNotNull drops a null cursor.
    vm.lassoPoly?.let { pts -> polyline(pts + listOfNotNull(vm.cursor), Ui.select, hair) }
    // The eraser path is drawn at half alpha and the pending erase fainter still, both at the
    // eraser's size in scene units.
    vm.eraserPath?.let { polyline(it, Ui.muted.copy(alpha = 0.5f), Stroke(s.eraser.size.toFloat())) }
    vm.pendingErase?.let { polyline(it, Ui.muted.copy(alpha = 0.3f), Stroke(s.eraser.size.toFloat())) }
    // The properties are copied into locals so that the null checks below smart-cast them.
    val from = vm.dragFrom; val to = vm.dragTo
    if (vm.marquee && from != null && to != null) {
        drawRect(Ui.select, Offset(minOf(from.x, to.x).toFloat(), minOf(from.y, to.y).toFloat()),
            Size(abs(to.x - from.x).toFloat(), abs(to.y - from.y).toFloat()), style = hair)
    }
}

private fun DrawScope.polyline(pts: List<Vec2>, color: Color, stroke: Stroke) {
    // An empty list draws nothing, and the pts[0] below relies on this check.
    if (pts.isEmpty()) return
    val p = Path().apply {
        moveTo(pts[0].x.toFloat(), pts[0].y.toFloat())
        pts.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
    }
    drawPath(p, color, style = stroke)
}

/** Selection boxes, the transform box, the camera frame, gradient handles, pins and the snap mark, in screen pixels. */
private fun DrawScope.overlays(vm: WorkspaceViewModel, local: Affine) {
    val s = vm.state
    fun quad(r: Rect, m: Affine, color: Color) {
        val pts = listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom))
            .map { (local * m).apply(it) }
        // The first point is appended to close the outline. The stroke is 1.5 screen pixels
        // because overlays are not scaled.
        polyline(pts + pts[0], color, Stroke(1.5f))
    }
    // Boxes for the selected elements are hidden during playback and under the Transform tool,
    // which draws its own box below.
    if (!s.playing && s.tool != Tool.TRANSFORM) {
        // Only elements of currentElements whose id is selected are boxed; those for which
        // selectionBounds returns null are skipped.
        vm.editor.currentElements().filter { it.id in s.selection }.forEach { e ->
            vm.selectionBounds(e, s.layerId, s.doc, s.frame)?.let { quad(it, Affine.IDENTITY, Ui.select) }
        }
    }
    // While a transform is being dragged, the moving rectangle and its affine are drawn; otherwise
    // the static box is drawn with corner handles and a pivot.
    val moving = vm.transformPreviewRect()
    if (moving != null) quad(moving.first, moving.second, Ui.select)
    else vm.transformBox()?.let { r ->
        quad(r, Affine.IDENTITY, Ui.select)
        listOf(Vec2(r.left, r.top), Vec2(r.right, r.top), Vec2(r.right, r.bottom), Vec2(r.left, r.bottom)).forEach {
            val p = local.apply(it)
            // Each handle is a 10 px square centred on a corner (offset by 5 px), in screen
            // pixels.
            drawRect(Ui.select, Offset(p.x.toFloat() - 5f, p.y.toFloat() - 5f), Size(10f, 10f))
        }
        // The pivot of the box is drawn as a 6 px ring.
        val pv = local.apply(vm.pivot(r))
        drawCircle(Ui.select, 6f, Offset(pv.x.toFloat(), pv.y.toFloat()), style = Stroke(2f))
    }
    // The camera frame is hidden while looking through the camera. Its corners are outlined, and
    // the third value of cameraFrame gets a filled dot.
    if (!vm.cameraView) vm.cameraFrame()?.let { (q, _, rot) ->
        val pts = q.map { local.apply(it) }
        polyline(pts + pts[0], Ui.accent, Stroke(2f))
        val r = local.apply(rot)
        drawCircle(Ui.accent, 7f, Offset(r.x.toFloat(), r.y.toFloat()))
    }
    vm.gradientHandles()?.first?.forEach {
        val p = local.apply(it)
        // Each gradient handle is a white disc with an accent ring, so it shows on any colour.
        drawCircle(Color.White, 7f, Offset(p.x.toFloat(), p.y.toFloat()))
        drawCircle(Ui.accent, 7f, Offset(p.x.toFloat(), p.y.toFloat()), style = Stroke(2f))
    }
    // Particle handles, light markers (a ring per light, filled when selected) and light targets.
    vm.particleHandles().forEach {
        val p = local.apply(it.pos)
        drawCircle(Ui.accent, 8f, Offset(p.x.toFloat(), p.y.toFloat()), style = Stroke(2.5f))
    }
    vm.lightsShown().forEach { l ->
        val p = local.apply(l.transform.apply(Vec2(0.0, 0.0)))
        drawCircle(Color(l.color), 10f, Offset(p.x.toFloat(), p.y.toFloat()),
            style = if (l.id in s.selection) androidx.compose.ui.graphics.drawscope.Fill else Stroke(3f))
    }
    // Target boxes are drawn in the accent colour and excluded ones in the error colour.
    vm.lightTargetBoxes().let { (targets, excluded) ->
        targets.forEach { quad(it, Affine.IDENTITY, Ui.accent) }
        excluded.forEach { quad(it, Affine.IDENTITY, Ui.error) }
    }
    vm.pinMarks().let { (pins, mesh) ->
        mesh.forEach { line -> polyline(line.map(local::apply), Ui.muted, Stroke(1f)) }
        pins.forEach {
            val p = local.apply(it)
            drawCircle(Color.White, 6f, Offset(p.x.toFloat(), p.y.toFloat()))
            drawCircle(Ui.accent, 6f, Offset(p.x.toFloat(), p.y.toFloat()), style = Stroke(2f))
        }
    }
    vm.snapHint?.let {
        val p = local.apply(it.pos)
        drawCircle(Ui.accent, 6f, Offset(p.x.toFloat(), p.y.toFloat()), style = Stroke(2f))
    }
}

/**
 * One touch sequence on the stage. The eyedropper and a guide under the finger take the whole
 * drag. Otherwise the tool gets it; when a second finger lands the tool's gesture is cancelled
 * and the fingers move the view.
 */
private suspend fun AwaitPointerEventScope.stageGesture(vm: WorkspaceViewModel, longPressMs: Long) {
    // requireUnconsumed = false lets a touch that something else already consumed still start a
    // stage gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val id = down.id
    // The eyedropper follows only the first pointer. The loop ends when that pointer lifts or
    // drops out of the event, and eyeEnd runs exactly once after it.
    if (vm.eyedropper) {
        vm.eyeMove(down.position)
        while (true) {
            val ch = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            if (!ch.pressed) break
            vm.eyeMove(ch.position); ch.consume()
        }
        vm.eyeEnd()
        return
    }
    // A guide under the finger is dragged by index with its own orientation; dropGuide ends the
    // drag the same way the eyedropper's loop ends.
    vm.guideAtScreen(down.position)?.let { i ->
        vm.startGuide(vm.state.doc.guides[i].vertical, i, down.position)
        while (true) {
            val ch = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            if (!ch.pressed) break
            vm.moveGuideTo(ch.position); ch.consume()
        }
        vm.dropGuide()
        return
    }
    // Any new touch closes an open stage menu.
    if (vm.menuAt != null) vm.menuAt = null
    // Whether a long press may open the menu is decided once, at touch-down.
    val longAllowed = vm.longPressAllowed(down.position)
    // gestureStart reports whether the tool took the touch; when it didn't, a single finger may
    // pan instead.
    var tool = vm.gestureStart(down.position, down.pressure, down.type == PointerType.Stylus)
    var fingers = 1
    var travel = 0f
    var moved = false
    // The time of the latest event, used to shorten each timed wait.
    var last = down.uptimeMillis
    while (true) {
        // The wait is timed only while a long press is still possible: one finger that hasn't
        // moved. It lasts for the rest of the timeout, at least 1 ms; with a timeout of 500 ms and
        // the last event 320 ms after the down, it waits 180 ms.
        val ev = if (longAllowed && fingers == 1 && !moved) {
            withTimeoutOrNull(maxOf(1L, longPressMs - (last - down.uptimeMillis))) { awaitPointerEvent() }
        } else awaitPointerEvent()
        if (ev == null) {
            // Held still: the long press.
            if (vm.longPressStillAllowed(travel)) {
                vm.openMenu(down.position)
                while (awaitPointerEvent().changes.any { it.pressed }) Unit
                return
            }
            // Setting moved ends the timed waits, so a long press can't fire later in this touch.
            moved = true
            continue
        }
        last = ev.changes.first().uptimeMillis
        val pressed = ev.changes.filter { it.pressed }
        // fingers only grows, so lifting one of two fingers doesn't hand the remaining finger back
        // to the tool (see the check on fingers below).
        fingers = maxOf(fingers, pressed.size)
        if (pressed.isEmpty()) break
        if (pressed.size >= 2) {
            // The tool is cancelled once, when a second finger lands; clearing tool also stops
            // gestureEnd from running at the end.
            if (tool) { vm.gestureCancel(); tool = false }
            // The pan, zoom and rotation are applied about the centroid of the pressed fingers.
            vm.viewGesture(ev.calculatePan(), ev.calculateZoom(), ev.calculateRotation(), ev.calculateCentroid())
            ev.changes.forEach { it.consume() }
            // The pan distance is added to travel so that the multi-finger tap check below can
            // tell a tap from a move.
            travel += ev.calculatePan().getDistance()
            continue
        }
        val ch = pressed.first()
        travel += ch.positionChange().getDistance()
        if (travel > viewConfiguration.touchSlop) moved = true
        if (fingers >= 2) continue
        if (tool) vm.gestureMove(ch.position, ch.pressure)
        else if (vm.state.tool == Tool.HAND || down.type != PointerType.Stylus) vm.viewGesture(ch.positionChange(), 1f, 0f, ch.position)
        ch.consume()
    }
    if (tool) vm.gestureEnd()
    // A tap with two or more fingers counts only if the total travel stayed under twice the touch
    // slop: with a slop of 8 px, 10 px of travel still counts. The finger count is passed to
    // multiTap.
    if (fingers >= 2 && travel < viewConfiguration.touchSlop * 2) vm.multiTap(fingers)
}
