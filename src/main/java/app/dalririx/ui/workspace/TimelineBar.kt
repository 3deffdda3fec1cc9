/*
 * The timeline: a row of key and frame actions with the layer menu, then the layers (eye, lock,
 * mask, name) beside the frame grid with its frame ruler and playhead. A tap on a cell picks that
 * layer and frame, a drag over cells selects a frame range, which then moves or resizes by its
 * bar (timelineBarDrag); a drag on the ruler scrubs. The grip on the inner edge sets how many rows
 * show.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.FrameSelection
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.TweenType
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.workspace.Dock
import app.dalririx.data.AppSettings
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import kotlin.math.max
import kotlin.math.min

/**
 * The sizes of the grid: the height of a layer row, the width of one frame cell, the height of the
 * frame ruler and the width of the names column.
 */
private val ROW = 26.dp
private val CELL = 12.dp
private val RULER = 18.dp
private val NAMES = 150.dp

@Composable
fun TimelineBar(vm: WorkspaceViewModel, modifier: Modifier) {
    val s = vm.state
    val layers = s.scene.layers
    // The grip is placed on the side facing the stage: below the grid when the timeline docks at
    // the top, above the actions when it doesn't.
    val atTop = AppSettings.workspace.timeline == Dock.TOP
    val rowPx = with(LocalDensity.current) { ROW.toPx() }
    val cellPx = with(LocalDensity.current) { CELL.toPx() }
    // A fractional row count while the grip is dragged, and null otherwise.
    val liveRows = remember { mutableStateOf<Float?>(null) }
    // The (frames, rows) offset of a range bar drag in progress; FrameGrid reads it to draw the
    // range displaced before the move is committed.
    val blockShift = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // At least 1, so the coerceIn ranges below stay valid with no layers.
    val all = max(1, layers.size)
    // A timelineRows of 0 means all rows; any other value is clamped: 20 with 12 layers gives 12.
    val rows = (if (vm.timelineRows == 0) all else vm.timelineRows).coerceIn(1, all)
    val shown = (liveRows.value ?: rows.toFloat()).coerceIn(1f, all.toFloat())
    // The names column and the grid share one vertical scroll state, so the rows stay aligned.
    val vScroll = rememberScrollState()
    // The grid covers the longer of the scene and the playhead, plus 40 spare cells: a length of
    // 24 with the playhead at frame 30 gives 31 + 40 = 71.
    val frames = max(s.scene.length, s.frame + 1) + 40
    Column(modifier.background(Ui.panel)) {
        if (!atTop) TimelineBarGripContent(false, rows, rowPx, all, vm, layers, liveRows)
        TimelineActions(vm)
        // The height is the ruler plus the shown rows, which may be fractional while the grip is
        // dragged.
        Row(Modifier.fillMaxWidth().height(RULER + ROW * shown)) {
            Column(Modifier.width(NAMES).fillMaxHeight()) {
                Text("${s.frame + 1} / ${s.scene.length}", color = Ui.muted, fontSize = 10.sp, modifier = Modifier.height(RULER).padding(start = 6.dp))
                Column(Modifier.verticalScroll(vScroll)) { layers.forEach { LayerRow(vm, it, layers) } }
            }
            // Only the ruler and grid scroll sideways; the names column stays put.
            Column(Modifier.weight(1f).fillMaxHeight().horizontalScroll(rememberScrollState())) {
                FrameRuler(vm, frames, cellPx)
                Box(Modifier.verticalScroll(vScroll)) { FrameGrid(vm, layers, frames, cellPx, rowPx, blockShift) }
            }
        }
        if (atTop) TimelineBarGripContent(true, rows, rowPx, all, vm, layers, liveRows)
    }
}

