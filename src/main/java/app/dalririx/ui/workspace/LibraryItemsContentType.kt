/*
 * Turns a per-item content-type function into one keyed by list index by looking up each item.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.MediaItem

internal class LibraryItemsContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(this.items[index])
}
