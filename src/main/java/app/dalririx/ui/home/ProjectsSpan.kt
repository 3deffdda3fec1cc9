/*
 * Turns a per-project span function into an index-based one, passing the grid span scope and
 * items[i]; each requested index must lie within items.
 */
package app.dalririx.ui.home

import app.dalririx.data.ProjectInfo

private class ProjectsSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<ProjectInfo>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
