/*
 * Handles double taps in the curve editor. A tap within hit of an interior anchor merges the two
 * segments around it into one. Otherwise, a tap close enough to the curve splits the segment under
 * the tap at its x. Splitting stops once the list holds eight segments.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import app.dalririx.core.eval.Easing

import kotlin.math.abs

/** Двойной тап на якорь — убрать; двойной тап у кривой — вставить новый узел. */
internal suspend fun PointerInputScope.editCurvePoints(segs: MutableState<List<Easing.Seg>>) {
    val pad = 18.dp.toPx()
    val hit = 24.dp.toPx()

    // Значение кривой (y от -0.35 до 1.35) <-> пиксели внутри отступов.
    fun toX(v: Double): Float = (pad + v * (size.width - 2 * pad)).toFloat()
    fun toY(v: Double): Float = (pad + (Y_MAX - v) / (Y_MAX - Y_MIN) * (size.height - 2 * pad)).toFloat()
    fun fromX(px: Float): Double = ((px - pad) / (size.width - 2 * pad)).toDouble()

    detectTapGestures(onDoubleTap = { offset ->
        val anchors = segs.value.dropLast(1)
        val near = anchors.indexOfFirst { s ->
            Offset(toX(s.p3x), toY(s.p3y)).minus(offset).getDistance() < hit
        }
        if (near >= 0) {
            // The merged segment keeps the first segment's start and c1 and the second segment's
            // c2 and end, so the anchor between them disappears.
            val merged = Easing.Seg(
                segs.value[near].p0x, segs.value[near].p0y,
                segs.value[near].c1x, segs.value[near].c1y,
                segs.value[near + 1].c2x, segs.value[near + 1].c2y,
                segs.value[near + 1].p3x, segs.value[near + 1].p3y,
            )
            // The two segments at near and near + 1 are replaced by the single merged one.
            segs.value = segs.value.take(near) + merged + segs.value.drop(near + 2)
        } else {
            // Мимо якорей — вставляем ключ туда, куда тронули, если это рядом с кривой.
            val mx = fromX(offset.x).coerceIn(0.02, 0.98)
            // The flattened curve is evaluated at the tap's x and converted to pixels, which gives
            // the curve's screen y there.
            val yAt = toY(Easing.custom(Easing.flatten(segs.value), mx))
            // The tolerance is 1.5 times hit, which is 36dp, measured only vertically.
            val farFromCurve = abs(yAt - offset.y) > hit * 1.5f
            if (!farFromCurve && segs.value.size < 8) {
                // The first segment whose end reaches mx contains the tap.
                val i = segs.value.indexOfFirst { mx <= it.p3x }.coerceAtLeast(0)
                segs.value = segs.value.take(i) + split(segs.value[i], mx) + segs.value.drop(i + 1)
            }
        }
    })
}
