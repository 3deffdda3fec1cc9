/*
 * Three never-highlighted chips send reset, pin removal or apply for the given warp target to the
 * editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.dalririx.core.i18n.L

@Composable
fun FlowRowScope.WarpChips(vm: WorkspaceViewModel, target: String) {
    // Keying on target keeps taps from reaching a previous target.
    Chip(L("Reset", "Сбросить"), false, onClick = remember(vm, target) { { vm.editor.resetWarp(target) } })
    Chip(L("Remove pins", "Убрать булавки"), false,
        onClick = remember(vm, target) { { vm.editor.removeWarp(target) } })
    Chip(L("Apply", "Применить"), false, onClick = remember(vm, target) { { vm.editor.applyWarp(target) } })
}
