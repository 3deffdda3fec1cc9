/*
 * Turns drags on the curve editor canvas into edits of the cubic segment list held in shared
 * state. At drag start it picks the nearest grip within the touch radius and stores it in the grip
 * state. Each later drag event maps the pointer back to curve units and rewrites the chosen
 * segment, and for an anchor also the next segment. It then publishes a new list. Drag end or
 * cancel clears the grip, so moves apply only while a grip is set.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import app.dalririx.core.eval.Easing

/**
 * Ручки кривой: перетаскиваем якоря и касательные.
 * Перетащили якорь — обе соседние кривые следуют за ним согласованно.
 */
internal suspend fun PointerInputScope.dragCurvePoints(
    segs: MutableState<List<Easing.Seg>>,
    grip: MutableState<Grip?>,
) {
    // The plot area is inset by pad on every side, so curve x from 0 to 1 spans width minus 2*pad,
    // and hit is the largest pick distance in pixels.
    val pad = 18.dp.toPx()
    val hit = 26.dp.toPx()

    // Значение кривой (y от -0.35 до 1.35) <-> пиксели внутри отступов.
    fun toX(v: Double): Float = (pad + v * (size.width - 2 * pad)).toFloat()
    // The y axis is flipped: value 1.35 lands at the top pad and -0.35 lands at height minus pad.
    fun toY(v: Double): Float = (pad + (Y_MAX - v) / (Y_MAX - Y_MIN) * (size.height - 2 * pad)).toFloat()
    fun fromX(px: Float): Double = ((px - pad) / (size.width - 2 * pad)).toDouble()
    // This inverse of toY does no clamping, so callers must clamp its result to the plotted range.
    fun fromY(px: Float): Double = Y_MAX - (px - pad) / (size.height - 2 * pad) * (Y_MAX - Y_MIN)

    detectDragGestures(
        onDragStart = { offset ->
            var best = hit
            var found: Grip? = null
            segs.value.forEachIndexed { i, s ->
                for ((g, p) in listOf(
                    Grip(GripKind.C1, i) to Offset(toX(s.c1x), toY(s.c1y)),
                    Grip(GripKind.C2, i) to Offset(toX(s.c2x), toY(s.c2y)),
                    Grip(GripKind.ANCHOR, i) to Offset(toX(s.p3x), toY(s.p3y)),
                )) {
                    // Конечная точка последнего сегмента не двигается.
                    if (g.kind == GripKind.ANCHOR && i == segs.value.lastIndex) continue
                    var d = (p - offset).getDistance()
                    // Якоря чуть приоритетнее ручек.
                    if (g.kind == GripKind.ANCHOR) d *= 0.8f
                    // Scaled by 0.8, an anchor 30px away counts as 24 and beats a handle 25px
                    // away. The strict comparison lets the first grip checked win a tie.
                    if (d < best) {
                        best = d
                        found = g
                    }
                }
            }
            grip.value = found
        },
        onDragEnd = { grip.value = null },
        onDragCancel = { grip.value = null },
    ) { change, _ ->
        val g = grip.value ?: return@detectDragGestures
        // Consuming the change keeps other pointer handlers from acting on the same drag.
        change.consume()
        val mx = fromX(change.position.x)
        val my = fromY(change.position.y).coerceIn(Y_MIN, Y_MAX)
        // The work happens on a copy, so assigning the new list to state replaces the old one
        // instead of mutating it.
        val list = segs.value.toMutableList()
        val s = list[g.index]
        when (g.kind) {
            GripKind.ANCHOR -> {
                val prev = s.p3x
                // The next segment always exists because the last segment's anchor is never
                // picked.
                val next = list[g.index + 1]
                // A 0.02 gap keeps the anchor strictly between its neighbours. For example, with
                // p0x 0.2 and next.p3x 0.5, a drag to 0.6 stops at 0.48.
                val mxC = mx.coerceIn(s.p0x + 0.02, next.p3x - 0.02)
                // Both adjacent handles shift by the anchor's delta so they travel with it.
                val dMx = mxC - prev
                val dMy = my - s.p3y
                list[g.index] = s.copy(
                    p3x = mxC, p3y = my,
                    c2x = (s.c2x + dMx).coerceIn(s.p0x, mxC),
                    c2y = s.c2y + dMy,
                )
                list[g.index + 1] = next.copy(
                    p0x = mxC, p0y = my,
                    c1x = (next.c1x + dMx).coerceIn(mxC, next.p3x),
                    c1y = next.c1y + dMy,
                )
                // Ручки обязаны стоять между ключами по x.
                list[g.index] = list[g.index].copy(c1x = list[g.index].c1x.coerceIn(list[g.index].p0x, list[g.index].p3x))
                // Moving the shared endpoint can leave the far handles outside their new x range,
                // so both are clamped again.
                list[g.index + 1] = list[g.index + 1].copy(c2x = list[g.index + 1].c2x.coerceIn(list[g.index + 1].p0x, list[g.index + 1].p3x))
            }
            // A handle moves freely in y but stays within its own segment's x span.
            GripKind.C1 -> list[g.index] = s.copy(
                c1x = mx.coerceIn(s.p0x, s.p3x), c1y = my,
            )
            GripKind.C2 -> list[g.index] = s.copy(
                c2x = mx.coerceIn(s.p0x, s.p3x), c2y = my,
            )
        }
        // The single assignment publishes all changes of this event at once.
        segs.value = list
    }
}
