/*
 * Builds the four dropdown entries for one project; each one first sets menu to false, and only
 * rename is handled here rather than passed to a callback.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.data.ProjectInfo

/** The actions menu items for one [project]: open / rename / duplicate / delete. */
@Composable
internal fun ColumnScope.ProjectMenuItems(
    project: ProjectInfo,
    onOpen: (ProjectInfo) -> Unit,
    onDuplicate: (ProjectInfo) -> Unit,
    onDelete: (ProjectInfo) -> Unit,
    menu: MutableState<Boolean>,
    rename: MutableState<Boolean>,
) {
    DropdownMenuItem({ Text(t(Strings.home_open)) }, { menu.value = false; onOpen(project) })
    // Rename has no callback and only sets the shared rename flag, so whatever reads that state
    // must show the rename step.
    DropdownMenuItem({ Text(t(Strings.menu_rename)) }, { menu.value = false; rename.value = true })
    DropdownMenuItem({ Text(t(Strings.menu_duplicate)) }, { menu.value = false; onDuplicate(project) })
    DropdownMenuItem({ Text(t(Strings.menu_delete)) }, { menu.value = false; onDelete(project) })
}
