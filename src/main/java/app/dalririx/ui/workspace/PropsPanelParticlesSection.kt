/*
 * Places the particles panel for the given view model inside a column and passes false as its
 * flag.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ParticlesContent(vm: WorkspaceViewModel) {
    ParticlesPanel(vm, false)
}
