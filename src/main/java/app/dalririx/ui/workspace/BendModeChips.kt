/*
 * One chip per bend mode is highlighted when it matches the selection's bend mode, and taps go
 * through the view model's chooseBendMode rather than the editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.editor.BendMode
import app.dalririx.core.editor.EditorState

@Composable
fun FlowRowScope.BendModeChips(state: EditorState, vm: WorkspaceViewModel) {
    BendMode.entries.forEach { m ->
        Chip(m.title, state.select.bendMode == m,
            onClick = remember(vm, m) { { vm.chooseBendMode(m) } })
    }
}
