/*
 * Shows one swatch per saved color; a tap applies the color through the view model, and a long
 * press hands it to the caller.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ColorPanelSavedSwatches(
    private val currentColor: Int,
    private val vm: WorkspaceViewModel,
    private val removeAsk: MutableState<Int?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        for (color in SavedColors.colors) {
            val match = color == currentColor
            app.dalririx.ui.workspace.SwatchBox(
                color, match, onClick = { vm.setColor(color) },
                onLongPress = { removeAsk.value = color },
            )
        }
    }
}
