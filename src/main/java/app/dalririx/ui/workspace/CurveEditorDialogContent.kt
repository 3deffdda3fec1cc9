/*
 * Builds the custom easing-curve editor dialog: a square canvas on the left draws and edits the
 * segment list, and a right panel holds the motion preview, preset and saved-curve chips, and the
 * action buttons. Both canvas gesture handlers and every chip write into the shared segs state.
 * The canvas reads segs and grip on every draw, so any edit or selection change repaints the
 * curve. The preview dot follows curveEase evaluated at t, and Set passes curveEase to onApply
 * before closing.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.FlowRow
import app.dalririx.core.eval.Easing
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Ease
import app.dalririx.ui.theme.Ui

/**
 * Holds no state of its own: every editable value is a state object owned by the caller, so edits
 * made here are visible to the caller without any callback except onApply.
 */
internal class CurveEditorDialogContent(
    private val segs: MutableState<List<Easing.Seg>>,
    private val grip: MutableState<Grip?>,
    private val curveEase: Ease,
    private val title: String?,
    private val t: MutableFloatState,
    private val store: CurvePrefs,
    private val saved: MutableState<List<CurvePrefs.Saved>>,
    private val onReset: (() -> Unit)?,
    private val onClose: () -> Unit,
    private val onApply: (Ease) -> Unit,
) {

    /**
     * The opt-in is required by the FlowRow chip rows further down.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        // The editor canvas takes the full height and matches it in width, and the right panel
        // takes whatever width remains.
        Row(
            Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // ====== Редактор (квадрат 1:1) ======
            CurveCanvas(segs, grip, t.value, Modifier.fillMaxHeight().aspectRatio(1f))

            // ====== Правая панель ======
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // прокручиваемая верхняя часть
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The weight(1f) on the scrolling column lets only this part scroll, while the
                    // button row keeps its place at the bottom.
                    Text(L("Custom speed curve", "Своя кривая скорости"), color = Ui.text, fontSize = 17.sp)
                    Text(
                        L(
                            "Horizontal is time, vertical is progress. Drag points and handles. Double-tap the line to add a point, double-tap a point to remove it.",
                            "По горизонтали время, по вертикали путь. Тяните точки и ручки. Двойное нажатие по линии добавляет точку, по точке убирает её."
                        ),
                        color = Ui.muted, fontSize = 11.sp
                    )

                    // предпросмотр хода по кривой
                    EasePreviewPattern(curveEase, t.value, Modifier.padding(vertical = 8.dp).fillMaxWidth())

                    Text(L("Start from:", "Начать с:"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    // The title line appears only when the caller supplies one.
                    title?.let {
                        Text(it, color = Ui.text, fontSize = 14.sp, modifier = Modifier.padding(bottom = 6.dp))
                    }
                    // The preset chips get the same segs state that the canvas edits, so picking a
                    // preset replaces the curve shown.
                    FlowRow { curvePresetChips(segs) }

                    Text(L("My curves:", "Мои кривые:"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    FlowRow { savedCurveChips(store, saved, segs) }

                    // The long-press hint appears only once at least one saved curve exists.
                    if (saved.value.isNotEmpty()) {
                        Explain(
                            L(
                                "Long-press one of your curves to delete it.",
                                "Долгое нажатие по своей кривой удаляет её."
                            )
                        )
                    }

                }

                // ====== Кнопки (внизу, остаются на месте) ======
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Reset appears only when the caller provides onReset.
                    onReset?.let { TextButton(onClick = it) { Text(L("Reset", "Сбросить")) } }
                    TextButton(onClick = onClose) { Text(L("Cancel", "Отмена")) }
                    // onApply runs before onClose, so the caller receives curveEase before the
                    // dialog is dismissed. Cancel only calls onClose and leaves segs as the
                    // editing has left them.
                    TextButton(onClick = { onApply(curveEase); onClose() }) { Text(L("Set", "Задать")) }
                }
            }
        }
    }
}

/**
 * Maps curve coordinates to canvas pixels inside a margin of pad on each side: x in 0..1 spans
 * the width, and y in -0.35..1.35 spans the height with y growing upward, which leaves room
 * for overshooting curves. For example, y = 0.5 gives (1.35 - 0.5) / 1.7 = 0.5, the vertical
 * middle, and y = 1.35 lands on the top margin.
 */
private fun DrawScope.mapPoint(pad: Float, x: Double, y: Double): Offset {
    val left = pad
    val top = pad
    // The usable width and height after subtracting the margin from both sides of each axis.
    val uPx = size.width - 2 * pad
    val vPx = size.height - 2 * pad
    return Offset(
        (left + x * uPx).toFloat(),
        (top + ((Y_MAX - y) / (Y_MAX - Y_MIN)) * vPx).toFloat()
    )
}

/**
 * The curve's edit canvas: grid, linear diagonal, the curve of [segs] with its handles and
 * anchors (the [grip]ped one in the accent colour) and a dot at the preview phase [t]. Drags move
 * points and handles, double taps add or remove points.
 */
@Composable
internal fun CurveCanvas(segs: MutableState<List<Easing.Seg>>, grip: MutableState<Grip?>, t: Float, modifier: Modifier) {
    Canvas(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Ui.panelRaised)
            .pointerInput(Unit) { dragCurvePoints(segs, grip) }
            .pointerInput(Unit) { editCurvePoints(segs) }
    ) {
        // The same margin must go to every mapPoint call so that the grid, the curve and
        // the points line up.
        val pad = 18.dp.toPx()

        // сетка
        val lines = listOf(0.0, 0.25, 0.50, 0.75, 1.0)
        // Each value draws one vertical line at x = v across the whole value range and one
        // horizontal line at y = v across 0..1. The lines at 0 and 1 are thicker to mark
        // the unit square.
        for (v in lines) {
            drawLine(Ui.line, mapPoint(pad, v, Y_MIN), mapPoint(pad, v, Y_MAX), strokeWidth = if (v == 0.0 || v == 1.0) 1.5f else 0.8f)
            val a = mapPoint(pad, 0.0, v); val b = mapPoint(pad, 1.0, v)
            drawLine(Ui.line, a, b, strokeWidth = if (v == 0.0 || v == 1.0) 1.5f else 0.8f)
        }
        // диагональ линейного ease
        drawLine(
            Ui.dim,
            mapPoint(pad, 0.0, 0.0),
            mapPoint(pad, 1.0, 1.0),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
        )

        // сплошная кривая
        val path = Path()
        // The segments are flattened once per frame, not once per sample.
        val flat = Easing.flatten(segs.value)
        // Samples 121 points, from u = 0 to u = 1 in steps of 1/120, and joins them with
        // straight lines.
        for (i in 0..120) {
            val u = i / 120.0
            val p = mapPoint(pad, u, Easing.custom(flat, u))
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        drawPath(path, Ui.classicLine, style = Stroke(width = 3.dp.toPx()))

        // опорные точки и ручки: ручки кружками, стыковые точки квадратами
        fun sq(at: Offset, rPx: Float, color: Color) {
            drawRect(
                color = color,
                topLeft = Offset(at.x - rPx, at.y - rPx),
                size = Size(2 * rPx, 2 * rPx)
            )
        }

        val rPx = 7.dp.toPx()

        // For each segment, lines connect p0 to c1 and p3 to c2, so each handle is drawn
        // attached to its own end of the segment.
        for ((i, s) in segs.value.withIndex()) {
            // линии к ручкам
            drawLine(Ui.muted, mapPoint(pad, s.p0x, s.p0y), mapPoint(pad, s.c1x, s.c1y), 1.5f)
            drawLine(Ui.muted, mapPoint(pad, s.p3x, s.p3y), mapPoint(pad, s.c2x, s.c2y), 1.5f)

            // ручки (кружочки, выбранная — акцентом)
            drawCircle(if (grip.value == Grip(GripKind.C1, i)) Ui.accent else Ui.text,
                rPx * 0.75f, mapPoint(pad, s.c1x, s.c1y))
            // A handle is drawn in the accent colour when grip.value equals the Grip for
            // that kind and segment index.
            drawCircle(if (grip.value == Grip(GripKind.C2, i)) Ui.accent else Ui.text,
                rPx * 0.75f, mapPoint(pad, s.c2x, s.c2y))

            // стыковая точка между сегментами
            if (i < segs.value.lastIndex) {
                val center = mapPoint(pad, s.p3x, s.p3y)
                val color = if (grip.value == Grip(GripKind.ANCHOR, i)) Ui.accent else Ui.classicLine
                sq(center, rPx, color)
            }
        }

        // концы кривой — квадратики muted
        val p00 = mapPoint(pad, 0.0, 0.0)
        val p11 = mapPoint(pad, 1.0, 1.0)
        sq(p00, rPx * 0.8f, Ui.muted)
        sq(p11, rPx * 0.8f, Ui.muted)
        // the preview phase as a dot on the curve
        val tt = t.toDouble().coerceIn(0.0, 1.0)
        drawCircle(Ui.accent, 4.dp.toPx(), mapPoint(pad, tt, Easing.custom(flat, tt)))
    }
}

/** Motion preview: a dot that runs along a track as [ease] goes at phase [t]. */
@Composable
internal fun EasePreviewPattern(ease: Ease, t: Float, modifier: Modifier) {
    Canvas(
        modifier
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Ui.panelRaised)
    ) {
        // The position comes from curveEase.bezier at the current t and is clamped
        // to -0.3..1.3, so an overshooting curve moves the dot past the track ends
        // by only a limited amount.
        val frac = Easing.custom(ease.bezier, t.toDouble()).toFloat().coerceIn(-0.3f, 1.3f)
        // Subtracting one diameter keeps the dot inside the track at 0 and 1. With
        // a width of 200 and a height of 24, usable is 176, so the dot centre sits
        // at 12 for frac 0 and at 188 for frac 1.
        val usable = size.width - size.height
        drawCircle(
            Ui.accent,
            size.height / 2,
            Offset(usable * frac + size.height / 2, size.height / 2)
        )
    }
}