/** The strip on the timeline's inner edge: drag to resize, tap to switch one row / all. */
@Composable
fun TimelineGrip(atTop: Boolean, onDrag: (Float) -> Unit, onRelease: () -> Unit, onTap: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(14.dp)
            .pointerInput(atTop) { detectVerticalDragGestures(onDragEnd = onRelease, onDragCancel = onRelease) { ch, d -> ch.consume(); onDrag(d) } }
            .pointerInput(Unit) { detectTapGestures { onTap() } },
        contentAlignment = Alignment.Center,
    ) { Icon(AnixIcons.grip, L("Timeline height", "Высота шкалы"), Modifier.size(14.dp), tint = Ui.muted) }
}

/** Key, blank key, frame, remove frame, animation, frame copy/cut/paste and the layer menu. */
@Composable
private fun TimelineActions(vm: WorkspaceViewModel) {
    var anim by remember { mutableStateOf(false) }
    var layerMenu by remember { mutableStateOf(false) }
    var sprite by remember { mutableStateOf(false) }
    val s = vm.state
    // The key under the playhead on the current layer; when there is none, the Animation button is
    // disabled.
    val key = TimelineOps.keyframeAt(s.layer, s.frame)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        Box {
            IconAction(icon = AnixIcons.more, title = L("More", "Ещё"), onClick = { layerMenu = true })
            DropdownMenu(expanded = layerMenu, onDismissRequest = { layerMenu = false }) {
                @Composable fun item(text: String, action: () -> Unit) =
                    DropdownMenuItem(text = { Text(text) }, onClick = { layerMenu = false; action() })
                item(L("Layer", "Слой")) { vm.editor.addLayer() }
                item(L("Folder", "Папка")) { vm.editor.addLayer(LayerType.FOLDER) }
                item(L("Mask", "Маска")) { vm.editor.addLayer(LayerType.MASK) }
                item(L("Guide", "Направляющая")) { vm.editor.addLayer(LayerType.GUIDE) }
                item(L("Camera", "Камера")) { vm.editor.ensureCamera("camera") }
                item(L("Rig", "Риг")) { vm.editor.addLayer(LayerType.RIG) }
                item(L("Create a sprite", "Создать спрайт")) { sprite = true }
                item(L("Delete layer", "Удалить слой")) { vm.requestDeleteLayer(s.layerId) }
            }
        }
        Sep()
        IconAction(icon = AnixIcons.key, title = L("Key", "Ключ"), onClick = { vm.editor.addKeyframe() })
        IconAction(icon = AnixIcons.keyBlank, title = L("Blank", "Пустой"), onClick = { vm.editor.addKeyframe(blank = true) })
        // Insert and Remove frame act on the current layer at the playhead, through the functions
        // below.
        IconAction(icon = AnixIcons.frameAdd, title = L("Frame", "Кадр"), onClick = { vm.editor.updateFrames { insertFrame(it, s.frame) } })
        IconAction(icon = AnixIcons.frameRemove, title = L("Remove frame", "Убрать кадр"), onClick = { vm.editor.updateFrames { removeFrame(it, s.frame) } })
        Box {
            IconAction(icon = AnixIcons.tween, title = L("Animation", "Анимация"), onClick = { anim = true }, active = key?.tween != null, enabled = key != null)
            DropdownMenu(expanded = anim, onDismissRequest = { anim = false }) {
                DropdownMenuItem(text = { Text(L("Motion", "Движения")) }, onClick = { anim = false; vm.editor.setTweenProps { it.copy(type = TweenType.CLASSIC) } })
                DropdownMenuItem(text = { Text(L("Shape", "Формы")) }, onClick = { anim = false; vm.editor.setTweenProps { it.copy(type = TweenType.SHAPE) } })
                DropdownMenuItem(text = { Text(L("None", "Нет")) }, onClick = {
                    anim = false
                    vm.editor.updateFrames { l -> l.copy(keyframes = l.keyframes.map { if (it === TimelineOps.keyframeAt(l, s.frame)) it.copy(tween = null) else it }) }
                })
            }
        }
        Sep()
        // Copy and Cut need a frame range; Paste needs frames on the app clipboard.
        IconAction(icon = AnixIcons.copy, title = L("Copy frames", "Копировать кадры"), onClick = { vm.copyFrames() }, enabled = s.range != null)
        IconAction(icon = AnixIcons.cut, title = L("Cut frames", "Вырезать кадры"), onClick = { vm.cutFrames() }, enabled = s.range != null)
        IconAction(icon = AnixIcons.paste, title = L("Paste frames", "Вставить кадры"), onClick = { vm.pasteFrames() }, enabled = AppClipboard.frames != null)
    }
    if (sprite) SpriteNameDialog(vm) { sprite = false }
}

