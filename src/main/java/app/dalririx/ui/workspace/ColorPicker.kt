/*
 * Edits colors for the workspace: a none/solid/gradient chooser, a saturation-value square with a
 * hue strip, a hex field, and preset plus saved swatches. ColorPanelClassic (the older colour
 * panel; the panel shown is ColorPanelContent in ColorPanelContent.kt) works against a
 * WorkspaceViewModel and sends every pick through vm.chooseColor with one key per panel instance,
 * while SimpleColorPicker only reports opaque colors through its callback. Both pickers use
 * followFinger for drags, SwatchBox for swatch cells, parseColorCode for typed codes, and
 * PaletteToggle, whose flag in AppSettings hides the square and strip. Hue is stored apart from
 * the color, so it is not lost when the color turns grey, black or white. GradientBar writes stops
 * through vm.editor and calls applyPaintToSelection once each gesture or button action ends.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.FillPaint
import app.dalririx.core.editor.Grab
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Colors
import app.dalririx.core.model.GradientStop
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui
import kotlin.math.abs
import kotlin.math.max

/** Fixed row of preset colors. */
val PRESET_SWATCHES: List<Int> = listOf(
    0xFF111111, 0xFF2B2D42, 0xFF5C5F6B, 0xFFA3A6AF, 0xFFFFFFFF,
    0xFFF4D6C6, 0xFFE8B89A, 0xFFB57B5A, 0xFFE0303A, 0xFFFF6A3D,
    0xFFF5B547, 0xFFFFE08A, 0xFF3FBF8A, 0xFF1E7A5A, 0xFF4FA3E0,
    0xFF5B9BFF, 0xFF2747A8, 0xFF8B7CF6, 0xFF6A3FA0, 0xFFE86BB0,
).map { c -> c.toInt() }

/** Hex code of 3, 6 or 8 digits (with or without `#`) → color, null when invalid. */
fun parseColorCode(text: String): Int? {
    val hex = text.trim().removePrefix("#")
    // Trimming and removing one leading '#' lets " #abc " through; after that, any character other
    // than a digit or a-f in either case gives null.
    if (hex.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' }) return null
    return when (hex.length) { 6, 8 -> Colors.fromHex(hex)
        // The short form doubles each digit, so "F0A" becomes "FF00AA" before parsing. Any other
        // length, including empty text, gives null.
        3 -> Colors.fromHex(hex.map { "$it$it" }.joinToString("")); else -> null }
}

internal val PALETTE_MARGIN = 22.dp // shared horizontal inset of the palette and the hue strip

/** Reports every finger position (with the element size) while pressed, then calls [onEnd] on release. */
fun Modifier.followFinger(onMove: (Offset, IntSize) -> Unit, onEnd: () -> Unit): Modifier =
    composed {
        // pointerInput(Unit) starts its block once and never restarts it, so rememberUpdatedState
        // is what lets that block call the lambdas from the latest recomposition instead of those
        // captured first.
        val currentOnMove by rememberUpdatedState(onMove); val currentOnEnd by rememberUpdatedState(onEnd)
        pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown()
                // The down is consumed so other pointer handlers see it as handled. Its position
                // is reported at once, so a plain tap with no movement still picks a value.
                down.consume()
                currentOnMove(down.position, size)
                while (true) {
                    // Only the pointer that went down is followed; other fingers are ignored. The
                    // loop ends when that pointer is missing from an event or is no longer
                    // pressed.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    change.consume()
                    currentOnMove(change.position, size)
                }
                // Runs once per finished gesture, after the last onMove.
                currentOnEnd()
            }
        }
    }

