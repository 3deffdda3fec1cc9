/*
 * Shows the fixed preset swatches; tapping one replaces only the RGB of the current color, so
 * presets never change opacity.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
fun FlowRowScope.PresetSwatches(currentColor: Int, vm: WorkspaceViewModel) {
    for (color in PRESET_SWATCHES) {
        // Alpha is masked off on both sides, so preset 0xFF336699 matches current 0x80336699.
        val match = (color and 0xFFFFFF) == (currentColor and 0xFFFFFF)
        // Tapping 0xFFFF0000 while the current color is 0x80336699 sets 0x80FF0000.
        SwatchBox(
            color, match,
            onClick = {
                // Keep the current alpha, take RGB from the preset
                vm.setColor((currentColor and 0xFF000000.toInt()) or (color and 0xFFFFFF))
            },
            onLongClick = null,
        )
    }
}
