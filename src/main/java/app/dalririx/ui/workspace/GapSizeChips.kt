/*
 * One chip per GapSize entry is highlighted when it equals the editor's fill gap, and tapping it
 * sets that gap.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.draw.GapSize
import app.dalririx.core.editor.EditorState

@Composable
fun FlowRowScope.GapSizeChips(state: EditorState, vm: WorkspaceViewModel) {
    // Entries keep declaration order, which fixes the chip order.
    GapSize.entries.forEach { g ->
        Chip(g.title, state.fillGap == g,
            onClick = remember(vm, g) { { vm.editor.setFillGap(g) } })
    }
}
