/*
 * Renders the open-projects dropdown body into a caller-supplied column scope, wiring each row's
 * click and close icon to index-based callbacks and a shared menu-visibility flag.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

/**
 * Content of the top bar's open-projects dropdown: a caption followed by one
 * item per open project. Selecting an item closes the menu and switches to
 * that project; the trailing icon closes the project.
 */
object ProjectsDropdownContent {
    /**
     * Uses with(dropdownMenu) so the caption and rows are emitted into the menu's own column; an
     * empty open list yields only the caption.
     */
    @Composable
    operator fun invoke(
        dropdownMenu: ColumnScope,
        open: List<String>,
        onSwitch: (Int) -> Unit,
        projMenu: MutableState<Boolean>,
        onClose: (Int) -> Unit,
    ) = with(dropdownMenu) {
            Text(
                L(
                "Open projects",
                "Открытые проекты",
            ),
                color = Ui.muted, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // Callbacks receive the row's position in open, not its name, so duplicate names still
            // map to distinct indexes.
            open.forEachIndexed { i, p ->
                DropdownMenuItem(
                    text = { ProjectItemText(p) },
                    onClick = remember(onSwitch, i) {
                        {
                            // Clearing the shared flag hides the menu before the switch callback
                            // runs.
                            projMenu.value = false
                            onSwitch(i)
                        }
                    },
                    trailingIcon = { CloseProjectIcon(onClose, i, projMenu) },
                )
            }
        }
}
