/*
 * Holds the project list and card callbacks so a grid cell composes by index: invoke takes
 * items[i] and renders ProjectCard, passing every card the same callbacks and preview loader.
 */
package app.dalririx.ui.home

import app.dalririx.data.ProjectInfo

internal class ProjectsItem(
    private val items: List<ProjectInfo>,
    private val onOpen: (ProjectInfo) -> Unit, private val onRename: (ProjectInfo, String) -> Unit,
    private val onDuplicate: (ProjectInfo) -> Unit, private val onDelete: (ProjectInfo) -> Unit,
    private val loadPreview: (java.io.File) -> ByteArray?,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, i: Int) =
        ProjectCard(items[i], onOpen, onRename, onDuplicate, onDelete, loadPreview)
}
