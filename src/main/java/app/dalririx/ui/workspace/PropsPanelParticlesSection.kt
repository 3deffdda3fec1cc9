/*
 * Places the particles panel for the given view model inside a column and passes false as its
 * flag.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class PropsPanelParticlesSection(
    private val vm: WorkspaceViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        ParticlesPanel(vm, false)
    }
}
