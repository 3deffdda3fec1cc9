/*
 * Wraps the workspace view model's immediate save as a suspendable action.
 */
package app.dalririx

import app.dalririx.ui.workspace.WorkspaceViewModel

class SaveWorkspaceAction(private val vm: WorkspaceViewModel) {
    suspend fun run() { vm.saveNow() }
}
