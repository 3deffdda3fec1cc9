/*
 * Two chips set the view model's timelineRows to 1 for a single row or 0 for all layers, each
 * shown selected when the layout already holds that value.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.i18n.L
import app.dalririx.core.workspace.WorkspaceLayout

@Composable
internal fun RowCountChips(ws: WorkspaceLayout, vm: WorkspaceViewModel) {
    val one = remember(vm) { { vm.timelineRows = 1 } }
    Chip(L("One row", "Одна строка"), ws.timelineRows == 1) { one() }
    val all = remember(vm) { { vm.timelineRows = 0 } }
    Chip(L("All layers", "Все слои"), ws.timelineRows == 0) { all() }
}
