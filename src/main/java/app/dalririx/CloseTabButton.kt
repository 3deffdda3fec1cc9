/*
 * Renders the confirm button that closes one open tab. A click dismisses the pending close prompt,
 * then a coroutine saves the workspace if that tab is active, drops the file's write cache,
 * removes it from the open list, repoints the active index and refreshes projects. Because open
 * and active are shared state, the new index is computed only after removal.
 */
package app.dalririx

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.dalririx.core.i18n.L
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import app.dalririx.ui.workspace.WorkspaceViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CloseTabButton(
    private val scope: CoroutineScope,
    private val index: Int,
    private val repo: ProjectRepository,
    private val tabs: TabStores,
    private val closeAsk: MutableState<Int?>,
    private val open: SnapshotStateList<File>,
    private val active: MutableIntState,
    private val activeVm: MutableState<WorkspaceViewModel?>,
    private val projects: MutableState<List<ProjectInfo>>,
) {
    @Composable
    fun Content() {
        TextButton(onClick = {
            closeAsk.value = null
            scope.launch {
                val wasActive = index == active.intValue
                // The save is awaited before the tab is removed; closing a tab other than the
                // active one makes no save call.
                if (wasActive) activeVm.value?.saveNow()
                // Remember the file that was active, so focus follows IT
                // rather than its positional index after removal.
                val activeFile = open.getOrNull(active.intValue)
                val closing = open.getOrNull(index)
                // Drops the repository's write cache for this file before it leaves the open list,
                // and clears its model, so that reopening reads the file again.
                closing?.let { repo.forgetWriteCache(it); tabs.close(it.path) }
                open.removeAt(index)
                // Example: with open = [a, b, c] and active = 2, closing index 0 leaves [b, c],
                // and the else branch finds c at 1. Closing index 2 instead gives coerceAtMost(1)
                // = 1.
                active.intValue = when {
                    open.isEmpty() -> -1
                    // Closed the current tab -- prefer the one now at this
                    // position, else the last.
                    index ==
                        active.intValue ->
                        index.coerceAtMost(open.size - 1)
                    // A different tab closed -- keep focus on the SAME file
                    // wherever it now sits.
                    else -> open.indexOf(activeFile)
                }
                // Runs last, once open and active agree again.
                refreshProjects(scope, repo, projects)
            }
        }) { Text(L("Close", "Закрыть")) }
    }
}
