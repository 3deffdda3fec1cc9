/*
 * Lets DepthPanel be called as a section, drawn inside the given ColumnScope with the view model.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.DepthContent(model: WorkspaceViewModel) = DepthPanel(model)
