/*
 * Renders every saved workspace from AppSettings as a tappable chip, highlighting the one that
 * matches the current layout. Each chip has its own drop-down menu, whose content shares the
 * rename and delete state holders passed in by the caller.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui

/** One chip per saved workspace; a tap applies it, a long press opens the manage menu. */
@Composable
internal fun WorkspaceRow(
    ws: WorkspaceLayout, vm: WorkspaceViewModel,
    renameOf: MutableState<String?>, deleteOf: MutableState<String?>,
) {
    AppSettings.savedWorkspaces.forEach { w ->
        Box {
            val menu = remember { mutableStateOf(false) }
            // A chip counts as active only when the current layout is not a preset, has the same
            // name and sameArrangement reports a match, so a same-named workspace whose panels
            // were moved shows unhighlighted.
            val active = ws.preset == null && ws.name == w.name && ws.sameArrangement(w)
            // Keyed on vm and w, so the click lambda is rebuilt only when the view model or the
            // workspace changes.
            val pick = remember(vm, w) { { applyWorkspace(vm, w) } }
            val openMenu = remember { { menu.value = true } }
            Text(w.name,
                color = if (active) Ui.accent else Ui.text,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(3.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (active) Ui.accentSoft else Ui.panelRaised)
                    .combinedClickableCompat(onClick = pick, onLongClick = openMenu)
                    .padding(horizontal = 10.dp, vertical = 6.dp))
            // Dismissing resets only this chip's flag; the content also gets that flag plus the
            // rename and delete holders shared by every chip.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                WorkspaceDialogMenuContent(w, menu, renameOf, deleteOf)
            }
        }
    }
}
