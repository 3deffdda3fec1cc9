/*
 * Maps a grid index to the key computed for items[i].
 */
package app.dalririx.ui.home

import app.dalririx.data.ProjectInfo

internal class ProjectsKey(private val key: (ProjectInfo) -> Any, private val items: List<ProjectInfo>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