/** Asks the new sprite's name and saves the selected layers (or the current one) as a sprite. */
@Composable
private fun SpriteNameDialog(vm: WorkspaceViewModel, onClose: () -> Unit) {
    // The name starts empty each time the dialog opens.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L("Create a sprite", "Создать спрайт")) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, placeholder = { Text(L("Name", "Название")) }) },
        confirmButton = { TextButton(onClick = { onClose(); vm.saveSpriteFromLayers(vm.spriteLayerIds(), name, false) }) { Text(L("Save", "Сохранить")) } },
        dismissButton = { TextButton(onClick = onClose) { Text(L("Cancel", "Отмена")) } },
    )
}

/**
 * [l] with one more frame at [f]: the span there grows and the later keys move right; past the end
 * the last span reaches [f]; before any key a blank span runs from 0 to one past [f].
 */
internal fun insertFrame(l: Layer, f: Int): Layer {
    // The last key starting at or before f. With none (f lies before every key, or the layer is
    // empty), a blank key is made from 0 to one past f and every other key moves one frame later:
    // f = 2 gives a blank key over frames 0–3.
    val kf = l.keyframes.lastOrNull { it.start <= f }
        ?: return l.copy(keyframes = listOf(Keyframe(0, f + 2, emptyList())) + l.keyframes.map { it.copy(start = it.start + 1) })
    // Past the end of that span, it is stretched to reach f: a key at 10 with length 5 and f = 20
    // gets length 11.
    if (f >= kf.end) return l.copy(keyframes = l.keyframes.map { if (it === kf) it.copy(length = f + 1 - it.start) else it })
    // Inside the span, it grows by one and keys starting after f move right: (0, length 5) and (5,
    // length 3) with f = 2 become (0, 6) and (6, 3).
    return l.copy(keyframes = l.keyframes.map { if (it === kf) it.copy(length = it.length + 1) else if (it.start > f) it.copy(start = it.start + 1) else it })
}

/** [l] with the frame at [f] taken out: its span shrinks (a one-frame key goes) and the later keys move left. */
internal fun removeFrame(l: Layer, f: Int): Layer {
    // With no key at f the layer is returned unchanged.
    val kf = TimelineOps.keyframeAt(l, f) ?: return l
    val rest = if (kf.length > 1) l.keyframes.map { if (it === kf) it.copy(length = it.length - 1) else it } else l.keyframes - kf
    // Keys starting after f move one frame left: (0, 6) and (6, 3) with f = 2 become (0, 5) and
    // (5, 3).
    return l.copy(keyframes = rest.map { if (it.start > f) it.copy(start = it.start - 1) else it })
}

