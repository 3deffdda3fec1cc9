/*
 * Duplicates one project's file off the main thread, then hands the repository and shared projects
 * state to refreshProjects.
 */
package app.dalririx

import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DuplicateProjectAndRefresh(
    private val repo: ProjectRepository,
    private val p: ProjectInfo,
    private val scope: CoroutineScope,
    private val projects: MutableState<List<ProjectInfo>>,
) {
    suspend fun run() {
        // withContext suspends until the copy returns, so the refresh never runs before the
        // duplicate exists.
        withContext(Dispatchers.IO) { repo.duplicate(p.file) }
        refreshProjects(scope, repo, projects)
    }
}
