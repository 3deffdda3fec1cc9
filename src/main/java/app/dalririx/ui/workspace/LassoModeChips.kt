/*
 * Two chips switch the lasso between freehand and straight-edged polygon selection, and the
 * highlighted one matches the editor's current lasso mode.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.LassoMode
import app.dalririx.core.i18n.L

@Composable
fun FlowRowScope.LassoModeChips(state: EditorState, vm: WorkspaceViewModel) {
    // Each lambda passes a constant mode, so vm alone is enough as the remember key.
    Chip(L("Freehand", "Свободное"), state.lasso == LassoMode.FREE,
        onClick = remember(vm) { { vm.editor.lassoMode = LassoMode.FREE } })
    Chip(L("Polygon (straight)", "Угловое (прямые)"), state.lasso == LassoMode.POLYGON,
        onClick = remember(vm) { { vm.editor.lassoMode = LassoMode.POLYGON } })
}
