/*
 * The floating top bar over the stage: the pill (home, tour, toolbar, workspace, project name)
 * followed by play/pause, onion skin (a tap switches it, a long press opens its settings), the
 * snapping switch, the camera view switch when the scene has a camera, undo, redo and export.
 * Also the pieces of its menus: the workspace menu, the project rows' title and close icon, and
 * applyWorkspace.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolbarState

@Composable
fun TopBar(
    vm: WorkspaceViewModel, toolbar: ToolbarState, openProjects: List<String>, onHome: () -> Unit,
    onSwitchProject: (Int) -> Unit, onExport: () -> Unit, modifier: Modifier,
    onCloseProject: (Int) -> Unit, onWorkspace: () -> Unit,
) {
    val wsMenu = remember { mutableStateOf(false) }
    val projMenu = remember { mutableStateOf(false) }
    var onionDialog by remember { mutableStateOf(false) }
    val onion = LocalOnion.current
    val s = vm.state
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier.clip(shape).background(Ui.panel.copy(alpha = 0.94f)).border(1.dp, Ui.line, shape)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TopBarPillContent(onHome, vm, toolbar, onWorkspace, wsMenu, s, openProjects, projMenu, onSwitchProject, onCloseProject)(this)
        Sep()
        IconAction(
            icon = if (s.playing) AnixIcons.pause else AnixIcons.play,
            title = if (s.playing) L("Pause", "Пауза") else L("Play", "Воспроизвести"),
            onClick = { vm.togglePlay() }, active = s.playing,
        )
        IconAction(
            icon = AnixIcons.onion, title = L("Onion skin (long-press: settings)", "Луковая кожа (долгое нажатие: настройки)"),
            onClick = { onion.value = !onion.value }, active = onion.value, onLongClick = { onionDialog = true },
        )
        IconAction(icon = AnixIcons.snap, title = L("Snapping", "Привязка"), onClick = { vm.toggleSnap() }, active = AppSettings.snap)
        // The camera view switch shows while the scene has a camera, or while the view is on.
        if (vm.cameraView || s.scene.layers.any { it.type == LayerType.CAMERA }) {
            IconAction(
                icon = AnixIcons.cameraTool, title = L("View through the camera", "Вид через камеру"),
                onClick = { vm.cameraView = !vm.cameraView }, active = vm.cameraView,
            )
        }
        IconAction(icon = AnixIcons.undo, title = L("Undo", "Отменить"), onClick = { vm.editor.undo() }, enabled = s.canUndo)
        IconAction(icon = AnixIcons.redo, title = L("Redo", "Повторить"), onClick = { vm.editor.redo() }, enabled = s.canRedo)
        IconAction(icon = AnixIcons.export, title = L("Export", "Экспорт"), onClick = onExport)
    }
    if (onionDialog) OnionDialog(vm) { onionDialog = false }
}

/** The workspace switcher's menu: the standard and the saved layouts, then "Customize…". */
@Composable
fun WorkspaceMenu(vm: WorkspaceViewModel, expanded: Boolean, onDismiss: () -> Unit, onWorkspace: () -> Unit) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        val ws = AppSettings.workspace
        (listOf(WorkspaceLayout.STANDARD) + AppSettings.savedWorkspaces).forEach { w ->
            val active = if (w.preset != null) ws.preset == w.preset else ws.preset == null && ws.name == w.name
            DropdownMenuItem(
                leadingIcon = { MenuItemCheck(active) },
                text = { MenuItemLabel(w, active) },
                onClick = { onDismiss(); applyWorkspace(vm, w) },
            )
        }
        DropdownMenuItem(
            leadingIcon = { Icon(AnixIcons.settings, null, Modifier.size(18.dp), tint = Ui.muted) },
            text = { Text(L("Customize…", "Настроить…")) },
            onClick = { onDismiss(); onWorkspace() },
        )
    }
}

/** Makes [w] the workspace layout and opens its panels. */
fun applyWorkspace(vm: WorkspaceViewModel, w: WorkspaceLayout) {
    AppSettings.useWorkspace(w)
    vm.applyLayoutOpen(AppSettings.workspace)
}

/** An open project's title in the projects menu. */
@Composable
fun ProjectItemText(p: String) {
    Text(p, color = Ui.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 220.dp))
}

/** The × of a projects-menu row: closes the menu and asks to close tab [i]. */
@Composable
fun CloseProjectIcon(onClose: (Int) -> Unit, i: Int, projMenu: MutableState<Boolean>) {
    IconButton(onClick = { projMenu.value = false; onClose(i) }) {
        Icon(AnixIcons.close, L("Close project", "Закрыть проект"), Modifier.size(16.dp), tint = Ui.muted)
    }
}
