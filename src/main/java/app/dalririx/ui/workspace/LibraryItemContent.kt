/*
 * Emits one lazy-list row per library symbol, with an optional folder caption, a type icon, the
 * name, a frame count and three action buttons. Selecting, copying and editing all go through
 * vm.editor. The Sprite button changes nothing in the editor; it only writes the symbol into the
 * shared spriteName state for the caller to act on. LibraryItemContent draws one row of the media
 * list: an image thumbnail or a sound icon, the item's name and a line of details; tapping the row
 * passes the item to the view model, which places the image or adds the sound to the selected
 * keyframe. Thumbnails come from the view model's bitmap map, keyed by item id.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

fun LazyListScope.librarySymbolItems(
    ordered: List<Symbol>,
    vm: WorkspaceViewModel,
    spriteName: MutableState<Symbol?>
) {
    items(ordered) { sym ->
        Column {
            if (sym.folder != null) {
                // Folder header is shown only above the first symbol of that folder
                val first = ordered.indexOfFirst { it.folder == sym.folder }
                if (first == ordered.indexOf(sym)) {
                    Text(
                        sym.folder,
                        Modifier.padding(start = 8.dp, top = 6.dp),
                        color = Ui.muted,
                        fontSize = 11.sp
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { vm.editor.selectSymbol(sym.id) }
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every type other than MOVIECLIP gets the Graphic icon.
                Icon(
                    if (sym.type == SymbolType.MOVIECLIP) AnixIcons.clip else AnixIcons.graphic,
                    null,
                    Modifier.size(18.dp),
                    tint = Ui.select
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) takes up the leftover width, pushing the frame count and buttons to
                // the right edge.
                Text(sym.name, Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
                Explain(L("${sym.length} fr.", "${sym.length} \u043a."))
                TextButton(onClick = { spriteName.value = sym }) { Text(L("Sprite", "Спрайт")) }
                TextButton(onClick = { vm.editor.duplicateSymbol(sym.id) }) { Text(L("Copy", "Копия")) }
                // fit runs after editSymbol, once the editor has switched to this symbol.
                TextButton(onClick = {
                    vm.editor.editSymbol(sym.id)
                    vm.fit()
                }) { Text(L("Edit", "Изменить")) }
            }
        }
    }
}

internal class LibraryItemContent(private val items: List<MediaItem>, private val vm: WorkspaceViewModel) {
    @Composable
    private fun libraryItemContent(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Keyed on the item and the view model, so recomposition reuses the same click lambda
        // until either one changes.
        val onClick: () -> Unit = remember(m, vm) {
            { vm.addLibraryItemToSelectedKeyframe(m) }
        }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) {
            // Only images get a thumbnail slot; every other kind shows the sound icon.
            if (m.kind == MediaKind.IMAGE) {
                val bmp = vm.bitmaps[m.id]
                // When the bitmap is missing from the map, a generic image icon is drawn at a
                // smaller size instead.
                if (bmp != null) Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop
                ) else Icon(AnixIcons.image, null, Modifier.size(20.dp), tint = Ui.text)
            } else Icon(AnixIcons.sound, null, Modifier.width(32.dp).size(20.dp), tint = Ui.classicLine)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // Unnamed items fall back to the file name without its path
                Text(
                    m.name.ifEmpty { m.file.substringAfterLast('/') },
                    color = Ui.text,
                    fontSize = 13.sp,
                    maxLines = 1
                )
                // Images show their pixel size, such as 640×480. Other kinds show their duration
                // with one decimal place, so 2500 ms gives 2.5.
                Explain(
                    if (m.kind == MediaKind.IMAGE) "${m.width}×${m.height}" else
                        String.format(L("%.1f s", "%.1f с"), m.durationMs / 1000.0),
                )
            }
        }
    }

    /**
     * Public entry point for the lazy list; it only delegates to the private composable.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        libraryItemContent(scope, index)
    }
}
