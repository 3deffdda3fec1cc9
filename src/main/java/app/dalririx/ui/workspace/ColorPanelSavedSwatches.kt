/*
 * Shows one swatch per saved color; a tap applies the color through the view model, and a long
 * press hands it to the caller.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun FlowRowScope.SavedSwatches(currentColor: Int, vm: WorkspaceViewModel, removeAsk: MutableState<Int?>) {
    for (color in SavedColors.colors) {
        val match = color == currentColor
        SwatchBox(
            color, match, onClick = { vm.setColor(color) },
            onLongClick = { removeAsk.value = color },
        )
    }
}
