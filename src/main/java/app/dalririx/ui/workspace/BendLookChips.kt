/*
 * One chip per bend look is highlighted when it matches state.select.bendLook, and taps call
 * chooseBendLook on the view model.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.editor.BendLook
import app.dalririx.core.editor.EditorState

@Composable
fun FlowRowScope.BendLookChips(state: EditorState, vm: WorkspaceViewModel) {
    // The keys omit state because the lambda only passes the fixed look.
    BendLook.entries.forEach { look ->
        Chip(look.title, state.select.bendLook == look,
            onClick = remember(vm, look) { { vm.chooseBendLook(look) } })
    }
}
