/*
 * Provides a dialog for drawing a custom brush shape on a square pad and hands the result back as
 * a StampPart. Drawing happens in canvas units from 0 to PAD, and each finished drag or tap goes
 * through finishStroke, which appends one group of rings to the shared rings list. The Canvas
 * redraws from that list plus the in-progress live stroke. Undo and Clear edit the same list. Use
 * rescales every ring back to ±0.5 around the centre cross before passing it to Stamps.drawnPart.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushTip
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.StampPart
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Vec2
import app.dalririx.ui.theme.Ui

/**
 * Side of the square pad in canvas units; stamp coordinates from -0.5 to 0.5 map onto 0 to PAD, so
 * 0 lands at 200.
 */
private const val PAD = 400.0      // canvas units

/** Outline & fill (lasso) или кисть. Результат нормализуется к ±0.5. */
@Composable
fun ShapePadDialog(
    initial: List<StampPart>,
    onDismiss: () -> Unit,
    onDone: (StampPart) -> Unit,
) {
    // Each entry is one undoable group of closed rings. Initial parts without a colour are
    // converted together into a single group, so one Undo removes all of them; for example x =
    // -0.25 becomes (−0.25 + 0.5) × 400 = 100.
    val rings = remember {
        mutableStateListOf<List<List<Vec2>>>().apply {
            val rs = initial.filter { it.color == null }.flatMap { Stamps.partRings(it) }
            if (rs.isNotEmpty()) add(rs.map { r ->
                r.map { Vec2((it.x + 0.5) * PAD, (it.y + 0.5) * PAD) } })
        }
    }
    // The default is brush mode, with a 24-unit brush width.
    var lassoMode by remember { mutableStateOf(false) }
    var brush by remember { mutableFloatStateOf(24f) }
    // The stroke being dragged, in canvas units; it is empty when no drag is running.
    var live by remember { mutableStateOf<List<Vec2>>(emptyList()) }

    // A tap outside the panel does not close it, so only Cancel or a dismiss request such as back
    // ends the dialog without a result.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            shape = RoundedCornerShape(14.dp), color = Ui.panel,
        ) {
            Row(Modifier.fillMaxSize().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                BoxWithConstraints(
                    Modifier.fillMaxHeight().aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp)).background(Color.White)
                        .border(1.dp, Ui.line, RoundedCornerShape(10.dp)),
                ) {
                    Canvas(
                        Modifier.fillMaxSize()
                            .pointerInput(lassoMode, brush) {
                                // Pixels-to-units factor; on an 800 px pad s = 0.5, so a touch at
                                // 400 px becomes 200, the centre. Both gesture blocks are keyed on
                                // lassoMode and brush so they restart with the current values.
                                val s = PAD / size.width
                                var stroke = mutableListOf<Vec2>()
                                // Every update assigns a fresh copy to live, so the state holds a
                                // new value and the Canvas redraws; the mutable stroke itself is
                                // passed to finishStroke on drag end, and a cancelled drag is
                                // simply dropped.
                                detectDragGestures(
                                    onDragStart = {
                                        stroke = mutableListOf(Vec2(it.x * s, it.y * s))
                                        live = stroke.toList()
                                    },
                                    onDrag = { ch, _ ->
                                        stroke.add(Vec2(ch.position.x * s, ch.position.y * s))
                                        live = stroke.toList(); ch.consume()
                                    },
                                    onDragEnd = { finishStroke(rings, lassoMode, brush, stroke); live = emptyList() },
                                    onDragCancel = { live = emptyList() },
                                )
                            }
                            .pointerInput(lassoMode, brush) {
                                val s = PAD / size.width
                                // Taps count only in brush mode. The second point sits 0.6 units
                                // away so that finishStroke gets the two points it requires and
                                // the brush outline forms a single dot.
                                detectTapGestures { p ->   // одиночная точка штампом / овалом
                                    if (!lassoMode) finishStroke(rings, lassoMode, brush,
                                        listOf(Vec2(p.x * s, p.y * s), Vec2(p.x * s + 0.6, p.y * s)))
                                }
                            },
                    ) {
                        // Inverse of s, used to draw canvas units as pixels.
                        val scale = (size.width / PAD).toFloat()
                        // сетка
                        val g = 8
                        for (i in 1 until g) {
                            val x = size.width * i / g
                            drawLine(Color(0x14000000), androidx.compose.ui.geometry.Offset(x, 0f), androidx.compose.ui.geometry.Offset(x, size.height), 1f)
                            // The same offset serves for horizontal lines because the pad is kept
                            // square by aspectRatio(1f).
                            drawLine(Color(0x14000000), androidx.compose.ui.geometry.Offset(0f, x), androidx.compose.ui.geometry.Offset(size.width, x), 1f)
                        }
                        // перекрестие = локальный центр (точка на линии в редакторе)
                        val c = size.width / 2; val arm = 14f
                        // The cross marks the pad centre, which becomes (0, 0) after Use rescales
                        // the rings.
                        drawLine(Ui.accent.copy(.6f), androidx.compose.ui.geometry.Offset(c - arm, c), androidx.compose.ui.geometry.Offset(c + arm, c), 2f)
                        drawLine(Ui.accent.copy(.6f), androidx.compose.ui.geometry.Offset(c, c - arm), androidx.compose.ui.geometry.Offset(c, c + arm), 2f)
                        // фигура: все контуры приводятся к одной ориентации, заливка nonZero
                        val path = androidx.compose.ui.graphics.Path()
                        path.fillType = androidx.compose.ui.graphics.PathFillType.NonZero
                        for (rs in rings) for (r0 in rs) {
                            // Rings with negative Planar.area are reversed so every contour winds
                            // the same way; under NonZero filling, overlapping shapes then add up
                            // instead of punching holes.
                            val r = if (Planar.area(r0) < 0) r0.reversed() else r0
                            r.forEachIndexed { i, p ->
                                if (i == 0) path.moveTo(p.x.toFloat() * scale, p.y.toFloat() * scale)
                                else path.lineTo(p.x.toFloat() * scale, p.y.toFloat() * scale)
                            }
                            path.close()
                        }
                        drawPath(path, Color(0xFF26262B))
                        // живой штрих
                        if (live.size > 1) {
                            val lp = androidx.compose.ui.graphics.Path()
                            live.forEachIndexed { i, p ->
                                if (i == 0) lp.moveTo(p.x.toFloat() * scale, p.y.toFloat() * scale)
                                else lp.lineTo(p.x.toFloat() * scale, p.y.toFloat() * scale)
                            }
                            // In lasso mode the preview is closed and filled translucently before
                            // its thin accent outline is drawn.
                            if (lassoMode) { lp.close(); drawPath(lp, Color(0x6626262B)) }
                            drawPath(lp, if (lassoMode) Ui.accent else Color(0xFF26262B), style =
                                Stroke(if (lassoMode) 2f else brush * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                        }
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Text(L("Custom brush shape", "Своя фигура кисти"), color = Ui.text, fontSize = 17.sp)
                    Explain(L("Draw with a finger or stylus. The cross is the point where the shape sits on the stroke line.",
                        "Рисуйте пальцем или стилусом. Крестик отмечает точку, которой фигура ставится на линию мазка.")
                        + L("The shape color is the brush color.", "Цвет фигуры берётся из цвета кисти."), modifier = Modifier.padding(top = 4.dp))
                    Label(L("Draw with", "Чем рисовать"))
                    Row { Chip(L("Brush", "Кисть"), !lassoMode) { lassoMode = false }
                        Chip(L("Outline and fill", "Обвести и залить"), lassoMode) { lassoMode = true } }
                    // The width slider appears only in brush mode; lasso rings do not use it.
                    if (!lassoMode) SliderRow(L("Width", "Толщина"), brush, 4f..120f, { "%.0f".format(it) }) { brush = it }
                    Row(Modifier.padding(top = 10.dp)) {
                        // Removes the most recent group. The button is disabled on an empty list,
                        // so lastIndex is always valid here.
                        TextButton({ rings.removeAt(rings.lastIndex) },
                            enabled = rings.isNotEmpty()) { Text(L("Undo", "Отменить"),
                            color = if (rings.isNotEmpty()) Ui.accent else Ui.dim) }
                        TextButton({ rings.clear() }, enabled = rings.isNotEmpty()) {
                            Text(L("Clear", "Очистить"), color = if (rings.isNotEmpty()) Ui.accent else Ui.dim) }
                    }
                    Spacer(Modifier.weight(1f))
                    Row {
                        TextButton(onDismiss) { Text(L("Cancel", "Отмена"), color = Ui.accent) }
                        Spacer(Modifier.width(8.dp))
                        Button({
                            // Merges all groups into one ring list and maps units back to ±0.5:
                            // 200 becomes 0, and 400 becomes 0.5.
                            val all = rings.flatten().map { r ->
                                r.map { Vec2(it.x / PAD - .5, it.y / PAD - .5) } }
                            // onDone runs only when Stamps.drawnPart returns a part; otherwise the
                            // dialog stays open.
                            Stamps.drawnPart(all)?.let(onDone)
                        }, enabled = rings.isNotEmpty(), colors = ButtonDefaults.buttonColors(containerColor = Ui.accent)) {
                            Text(L("Use", "Применить"))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns a finished gesture into one group of rings and appends it to rings, adding nothing when no
 * usable ring results.
 */
private fun finishStroke(
    rings: SnapshotStateList<List<List<Vec2>>>,
    lassoMode: Boolean, brush: Float, stroke: List<Vec2>,
) {
    // Strokes with fewer than two points are ignored in both modes.
    if (stroke.size < 2) return
    if (lassoMode) {
        // A lasso needs at least three points to enclose an area, and its raw points are stored as
        // a single ring without smoothing.
        if (stroke.size >= 3) rings.add(listOf(stroke)) // каждый обвод — отдельная фигура
    } else {
        // кисть → её контуры
        val outlines = StrokeBuilder(BrushSettings(size = brush.toDouble(), tip = BrushTip.ROUND)).apply {
            // Every point is fed at pressure 1.0 to a round-tipped StrokeBuilder, and the outline
            // groups are flattened into one list. Rings with fewer than three points are dropped.
            for (p in stroke) add(p.x, p.y, 1.0) }.outline().flatten().filter { it.size >= 3 }
        if (outlines.isNotEmpty()) rings.add(outlines)
    }
}
