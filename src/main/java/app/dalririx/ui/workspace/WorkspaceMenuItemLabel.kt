/*
 * Draws a workspace's name as a menu-item label, with colour and weight both following the single
 * active flag computed by the caller.
 */
package app.dalririx.ui.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.ui.theme.Ui

/** Workspace name in the menu, accented and semi-bold when it is the current one. */
@Composable
internal fun MenuItemLabel(w: WorkspaceLayout, active: Boolean) {
    Text(w.name, color = if (active) Ui.accent else Ui.text,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
}
