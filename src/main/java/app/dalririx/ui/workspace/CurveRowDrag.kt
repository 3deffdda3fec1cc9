/*
 * Drags one point of a particle curve within a single pointer gesture. On press it grabs the
 * nearest point within grab pixels, or inserts a new point at the touch. It then moves that point
 * until the pointer lifts or leaves the event. Every step re-sorts points by x, sends a new
 * ParticleCurve to onChange and writes the dragged point's index to selected.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import app.dalririx.core.model.ParticleCurve
import app.dalririx.core.model.Vec2

internal suspend fun AwaitPointerEventScope.curveRowDrag(
    onChange: (ParticleCurve) -> Unit,
    cur: State<ParticleCurve>,
    yMax: Double,
    grab: Float,
    selected: MutableState<Int?>,
) {
    awaitFirstDown(requireUnconsumed = false).let { down ->
        down.consume()
        val dw = size.width.toDouble(); val dh = size.height.toDouble()
        // y is flipped so yMax sits at the top pixel row; e.g. yMax=2, height 100, y=0.5 gives
        // 75px.
        fun toOff(vec: Vec2) = Offset((vec.x * dw).toFloat(), ((1 - vec.y / yMax) * dh).toFloat())
        fun toPt(pos: Offset) = Vec2(
            (pos.x / dw).coerceIn(0.0, 1.0),
            ((1 - pos.y / dh) * yMax).coerceIn(0.0, yMax),
        )
        // cur is read only here, so curve changes made elsewhere during the drag are not seen.
        var points = cur.value.points.sortedBy { it.x }
        // nearest point within grab distance, otherwise a new point is inserted at the touch position
        var grabbedIndex: Int? = points.indices.minByOrNull { (toOff(points[it]) - down.position).getDistance() }
            ?.takeIf { (toOff(points[it]) - down.position).getDistance() <= grab }
        if (grabbedIndex == null) {
            val start = toPt(down.position)
            points = (points + start).sortedBy { it.x }
            grabbedIndex = points.indexOf(start)
            onChange(ParticleCurve(points))
        }
        selected.value = grabbedIndex
        while (true) {
            // Ends the drag once the pressed pointer is missing from an event.
            val ev = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!ev.pressed) { ev.consume(); break }
            if (ev.positionChanged()) {
                ev.consume()
                val moved = toPt(ev.position)
                // endpoints sitting at x=0 / x=1 keep their x; other points may move freely in x
                val i = grabbedIndex!!
                // A first or last point keeps its x only when it already sits at 0 or 1.
                val newX = when {
                    i == 0 && points[i].x == 0.0 -> 0.0       // start: lock to x=0
                    i == points.size - 1 -> if (points[i].x == 1.0) 1.0 else moved.x  // end: lock to x=1
                    else -> moved.x                             // interior: free x
                }
                points = points.toMutableList().also { it[i] = Vec2(newX, moved.y) }.sortedBy { it.x }
                // Sorting can reorder points, so the dragged one is found again by its new
                // coordinates, falling back to index 0.
                grabbedIndex = points.indexOfFirst { it.x == newX && it.y == moved.y }.let { g -> if (g < 0) 0 else g }
                selected.value = grabbedIndex
                onChange(ParticleCurve(points))
            }
        }
    }
}
