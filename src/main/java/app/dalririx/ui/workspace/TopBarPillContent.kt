/*
 * Renders the controls of the top bar pill as a composable that is called like a function with the
 * row's scope, though the scope is not used. Whether each menu is open is held in caller-owned
 * MutableState flags: a click sets a flag to true, a dismissal sets it to false, and the caller
 * keeps both flags across recompositions. Navigation, workspace customization, switching and
 * closing are handed back to the caller through callbacks. Everything else is read from the view
 * model, the toolbar state and the editor state.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolbarState

/**
 * Contents of the top bar pill: the home button, the tour help button (only when the document has a
 * tour), the toolbar show/hide button, the workspace switcher with its menu, and the project name
 * with the open-projects dropdown.
 */
class TopBarPillContent(
    private val onHome: () -> Unit,
    private val vm: WorkspaceViewModel,
    private val toolbar: ToolbarState,
    private val onWorkspace: () -> Unit,
    private val wsMenu: MutableState<Boolean>,
    private val s: EditorState,
    private val open: List<String>,
    private val projMenu: MutableState<Boolean>,
    private val onSwitch: (Int) -> Unit,
    private val onClose: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(pill: RowScope) {
        IconAction(
            icon = AnixIcons.home, title = L("Main menu", "Главное меню"), onClick = onHome,
        )
        // The help button appears only when the current document has a tour, and it is shown as
        // active while tourStep is zero or greater.
        if (!vm.state.doc.tour.isEmpty()) {
            IconAction(
                icon = AnixIcons.help, title = L("Tips for this example", "Подсказки к примеру"),
                onClick = { vm.toggleTour() }, active = vm.tourStep >= 0,
            )
        }
        // The icon, both titles and the active highlight all come from railVisible, so the button
        // is highlighted while the rail is hidden.
        IconAction(
            icon = if (toolbar.railVisible) AnixIcons.panelLeft else AnixIcons.panelLeftOff,
            title = L(
                if (toolbar.railVisible) "Hide toolbar" else "Show toolbar",
                if (toolbar.railVisible) "Скрыть панель инструментов" else "Показать панель инструментов",
            ),
            onClick = { toolbar.toggleRail() }, active = !toolbar.railVisible,
        )
        // Workspace switcher with its menu.
        Box(contentAlignment = Alignment.TopStart) {
            // A tap only opens the menu by setting wsMenu, while a long press calls onWorkspace
            // directly without opening it.
            IconAction(
                icon = AnixIcons.workspace,
                title = L(
                    "Workspace: tap to switch, long-press to customize"
                    , "Рабочая область: нажатие переключает, долгое нажатие настраивает",
                ),
                onClick = { wsMenu.value = true }, onLongClick = onWorkspace,
            )
            // The Box with TopStart alignment anchors the menu to the icon, and the menu's
            // expanded state comes from wsMenu.
            WorkspaceMenu(
                vm = vm, expanded = wsMenu.value,
                onDismiss = { wsMenu.value = false }, onWorkspace = onWorkspace,
            )
        }
        // Project switcher.
        Box(contentAlignment = Alignment.TopStart) {
            // A name of "Scene" with three open projects and unsaved changes reads "Scene  +2 •".
            // Clipping comes before clickable so the ripple keeps the rounded corners.
            Text(
                text = s.doc.name + (if (open.size > 1) "  +${open.size - 1}" else "") + (if (s.dirty) " •" else ""),
                color = Ui.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 150.dp).clip(RoundedCornerShape(8.dp))
                    .clickable { projMenu.value = true }.padding(horizontal = 10.dp, vertical = 8.dp),
            )
            // The dropdown is anchored to the project Box, and dismissing it clears projMenu.
            DropdownMenu(
                expanded = projMenu.value,
                onDismissRequest = { projMenu.value = false },
            ) {
                // Passes the open list, both callbacks and the projMenu flag to
                // ProjectsDropdownContent.
                ProjectsDropdownContent(this, open, onSwitch, projMenu, onClose)
            }
        }
    }
}