/** Paint sample: a color, a gradient of [stops], or a dashed "none" box when [color] is null. */
@Composable
fun PaintSwatch(
    color: Int?, stops: List<GradientStop>?, modifier: Modifier,
    selected: Boolean = false, radius: Dp = 6.dp, onClick: (() -> Unit)? = null,
) {
    // The clip comes before the optional clickable, so the press indication stays inside the
    // rounded shape.
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // A null color always draws the "none" box, even when stops are given.
            if (color == null) {
                drawRoundRect(Color(0xFF2A2A2E), cornerRadius = CornerRadius(radius.toPx()))
                val strike = Color(0xFFB8BAC2)
                // The 2dp offset plus a size 4dp smaller insets the dashed outline by 2dp on every
                // side.
                val sw = 2.dp.toPx()
                drawRoundRect(
                    strike,
                    topLeft = Offset(sw, sw),
                    size = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
                    cornerRadius = CornerRadius(radius.toPx() * 0.7f),
                    style = Stroke(width = 1.2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.5.dp.toPx()))),
                )
            } else if (stops != null && stops.size >= 2) {
                // Checkers under the fill make alpha in stops visible. With fewer than two stops,
                // the plain color branch below is used instead.
                drawCheckers(this)
                // Sorting by pos gives the brush increasing offsets. Positions are clamped, so a
                // stop at -0.2 is drawn at 0. With no startX/endX, the gradient spans the whole
                // swatch.
                val sorted = stops.sortedBy { it.pos }
                val cs = sorted.map { it.pos.toFloat().coerceIn(0f, 1f) to Color(it.color) }
                drawRect(Brush.horizontalGradient(*cs.toTypedArray()))
            } else {
                drawCheckers(this)
                drawRect(Color(color))
            }
            // The border is drawn last so it lies over every kind of fill.
            drawRoundRect(
                if (selected) Ui.select else Ui.line,
                cornerRadius = CornerRadius(radius.toPx()), style = Stroke(width = 2.dp.toPx()),
            )
        }
        // The text label appears only for the "none" sample.
        if (color == null) Text(L("None", "Нет"), color = Color(0xFFB8BAC2), fontSize = 8.sp, maxLines = 1)
    }
}

/** Transparency checkerboard behind colors with alpha. */
internal fun drawCheckers(d: DrawScope) {
    // A light grey base is covered with white cells on every other square, and odd rows start one
    // cell in. With a 10px cell, row 0 gets whites at x = 0, 20, 40…, and row 1 at 10, 30, 50….
    val cell = with(d) { 5.dp.toPx() }
    d.drawRect(Color(0xFFDDDDDD))
    var y = 0f; var row = 0
    while (y < d.size.height) {
        var x = if (row % 2 == 0) 0f else cell
        while (x < d.size.width) { d.drawRect(Color.White, Offset(x, y), Size(cell, cell)); x += 2 * cell }
        y += cell; row++
    }
}

