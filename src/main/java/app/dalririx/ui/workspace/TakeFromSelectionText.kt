/*
 * Shows the take-from-selection label, in the accent colour when the view model's selection is
 * non-empty and dimmed otherwise.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

@Composable
internal fun RowScope.TakeFromSelectionText(vm: WorkspaceViewModel) {
    Text(
        L("Take from selection", "Взять из выделения"),
        color = if (!vm.state.selection.isEmpty()) Ui.accent else Ui.dim,
    )
}
