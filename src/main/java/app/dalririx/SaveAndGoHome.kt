/*
 * Flushes pending edits and then reloads the project list before leaving the workspace.
 */
package app.dalririx

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import app.dalririx.ui.workspace.WorkspaceViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Flush the editor and return to the project list, refreshing it.
 */
internal suspend fun saveAndGoHome(
    viewModel: WorkspaceViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    repo: ProjectRepository,
    projectsState: MutableState<List<ProjectInfo>>,
    activeState: MutableIntState,
) {
    // Saving comes before the refresh, so the list is reloaded only after the edits are flushed.
    viewModel.saveNow()
    refresh(scope, repo, projectsState)
    // -1 selects no open project
    activeState.intValue = -1
}
