/*
 * Two mutually exclusive chips choose whether selection takes items touching the box or only those
 * fully inside it, both driven by the byContact flag.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L

@Composable
fun FlowRowScope.SelectContactChips(state: EditorState, vm: WorkspaceViewModel) {
    // State is a key, so the copy keeps the other current select settings.
    Chip(L("Touching the box", "Касанием рамки"), state.select.byContact,
        onClick = remember(vm, state) { { vm.editor.selectSettings = state.select.copy(byContact = true) } })
    Chip(L("Fully inside", "Только целиком"), !state.select.byContact,
        onClick = remember(vm, state) { { vm.editor.selectSettings = state.select.copy(byContact = false) } })
}