/** A layer's row: eye, lock, mask, and the name (a tap on the current layer's name opens its properties). */
@Composable
private fun LayerRow(vm: WorkspaceViewModel, l: Layer, layers: List<Layer>) {
    val current = l.id == vm.state.layerId
    var depth = 0
    var p = l.parent
    // The depth counts parents up the chain, stopping at 8 or at a parent not found in the list.
    // Each level indents the row by 10 dp.
    while (p != null && depth < 8) { depth++; p = layers.firstOrNull { it.id == p }?.parent }
    Row(
        Modifier.fillMaxWidth().height(ROW).background(if (current) Ui.accentSoft else Ui.panel)
            .padding(start = (4 + depth * 10).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SmallIcon(if (l.visible) AnixIcons.eye else AnixIcons.eyeOff, L("Show or hide", "Показать или скрыть")) {
            vm.editor.updateLayer(l.id) { it.copy(visible = !it.visible) }
        }
        SmallIcon(AnixIcons.lock, L("Lock", "Заблокировать"), if (l.locked) Ui.accent else Ui.dim) {
            vm.editor.updateLayer(l.id) { it.copy(locked = !it.locked) }
        }
        // The mask icon shows only for mask layers and masked layers. A tap opens the mask dialog
        // only for a non-mask layer, and the accent colour marks a masked one.
        if (l.type == LayerType.MASK || l.maskedBy != null) {
            SmallIcon(AnixIcons.mask, L("Mask", "Маска"), if (l.maskedBy != null) Ui.accent else Ui.muted) {
                if (l.type != LayerType.MASK) vm.maskDialogFor = l.id
            }
        }
        // The name turns red while lockFlash names this layer. A tap on the current layer's name
        // opens its properties, while a tap on any other name selects that layer.
        Text(
            l.name, color = if (vm.lockFlash == l.id) Ui.error else Ui.text, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).clickable { if (current) vm.showLayerProps() else vm.editor.selectLayer(l.id) }.padding(start = 4.dp),
        )
    }
}

@Composable
private fun SmallIcon(icon: ImageVector, title: String, tint: androidx.compose.ui.graphics.Color = Ui.text, onClick: () -> Unit) {
    // The touch target is 22 dp around a 15 dp icon.
    Box(Modifier.size(22.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, title, Modifier.size(15.dp), tint = tint)
    }
}

/** Frame numbers and the playhead; a drag or tap scrubs. */
@Composable
private fun FrameRuler(vm: WorkspaceViewModel, frames: Int, cellPx: Float) {
    val frame = vm.state.frame
    Canvas(
        Modifier.width(CELL * frames).height(RULER)
            .pointerInput(vm, cellPx) { detectTapGestures { vm.scrubTo((it.x / cellPx).toInt()) } }
            .pointerInput(vm, cellPx) { detectDragGestures { ch, _ -> vm.scrubTo(max(0, (ch.position.x / cellPx).toInt())) } },
    ) {
        for (f in 0 until frames) {
            val x = f * cellPx
            // Ticks count frames from 1, so every fifth one (at f = 4, 9, …) is drawn half the
            // ruler's height.
            val tick = if ((f + 1) % 5 == 0) size.height * 0.5f else size.height * 0.2f
            drawLine(Ui.line, Offset(x, size.height - tick), Offset(x, size.height))
        }
        // The playhead fills its whole cell on the ruler.
        drawRect(Ui.accent, Offset(frame * cellPx, 0f), Size(cellPx, size.height))
    }
}

