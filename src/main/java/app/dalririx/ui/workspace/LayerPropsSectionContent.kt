/*
 * Delegates to LayerPropsContent for the current layer with animOnly set and an empty onOpenCurve
 * callback, so opening a curve from here does nothing.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.EditorState

/** Layer properties section of the properties panel. */
@Composable
internal fun ColumnScope.LayerContent(vm: WorkspaceViewModel, state: EditorState) {
    LayerPropsContent(vm, state.layer, onOpenCurve = {}, animOnly = true)
}
