/*
 * Adapts a per-project content-type function into one taking a list index.
 */
package app.dalririx.ui.home

import app.dalririx.data.ProjectInfo

internal class ProjectsContentType(private val contentType: (Any?) -> Any, private val items: List<ProjectInfo>) : (Int) -> Any {
    override fun invoke(i: Int): Any = contentType(items[i])
}
