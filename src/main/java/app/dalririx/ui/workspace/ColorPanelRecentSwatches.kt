/*
 * Shows one swatch per entry of SavedColors.recent; tapping a swatch sends its color to the view
 * model.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

class ColorPanelRecentSwatches(
    private val currentColor: Int,
    private val vm: WorkspaceViewModel,
) {
    @Composable
    fun FlowRowScope.Content() {
        for (color in SavedColors.recent) {
            // Compares full ARGB, alpha included.
            val match = color == currentColor
            app.dalririx.ui.workspace.SwatchBox(color, match, onClick = { vm.setColor(color) }, onLongPress = null)
        }
    }
}