/**
 * Edits the active fill or stroke color of the view model. vm.state and vm.activeColor are read
 * again on every recomposition, while picked, hue and the drag point are local UI state.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorPanelClassic(vm: WorkspaceViewModel) {
    val context = LocalContext.current
    // remember with a constant result runs SavedColors.init only on the first composition of this
    // panel.
    remember { SavedColors.init(context); true } // load the saved colors once
    val state = vm.state
    val active = vm.activeColor
    // Fill uses the NONE paint mode, stroke uses the separate strokeNone flag. A gradient is
    // possible only for fill.
    val isNone = if (vm.fillTarget) state.fillPaint == FillPaint.NONE else state.strokeNone
    val isGradient = vm.fillTarget && (state.fillPaint == FillPaint.LINEAR || state.fillPaint == FillPaint.RADIAL)
    // picked color, reset when the target, the selection or the parts mode changes
    var picked by remember(Triple(vm.fillTarget, state.selection, state.parts)) { mutableStateOf(active) }
    // hue is kept apart: greys, black and white carry no hue of their own
    var hue by remember {
        // This seeds hue from the active color once; later updates happen at the check below.
        val comps = FloatArray(3); android.graphics.Color.colorToHSV(active, comps)
        mutableFloatStateOf(comps[0])
    }
    // hsv is recomputed from the active color on every recomposition.
    val hsv = FloatArray(3); android.graphics.Color.colorToHSV(active, hsv)
    // Hue follows the color only when saturation and value both exceed 0.01. A pure grey has S =
    // 0, so the strip keeps its previous hue instead of jumping to 0.
    if (hsv[1] > 0.01f && hsv[2] > 0.01f) hue = hsv[0]
    // Holds the finger's (s, v) while the square is pressed and null otherwise. When null, the
    // mark and the strip fall back to the active color's S and V.
    var lastXY by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // Alpha comes from the top byte, so 0x80 gives 128/255 ≈ 0.502. Picks from the square and
    // strip keep it, so dragging never resets transparency.
    val alpha01 = (active ushr 24 and 0xFF) / 255f
    var removeAsk by remember { mutableStateOf<Int?>(null) } // saved color waiting for delete confirmation
    // System.nanoTime at first composition gives this panel its own key, used for every
    // chooseColor call below.
    val paletteKey = remember { "palette-${System.nanoTime()}" }
    // Alpha is scaled and clamped to 0..255, so a = 0.502 gives 128.
    fun fromHsv(h: Float, s: Float, v: Float, a: Float): Int =
        android.graphics.Color.HSVToColor((a * 255).toInt().coerceIn(0, 255), floatArrayOf(h, s, v))
    ScrollColumn(vm, "color") {
        Row(Modifier.padding(horizontal = PALETTE_MARGIN), verticalAlignment = Alignment.CenterVertically) {
            // Three paint modes: none, solid with the current color, and (fill only) gradient. The
            // gradient sample always chooses LINEAR.
            PaintSwatch(null, null, Modifier.size(32.dp), selected = isNone, onClick = { vm.choosePaint(FillPaint.NONE) })
            Spacer(Modifier.width(8.dp))
            PaintSwatch(active, null, Modifier.size(32.dp), selected = !isNone && !isGradient, onClick = { vm.choosePaint(FillPaint.SOLID) })
            if (vm.fillTarget) {
                Spacer(Modifier.width(8.dp))
                PaintSwatch(active, state.gradientStops, Modifier.size(32.dp), selected = isGradient, onClick = { vm.choosePaint(FillPaint.LINEAR) })
            }
        }
        // Shown only while the fill paint is LINEAR or RADIAL.
        if (isGradient) GradientBar(vm)
        PaletteToggle()
        // While collapsed, only the square and hue strip are hidden; the preview, hex field and
        // swatches stay.
        if (!AppSettings.paletteCollapsed) {
            Box(Modifier.fillMaxWidth().padding(horizontal = PALETTE_MARGIN).height(130.dp).clip(RoundedCornerShape(8.dp)).followFinger({ e, sz ->
                val s = (e.x / sz.width).coerceIn(0f, 1f); val v = 1f - (e.y / sz.height).coerceIn(0f, 1f)
                // Every move updates picked and calls chooseColor at once, so one drag sends many
                // calls, all with paletteKey.
                lastXY = s to v; picked = fromHsv(hue, s, v, alpha01); vm.chooseColor(picked, paletteKey)
            }, { lastXY = null })) {
                Canvas(Modifier.fillMaxSize()) {
                    // A white-to-hue gradient overlaid by transparent-to-black reproduces HSV: the
                    // point (s, v) shows the color fromHsv(hue, s, v).
                    drawRect(Brush.horizontalGradient(listOf(Color.White, Color(fromHsv(hue, 1f, 1f, 1f)))))
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                    val (s, v) = lastXY ?: (hsv[1] to hsv[2])
                    // (1 - v) because value grows upward while y grows downward.
                    val mark = Offset(s * size.width, (1 - v) * size.height)
                    // A white ring inside a black ring keeps the mark visible on both light and
                    // dark areas.
                    drawCircle(Color.White, 7.dp.toPx(), mark, style = Stroke(width = 2.dp.toPx()))
                    drawCircle(Color.Black, 8.5.dp.toPx(), mark, style = Stroke(width = 1.dp.toPx()))
                }
            }
            // The top padding comes after height(28), so the touchable, clipped strip is 22dp
            // tall.
            Box(Modifier.fillMaxWidth().padding(horizontal = PALETTE_MARGIN).height(28.dp).padding(top = 6.dp).clip(RoundedCornerShape(6.dp)).followFinger({ e, sz ->
                val h = (e.x / sz.width).coerceIn(0f, 1f) * 360f; hue = h
                val (s, v) = lastXY ?: (hsv[1] to hsv[2])
                // s and v are raised to at least 0.02. Without this, dragging the strip on a
                // black, white or grey color would return the same grey. With it, the result
                // carries the new hue, with saturation and value above the 0.01 check.
                picked = fromHsv(h, max(s, .02f), max(v, .02f), alpha01); vm.chooseColor(picked, paletteKey)
            }, {})) {
                Canvas(Modifier.fillMaxSize()) {
                    // Seven stops at 0, 60 … 360 degrees. 360 equals 0, so both ends show the same
                    // hue.
                    drawRect(Brush.horizontalGradient((0..6).map { Color(fromHsv(it * 60f, 1f, 1f, 1f)) }))
                    val hx = hue / 360f * size.width
                    drawRect(Color.White, Offset(hx - 2.dp.toPx(), 0f), Size(4.dp.toPx(), size.height), style = Stroke(width = 1.5.dp.toPx()))
                }
            }
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The preview shows picked, which resets to the active color when the target,
            // selection or parts mode changes.
            PaintSwatch(picked, null, Modifier.size(36.dp), radius = 8.dp)
            Spacer(Modifier.width(8.dp))
            // The text is rebuilt from Colors.toHex when picked changes to a color that it does not
            // already read as, so a valid typed code such as "F0A" stays as typed.
            val hex = Colors.toHex(picked).let { if (it.endsWith("FF")) it.dropLast(2) else it }
            var code by remember { mutableStateOf(hex) }
            LaunchedEffect(picked) { if (parseColorCode(code) != picked) code = hex }
            OutlinedTextField(
                code, { t -> code = t.take(9); parseColorCode(t)?.let { c -> picked = c; vm.chooseColor(c, paletteKey) } },
                modifier = Modifier.weight(1f).height(52.dp), singleLine = true, isError = parseColorCode(code) == null,
                textStyle = LocalTextStyle.current.copy(color = Ui.text, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
        }
        // Presets come first, then saved colors, at most 8 per row. A cell is marked when it
        // equals the active color exactly, alpha included.
        FlowRow(Modifier.padding(top = 6.dp), maxItemsInEachRow = 8) {
            // Only colors in this list get a long press, which sets removeAsk and opens the delete
            // dialog.
            val saved = SavedColors.colors
            (PRESET_SWATCHES + saved).forEach { c ->
                SwatchBox(c, c == active, onClick = { picked = c; vm.chooseColor(c, paletteKey) },
                    onLongClick = if (c in saved) ({ removeAsk = c }) else null)
            }
        }
    }
    // long press on a saved color asks before removing it
    removeAsk?.let { col ->
        AlertDialog(
            onDismissRequest = { removeAsk = null },
            confirmButton = {
                TextButton(onClick = { SavedColors.remove(col); removeAsk = null }) { Text(L("Delete", "Удалить")) }
            },
            dismissButton = {
                TextButton(onClick = { removeAsk = null }) { Text(L("Cancel", "Отмена")) }
            },
            title = {
                val hex = Colors.toHex(col).let { if (it.endsWith("FF")) it.dropLast(2) else it }
                Text(L("Delete color $hex?", "Удалить цвет $hex?"))
            },
            text = { Text(L("The color will be removed from the saved colors.", "Цвет будет удалён из сохранённых.")) },
        )
    }
}

/** One swatch cell: color fill with a selected/unselected border. */
@Composable
internal fun SwatchBox(color: Int, selected: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    // Padding comes before size, so each cell takes 30dp with a 26dp swatch. A null onLongClick
    // makes the cell respond to taps only.
    Box(
        Modifier.padding(2.dp).size(26.dp)
            .clip(RoundedCornerShape(5.dp)).background(Color(color))
            .border(2.dp, if (selected) Ui.select else Ui.line, RoundedCornerShape(5.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
    )
}

/** Gradient bar with its stop pins, plus delete and reverse buttons. */
@Composable internal fun GradientBar(vm: WorkspaceViewModel) {
    // Stops are read once per composition for drawing and for the buttons; the gesture reads them
    // again from vm.state.
    val stops = vm.state.gradientStops
    // Clamped so an out-of-range selection still names a stop: selectedStop 5 with 3 stops becomes
    // 2.
    val sel = vm.selectedStop.coerceIn(0, stops.lastIndex)
    val density = LocalDensity.current
    // The 14dp inset on each side keeps the end pins inside the box, and Grab.barX and posAt both
    // work in these pixel units.
    val barInset = with(density) { 14.dp.toPx() }.toDouble()
    // The result is used below as the largest horizontal distance at which a touch grabs an
    // existing pin.
    val grabRadius = Grab.radius(24.0, density.density.toDouble(), 1.0, AppSettings.handleScale)
    val dragKey = remember { "grad-${System.nanoTime()}" }
    Column(Modifier.padding(top = 6.dp)) {
        Box(
            Modifier.fillMaxWidth().height(44.dp)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // width is read at the down, so a resize during the drag does not change
                        // the mapping.
                        val width = size.width.toFloat()
                        // bar position 0..1 under x, between the insets
                        fun posAt(x: Float): Double = ((x - barInset) / (width - 2 * barInset)).coerceIn(0.0, 1.0)
                        // The gesture block starts once, so it reads vm.state here instead of the
                        // `stops` captured at first composition.
                        val current = vm.state.gradientStops
                        // The nearest pin by horizontal distance counts as grabbed only within
                        // grabRadius; otherwise index is -1.
                        val nearest = current.indices.minByOrNull { abs(Grab.barX(current[it].pos, width, barInset) - down.position.x) }
                        var index = if (nearest != null &&
                            abs(Grab.barX(current[nearest].pos, width, barInset) - down.position.x) <= grabRadius) nearest else -1
                        // A new stop takes the selected stop's color, or the active color when
                        // selectedStop is out of range.
                        if (index < 0) {
                            // a tap beside the pins adds a point there
                            val added = GradientStop(posAt(down.position.x), current.getOrNull(vm.selectedStop)?.color ?: vm.activeColor)
                            // The list is kept sorted by pos, and index is set to where the new
                            // stop lands.
                            val next = (current + added).sortedBy { it.pos }
                            vm.editor.gradientStops = next
                            index = next.indexOf(added)
                        }
                        // Set before dragging, so the grabbed or new pin is highlighted during the
                        // move.
                        vm.selectedStop = index
                        // Each move reads the latest stops and replaces only the pos at index. The
                        // list is not re-sorted, so a pin can pass its neighbours while keeping
                        // the same index.
                        while (true) {
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            change.consume()
                            val moved = vm.state.gradientStops
                            if (index in moved.indices) vm.editor.gradientStops =
                                moved.mapIndexed { i, st -> if (i == index) st.copy(pos = posAt(change.position.x)) else st }
                        }
                        // The paint is applied to the selection once, on release, after a tap or a
                        // drag.
                        vm.applyPaintToSelection()
                    }
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // The bar fills the top 55% of the box, and pins are drawn in the space below it.
                val barH = size.height * 0.55f
                val (g0, g1) = barInset.toFloat() to (size.width - barInset.toFloat())
                // Checkers are clipped to the bar between the insets, so they appear only behind
                // the gradient.
                clipRect(g0, 0f, g1, barH) { drawCheckers(this) }
                // Sorted by pos, so stops that a drag or Reverse left out of order still give the
                // brush increasing offsets.
                val cs = stops.sortedBy { it.pos }.map { it.pos.toFloat().coerceIn(0f, 1f) to Color(it.color) }
                // startX/endX limit the brush to g0..g1, the same inset span that posAt maps
                // touches into.
                drawRect(Brush.horizontalGradient(*cs.toTypedArray(), startX = g0, endX = g1),
                    topLeft = Offset(g0, 0f), size = Size(g1 - g0, barH))
                drawRect(Color.White, Offset(0f, barH), Size(size.width, size.height - barH), alpha = 0f)
                stops.forEachIndexed { i, st ->
                    val x = Grab.barX(st.pos, size.width, barInset).toFloat()
                    // pin under the bar, filled with the stop color
                    val pinTop = barH + 2.dp.toPx()
                    // A pentagon with its tip at x, just under the bar, widening to 14dp at the
                    // bottom of the box.
                    val pin = Path().apply {
                        moveTo(x, pinTop); lineTo(x + 7.dp.toPx(), pinTop + 8.dp.toPx())
                        lineTo(x + 7.dp.toPx(), size.height - 1f); lineTo(x - 7.dp.toPx(), size.height - 1f)
                        lineTo(x - 7.dp.toPx(), pinTop + 8.dp.toPx()); close()
                    }
                    // The fill is forced opaque so stops with low alpha still show a visible pin.
                    drawPath(pin, Color(st.color).copy(alpha = 1f))
                    // The selected pin gets a thicker outline in Ui.select; the others get a thin
                    // white one.
                    drawPath(pin, if (i == sel) Ui.select else Color.White,
                        style = Stroke(width = if (i == sel) 2.5.dp.toPx() else 1.dp.toPx()))
                    drawLine(Color.Black.copy(alpha = .5f), Offset(x, 0f), Offset(x, barH), strokeWidth = 1f) // stop mark across the bar
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(L("Tap the bar to add a point; drag a point to move it.", "Нажмите на полосу, чтобы добавить точку; потяните точку, чтобы сдвинуть."), modifier = Modifier.weight(1f), color = Ui.dim, fontSize = 10.sp)
            // Removes the selected stop and moves the selection one back (index 0 stays 0).
            // Enabled only above two stops, so a gradient always keeps at least two.
            TextButton(
                onClick = {
                    vm.editor.gradientStops = stops.filterIndexed { i, _ -> i != sel }
                    vm.selectedStop = (sel - 1).coerceAtLeast(0)
                    vm.applyPaintToSelection()
                },
                enabled = stops.size > 2, contentPadding = PaddingValues(horizontal = 6.dp)
            ) { Text(L("Delete point", "Удалить точку"), color = if (stops.size > 2) Ui.accent else Ui.dim, fontSize = 12.sp) }
            // Mirrors each pos, so 0.2 becomes 0.8, and leaves the list order as it is here. The
            // selection index becomes lastIndex − sel, so with 3 stops, 0 becomes 2.
            TextButton(
                onClick = { vm.editor.gradientStops = stops.map { it.copy(pos = 1 - it.pos) }; vm.selectedStop = stops.lastIndex - sel; vm.applyPaintToSelection() },
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) { Text(L("Reverse", "Обратить"), color = Ui.accent, fontSize = 12.sp) }
        }
    }
}

/**
 * Simple picker: saturation/value area, hue strip, hex field and a row of [swatches].
 * Colors it reports are always opaque.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SimpleColorPicker(color: Int, onChange: (Int) -> Unit, swatches: List<Int>) {
    // Holds no color of its own: everything is derived from the color argument on every
    // recomposition, and picks go out only through onChange.
    val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(color, it) }
    // Same rule as the panel: hue updates only for colors with saturation and value above 0.01, so
    // greys keep the last hue.
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    if (hsv[1] > .01f && hsv[2] > .01f) hue.floatValue = hsv[0]
    val lastXY = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // Alpha is fixed at 255, so colors from the square and strip are always opaque.
    fun hsvAt(h: Float, s: Float, v: Float) = android.graphics.Color.HSVToColor(255, floatArrayOf(h, s, v))
    Column {
        PaletteToggle()
        // Read once and used for both the square and the strip, so they always hide or show
        // together.
        val paletteCollapsed = AppSettings.paletteCollapsed
        if (!paletteCollapsed) Box(Modifier.fillMaxWidth().padding(horizontal = PALETTE_MARGIN).height(130.dp).clip(RoundedCornerShape(8.dp)).followFinger({ e, sz ->
            val s = (e.x / sz.width).coerceIn(0f, 1f); val v = 1f - (e.y / sz.height).coerceIn(0f, 1f)
            // Nothing is stored locally; the mark moves only through lastXY until the caller
            // passes back a new color.
            lastXY.value = s to v; onChange(hsvAt(hue.floatValue, s, v))
        }, { lastXY.value = null })) {
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Brush.horizontalGradient(listOf(Color.White, Color(hsvAt(hue.floatValue, 1f, 1f)))))
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                val (s, v) = lastXY.value ?: (hsv[1] to hsv[2])
                val mark = Offset(s * size.width, (1 - v) * size.height)
                drawCircle(Color.White, 7.dp.toPx(), mark, style = Stroke(width = 2.dp.toPx()))
                drawCircle(Color.Black, 8.5.dp.toPx(), mark, style = Stroke(width = 1.dp.toPx()))
            }
        }
        if (!paletteCollapsed) Box(Modifier.fillMaxWidth().padding(horizontal = PALETTE_MARGIN).height(28.dp).padding(top = 6.dp).clip(RoundedCornerShape(6.dp)).followFinger({ e, sz ->
            val h = (e.x / sz.width).coerceIn(0f, 1f) * 360f; hue.floatValue = h
            // The same 0.02 minimum as the panel, so a hue drag on grey, black or white still
            // produces a tinted color.
            val (s, v) = lastXY.value ?: (hsv[1] to hsv[2]); onChange(hsvAt(h, max(s, .02f), max(v, .02f)))
        }, {})) {
            Canvas(Modifier.fillMaxSize()) {
                drawRect(Brush.horizontalGradient((0..6).map { Color(hsvAt(it * 60f, 1f, 1f)) }))
                val hx = hue.floatValue / 360f * size.width
                drawRect(Color.White, Offset(hx - 2.dp.toPx(), 0f), Size(4.dp.toPx(), size.height), style = Stroke(width = 1.5.dp.toPx()))
            }
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The preview shows the caller's color, not the last value sent through onChange.
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Color(color)).border(1.dp, Ui.line, RoundedCornerShape(8.dp)))
            Spacer(Modifier.width(8.dp))
            // an opaque color is shown without its trailing "FF"; a typed code that already reads
            // as the caller's color stays as typed
            val hex = Colors.toHex(color).let { if (it.endsWith("FF")) it.dropLast(2) else it }
            var code by remember { mutableStateOf(hex) }
            LaunchedEffect(color) { if (parseColorCode(code)?.or(0xFF000000.toInt()) != color) code = hex }
            // Checked on every recomposition, so the error state follows the current text.
            val bad = parseColorCode(code) == null
            OutlinedTextField(
                code, { code = it.take(9); parseColorCode(it)?.let { v -> onChange(v or 0xFF000000.toInt()) } },
                modifier = Modifier.weight(1f).height(52.dp), singleLine = true, isError = bad,
                placeholder = { Text("RRGGBB") },
                textStyle = LocalTextStyle.current.copy(color = Ui.text, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            )
        }
        FlowRow(Modifier.padding(top = 6.dp), maxItemsInEachRow = 8) {
            // Matching compares only the low 24 RGB bits, so the caller's color marks a swatch
            // with the same RGB whatever either alpha is.
            swatches.forEach { c -> val current = (c and 0xFFFFFF) == (color and 0xFFFFFF)
                SwatchBox(c, current, onClick = { onChange(c) }, onLongClick = null) }
        }
    }
}

/** Button that shows or collapses the palette; the choice is kept in [AppSettings]. */
@Composable
internal fun PaletteToggle() {
    val collapsed = AppSettings.paletteCollapsed
    // Flips the stored flag; both pickers read it to show or hide their square and strip.
    TextButton(onClick = { AppSettings.choosePaletteCollapsed(!collapsed) }, contentPadding =
        PaddingValues(horizontal = 4.dp)) {
        Text(if (collapsed) L("Show the palette", "Развернуть палитру") else L("Collapse the palette", "Свернуть палитру"), color = Ui.accent, fontSize = 12.sp)
    }
}
