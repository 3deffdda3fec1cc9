/*
 * Shows one swatch per entry of SavedColors.recent; tapping a swatch sends its color to the view
 * model.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.RecentSwatches(currentColor: Int, vm: WorkspaceViewModel) {
    for (color in SavedColors.recent) {
        // Compares full ARGB, alpha included.
        val match = color == currentColor
        SwatchBox(color, match, onClick = { vm.setColor(color) }, onLongClick = null)
    }
}
