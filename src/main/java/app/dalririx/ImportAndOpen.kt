/*
 * Imports the project behind a content Uri on the IO dispatcher, refreshes the project list, opens
 * the resulting file in the editor, and shows any import report. Any exception becomes a message
 * in the error state, and the busy state is cleared on every path.
 */
package app.dalririx

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAndOpen(
    repo: ProjectRepository,
    uri: Uri,
    scope: CoroutineScope,
    projectsState: MutableState<List<ProjectInfo>>,
    openFiles: SnapshotStateList<File>,
    activeState: MutableIntState,
    busyState: MutableState<String?>,
    errorState: MutableState<String?>,
    importReportState: MutableState<String?>,
) {
    try {
        val (file, report) = withContext(Dispatchers.IO) { repo.openExternal(uri) }
        refresh(scope, repo, projectsState)
        openProject(openFiles, scope, activeState, busyState, repo, errorState, file)
        if (report != null) importReportState.value = report
    } catch (e: Exception) {
        errorState.value = e.message ?: e.javaClass.simpleName
    } finally {
        // Runs after success or failure, so the busy marker is always cleared, even when opening
        // throws.
        busyState.value = null
    }
}
