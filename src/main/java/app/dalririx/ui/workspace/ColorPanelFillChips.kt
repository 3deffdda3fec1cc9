/*
 * Renders chips into a flow row that switch the view model between fill and line editing and
 * toggle the eyedropper.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import app.dalririx.core.i18n.L
import app.dalririx.ui.icons.AnixIcons

@Composable
fun FlowRowScope.TargetButtons(vm: WorkspaceViewModel) {
    Chip(L("Fill", "Заливка"), vm.fillTarget, onClick = { vm.fillTarget = true })
    // Both chips read one flag, so exactly one of Fill and Line shows as selected.
    Chip(L("Line", "Линия"), !vm.fillTarget, onClick = { vm.fillTarget = false })
    Chip(
        L("Eyedropper", "Пипетка"),
        vm.eyedropper,
        icon = AnixIcons.eyedropper,
        onClick = { vm.toggleEyedropper() },
    )
}
