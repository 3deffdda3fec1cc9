/*
 * Handles one pointer gesture on the selected frame-range bar in the timeline. It works out the
 * bar's pixel rectangle from the range and the rows of the selected layers, then picks the mode
 * from where the press landed: left edge, right edge, or body. An edge drag updates the range in
 * the editor on every event. A body drag only publishes an offset until release, and then commits
 * it through moveFrames.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * A frame-range bar gesture. Move the whole bar (drag the body) — only when it
 * starts on one of the bar's rows — or resize by an edge. A body drag publishes
 * a live (frames, rows) shift into `blockShift` and commits it on release.
 * Holding past `longPress` before moving gives the gesture up.
 */
internal suspend fun AwaitPointerEventScope.timelineBarDrag(
    vm: WorkspaceViewModel, layers: List<Layer>, cellPx: Float, rowPx: Float,
    edge: Float, longPress: Long, slop: Float,
    blockShift: MutableState<Pair<Int, Int>?>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // With no range there is no bar, so the gesture is left alone.
    val range = vm.state.range ?: return
    val selRows = layers.indices.filter { layers[it].id in range.layerIds }
    if (selRows.isEmpty()) return
    // For example, from=2, toInclusive=4 and cellPx=10 give L=20 and R=50.
    val L = range.from * cellPx
    val R = (range.toInclusive + 1) * cellPx
    val top = selRows.min() * rowPx
    val bot = (selRows.max() + 1) * rowPx
    val p0 = down.position
    // Presses outside the bar, which is widened by edge on each side, return without consuming, so
    // other handlers can take them.
    if (p0.y !in top..bot || p0.x !in (L - edge)..(R + edge)) return
    val resize = when {
        // On a bar narrower than two edge widths, the left edge wins.
        abs(p0.x - L) < edge -> 1
        abs(p0.x - R) < edge -> 2
        else -> 0   // body → move
    }
    var moved = false
    while (true) {
        val ev = awaitPointerEvent()
        val ch = ev.changes.firstOrNull { it.id == down.id }
        // Lifting the finger or losing the pointer ends the loop and moves on to the commit.
        if (ch == null || !ch.pressed) break
        val delta = ch.position - p0
        if (!moved) {
            // Held too long without moving: give up.
            if (ch.uptimeMillis - down.uptimeMillis > longPress) return
            if (delta.getDistance() < slop) continue
            moved = true
        }
        ch.consume()
        // Each step works from the total offset since the press, not from the last event: 26px at
        // cellPx 10 rounds to 3 frames.
        val dF = round(delta.x / cellPx).toInt()
        when (resize) {
            // The start is kept between 0 and toInclusive, so it can never pass the end.
            1 -> vm.editor.setRange(range.copy(from = min(range.toInclusive, max(0, range.from + dF))))
            2 -> vm.editor.setRange(range.copy(toInclusive = max(range.from, range.toInclusive + dF)))
            else -> blockShift.value = dF to round(delta.y / rowPx).toInt()   // live move
        }
    }
    val shift = blockShift.value
    blockShift.value = null    // release the live offset either way
    if (moved && resize == 0 && shift != null && (shift.first != 0 || shift.second != 0)) {
        // The row shift is counted among non-folder layers.
        val movable = layers.filter { it.type != LayerType.FOLDER }
        val fromId = layers.getOrNull(selRows.min())?.id
        // Example: layers [Folder, A, B] with the selection starting at A and a shift of 1 row
        // gives target B. Among the non-folder layers A is 0 and B is 1, so rowsDelta is 1. A
        // folder target is not found, so rowsDelta is 0.
        val toId = layers.getOrNull((selRows.min() + shift.second).coerceIn(0, layers.size - 1))?.id
        val fromIdx = movable.indexOfFirst { it.id == fromId }
        val toIdx = movable.indexOfFirst { it.id == toId }
        val rowsDelta = if (fromIdx >= 0 && toIdx >= 0) toIdx - fromIdx else 0
        vm.editor.moveFrames(shift.first, rowsDelta)   // commit the live shift
    }
}