/** The cells: key spans coloured by their animation, key dots, the selected range and the playhead. */
@Composable
private fun FrameGrid(
    vm: WorkspaceViewModel, layers: List<Layer>, frames: Int, cellPx: Float, rowPx: Float,
    blockShift: MutableState<Pair<Int, Int>?>,
) {
    val s = vm.state
    val cfg = LocalViewConfiguration.current
    val edge = with(LocalDensity.current) { 8.dp.toPx() }
    Canvas(
        Modifier.width(CELL * frames).height(ROW * max(1, layers.size))
            .pointerInput(vm, layers, cellPx, rowPx) { awaitEachGesture { cellGesture(vm, layers, cellPx, rowPx, cfg.touchSlop) } }
            .pointerInput(vm, layers, cellPx, rowPx) {
                awaitEachGesture { timelineBarDrag(vm, layers, cellPx, rowPx, edge, cfg.longPressTimeoutMillis, cfg.touchSlop, blockShift) }
            },
    ) {
        layers.forEachIndexed { i, l ->
            val y = i * rowPx
            // The current layer's row is highlighted before its keys, so the keys draw over the
            // highlight.
            if (l.id == s.layerId) drawRect(Ui.accentSoft, Offset(0f, y), Size(size.width, rowPx))
            l.keyframes.forEach { k -> drawKey(k, y, cellPx, rowPx) }
            drawLine(Ui.line, Offset(0f, y + rowPx), Offset(size.width, y + rowPx))
        }
        s.range?.let { r ->
            val rows = layers.indices.filter { layers[it].id in r.layerIds }
            if (rows.isNotEmpty()) {
                // During a bar drag the box is drawn shifted: frames 3–5 on rows 1–2 with a shift
                // of (2, -1) appear at frames 5–7 on rows 0–1.
                val (df, dr) = blockShift.value ?: (0 to 0)
                val tl = Offset((r.from + df) * cellPx, (rows.min() + dr) * rowPx)
                val sz = Size((r.toInclusive - r.from + 1) * cellPx, (rows.max() - rows.min() + 1) * rowPx)
                drawRect(Ui.range, tl, sz)
                drawRect(Ui.rangeLine, tl, sz, style = Stroke(2f))
            }
        }
        // The playhead line runs through the middle of the current frame's cell.
        drawLine(Ui.accent, Offset((s.frame + 0.5f) * cellPx, 0f), Offset((s.frame + 0.5f) * cellPx, size.height), 2f)
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawKey(k: Keyframe, y: Float, cellPx: Float, rowPx: Float) {
    // A key without a tween counts as empty only when it has no elements and no sound.
    val color = when (k.tween?.type) {
        TweenType.CLASSIC -> Ui.motion
        TweenType.SHAPE -> Ui.shape
        null -> if (k.elements.isEmpty() && k.sound == null) Ui.frameEmpty else Ui.frame
    }
    val tl = Offset(k.start * cellPx, y + 2f)
    val sz = Size(k.length * cellPx, rowPx - 4f)
    drawRect(color, tl, sz)
    drawRect(Ui.line, tl, sz, style = Stroke(1f))
    val c = Offset((k.start + 0.5f) * cellPx, y + rowPx / 2)
    // The dot on the key's first cell is a ring when the key has no elements and filled otherwise.
    if (k.elements.isEmpty()) drawCircle(Ui.text, cellPx * 0.25f, c, style = Stroke(1.5f)) else drawCircle(Ui.text, cellPx * 0.25f, c)
}

/**
 * A touch on the cells: a tap picks the layer and frame and drops the range; a drag selects the
 * frames it covers over the rows it crosses. A drag the range bar took (consumed) is left to it.
 */
private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.cellGesture(
    vm: WorkspaceViewModel, layers: List<Layer>, cellPx: Float, rowPx: Float, slop: Float,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The down is awaited first, so an empty timeline still takes the touch and ignores it.
    if (layers.isEmpty()) return
    // rowAt clamps to the existing rows and colAt to at least 0, so a drag past the grid's edges
    // still maps to a cell.
    fun rowAt(y: Float) = (y / rowPx).toInt().coerceIn(0, layers.size - 1)
    fun colAt(x: Float) = max(0, (x / cellPx).toInt())
    val r0 = rowAt(down.position.y)
    val c0 = colAt(down.position.x)
    var dragged = false
    while (true) {
        // If the pointer disappears, the gesture ends with no tap and no range change.
        val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
        // A consumed change belongs to the range bar drag, so this gesture gives it up.
        if (ch.isConsumed) return
        if (!ch.pressed) break
        // Movement within the touch slop doesn't count as a drag yet.
        if (!dragged && (ch.position - down.position).getDistance() < slop) continue
        dragged = true
        ch.consume()
        val r1 = rowAt(ch.position.y)
        val c1 = colAt(ch.position.x)
        // The range spans the rows and columns between the start cell and the current one,
        // inclusive: from row 3, column 10 to row 1, column 4, it covers layers 1–3 and frames
        // 4–10.
        vm.editor.setRange(FrameSelection((min(r0, r1)..max(r0, r1)).map { layers[it].id }.toSet(), min(c0, c1), max(c0, c1)))
    }
    if (dragged) return
    // On a tap, the layer is selected only if it differs from the current one, then the range is
    // cleared and the playhead moves to the tapped column.
    if (layers[r0].id != vm.state.layerId) vm.editor.selectLayer(layers[r0].id)
    vm.editor.setRange(null)
    vm.scrubTo(c0)
}
