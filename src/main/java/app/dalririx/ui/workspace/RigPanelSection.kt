/*
 * Lets RigPanel be called as a section, drawn inside the given ColumnScope with the view model.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class RigPanelSection(private val model: WorkspaceViewModel) {
    @Composable operator fun invoke(scope: ColumnScope) = with(scope) { RigPanel(model) }
}
