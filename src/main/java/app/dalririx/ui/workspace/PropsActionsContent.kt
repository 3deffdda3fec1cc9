/*
 * Renders the properties panel's action chips in a flow row and sends each click to the view model
 * or its editor. Recolor and Delete always appear. The layer-move dropdown is composed only when
 * something is selected and at least one eligible target layer exists.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType
import app.dalririx.ui.icons.AnixIcons

/** Action row of the properties panel. A "To another layer" dropdown
 *  moves the selection onto any other unlocked normal, mask or guide layer. */
@Composable
internal fun FlowRowScope.PropsSectionContent(vm: WorkspaceViewModel, state: EditorState) {
    Chip(L("Recolor with current colors", "Перекрасить текущими цветами"), selected = false,
        onClick = { vm.repaintSelection() })
    // With an empty selection the move chip is skipped, leaving only Recolor and Delete.
    if (state.selection.isNotEmpty()) {
        val targets = state.scene.layers.filter {
            it.id != state.layerId && !it.locked &&
            (it.type == LayerType.NORMAL || it.type == LayerType.MASK || it.type == LayerType.GUIDE)
        }
        // If no layer qualifies, the chip is hidden, so the menu never opens empty.
        if (targets.isNotEmpty()) {
            Box {
                // The open flag is remembered inside the Box, so it resets whenever this block
                // leaves composition.
                var moveMenu by remember { mutableStateOf(false) }
                Chip(L("To another layer", "На другой слой"), selected = false, onClick = { moveMenu = true },
                    trailing = AnixIcons.chevronDown)
                DropdownMenu(expanded = moveMenu, onDismissRequest = { moveMenu = false }) {
                    // Items follow scene layer order, and a click closes the menu before the move
                    // runs.
                    targets.forEach { l ->
                        DropdownMenuItem(text = { Text(l.name) }, onClick = {
                            moveMenu = false; vm.editor.moveSelectionToLayer(l.id)
                        })
                    }
                }
            }
        }
    }
    Chip(L("Delete", "Удалить"), selected = false, onClick = { vm.editor.deleteSelection() })
}
