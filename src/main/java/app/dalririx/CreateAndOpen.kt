/*
 * Runs three steps in a fixed order: it creates the project off the main thread, refreshes the
 * project list, and only then opens the returned file.
 */
package app.dalririx

import app.dalririx.data.ProjectInfo

/** Creates the project on the IO dispatcher, reloads the project list and opens the new file. */
internal suspend fun createAndOpen(
    repo: app.dalririx.data.ProjectRepository, n: String, w: Int, h: Int, fps: Int,
    scope: kotlinx.coroutines.CoroutineScope,
    projects: androidx.compose.runtime.MutableState<List<ProjectInfo>>,
    open: androidx.compose.runtime.snapshots.SnapshotStateList<java.io.File>,
    active: androidx.compose.runtime.MutableIntState,
    busy: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // If repo.create throws, the exception propagates out of withContext and neither refresh nor
    // openProject runs.
    val file = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { repo.create(n, w, h, fps) }
    refresh(scope, repo, projects)
    openProject(open, scope, active, busy, repo, error, file)
}
