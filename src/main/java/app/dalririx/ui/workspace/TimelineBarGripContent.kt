/*
 * Connects a timeline grip to the row count. Dragging adds fractional rows to liveRows, and
 * release rounds the result and commits it to the view model.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.dalririx.core.model.Layer
import kotlin.math.round

@Composable
internal fun TimelineBarGripContent(
    atTop: Boolean,
    visibleRows: Int,
    rowPx: Float,
    topRows: Int,
    vm: WorkspaceViewModel,
    allLayers: List<Layer>,
    liveRows: MutableState<Float?>,
) {
    TimelineGrip(
        atTop,
        remember(visibleRows, atTop, rowPx, topRows) {
            { d: Float ->
                val dir = if (atTop) 1f else -1f
                // At visibleRows 5 and rowPx 40, a drag of 20 with atTop adds 0.5, giving 5.5.
                liveRows.value = (liveRows.value ?: visibleRows.toFloat()).plus(d * dir / rowPx)
                    .coerceIn(1f, topRows.toFloat())
            }
        },
        remember(topRows, vm, allLayers) {
            {
                val live = liveRows.value
                if (live != null) {
                    // 5.5 rounds to 6.
                    val rows = round(live).toInt().coerceIn(1, topRows)
                    // 0 when the rows would cover every layer.
                    vm.timelineRows = if (rows >= allLayers.size && rows > 1) 0 else rows
                }
                // Cleared even when no drag happened.
                liveRows.value = null
            }
        },
        remember(vm) { { vm.toggleTimelineRows() } },
    )
}
