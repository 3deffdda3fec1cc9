/*
 * The project list and the open tabs of the root screen, as functions over the screen's shared
 * state, so that every callback that reloads the list or opens a project runs the same body:
 * refresh reloads the list off the main thread; openProject adds a project as a tab, or selects
 * its tab when it is already open.
 */
package app.dalririx

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.dalririx.core.i18n.L
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the project list on the IO dispatcher into [projects]. Each call starts its own
 * coroutine and nobody waits for it, so overlapping reloads each assign the list as they finish.
 */
fun refresh(scope: CoroutineScope, repo: ProjectRepository, projects: MutableState<List<ProjectInfo>>): Job =
    scope.launch { projects.value = withContext(Dispatchers.IO) { listProjects(repo) } }

/** The same reload as [refresh]. */
fun refreshProjects(scope: CoroutineScope, repo: ProjectRepository, projects: MutableState<List<ProjectInfo>>): Job =
    refresh(scope, repo, projects)

/**
 * Opens [file] as the last tab of [open] and makes it [active]; a file already open (same path)
 * only gets its tab selected. While the file is read, [busy] holds the progress title; when it
 * cannot be read, no tab is added and [error] says why.
 */
fun openProject(
    open: SnapshotStateList<File>,
    scope: CoroutineScope,
    active: MutableIntState,
    busy: MutableState<String?>,
    repo: ProjectRepository,
    error: MutableState<String?>,
    file: File,
) {
    val existing = open.indexOfFirst { it.path == file.path }
    if (existing >= 0) {
        active.intValue = existing
        return
    }
    busy.value = L("Reading the file\u2026", "\u0427\u0438\u0442\u0430\u044e \u0444\u0430\u0439\u043b\u2026")
    scope.launch {
        try {
            // The value returned by open is not used here (the workspace takes it from the
            // repository); the call decides whether the tab is added.
            withContext(Dispatchers.IO) { openProjectFile(repo, file) }
            open.add(file)
            active.intValue = open.size - 1
        } catch (e: Exception) {
            error.value = L(
                "Couldn't open \u201c${file.nameWithoutExtension}\u201d: the file is damaged and there is no backup.\n(${e.message ?: e.javaClass.simpleName})",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u00ab${file.nameWithoutExtension}\u00bb: \u0444\u0430\u0439\u043b \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d, \u0440\u0435\u0437\u0435\u0440\u0432\u043d\u043e\u0439 \u043a\u043e\u043f\u0438\u0438 \u043d\u0435\u0442.\n(${e.message ?: e.javaClass.simpleName})"
            )
        } finally {
            busy.value = null
        }
    }
}
