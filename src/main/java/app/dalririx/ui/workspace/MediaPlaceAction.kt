/*
 * Wraps a media item as a callback that places images and adds every other kind as a sound.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind

class MediaPlaceAction(private val item: MediaItem, private val vm: WorkspaceViewModel) : () -> Unit {

    override fun invoke() {
        if (item.kind == MediaKind.IMAGE) vm.editor.placeImage(item.id) else vm.editor.addSound(item)
    }
}
