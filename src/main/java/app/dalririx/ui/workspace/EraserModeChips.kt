/*
 * One chip per eraser mode is shown, with the current mode highlighted, and a tap changes only the
 * mode.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.EraserSettings

@Composable
fun FlowRowScope.EraserModeChips(settings: EraserSettings, vm: WorkspaceViewModel) {
    EraserMode.entries.forEach { m ->
        Chip(m.title, settings.mode == m,
            onClick = remember(vm, settings, m) { { vm.editor.setEraser(settings.copy(mode = m)) } })
    }
}
