/*
 * Runs the rename off the main thread, then refreshes the list. A rename that throws skips the
 * refresh, and the open list is never touched here.
 */
package app.dalririx

import app.dalririx.data.ProjectInfo

/** Renames the project on the IO dispatcher, then reloads the project list. */
internal suspend fun renameProject(
    repo: app.dalririx.data.ProjectRepository, p: ProjectInfo, n: String,
    scope: kotlinx.coroutines.CoroutineScope,
    projects: androidx.compose.runtime.MutableState<List<ProjectInfo>>,
) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { repo.rename(p.file, n) }
    refresh(scope, repo, projects)
}
