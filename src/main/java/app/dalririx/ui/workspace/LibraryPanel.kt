/*
 * The Library panel: the document's symbols (without a folder first, then by folder) with their
 * Sprite / Copy / Edit buttons, then its media with an import button. "Sprite" asks for a name and
 * saves the symbol to My sprites.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Symbol
import app.dalririx.ui.theme.Ui

/** The Library panel of the workspace (PanelTab.LIBRARY). */
@Composable
fun LibraryPanel(vm: WorkspaceViewModel) {
    // The library comes from the view model's current state, so the panel recomposes when the
    // document changes.
    val lib = vm.state.doc.library
    // The sorted list is rebuilt only when the symbols list changes. sortedWith is stable, so
    // symbols that the two chained comparators rank equal keep their library order.
    val ordered = remember(lib.symbols) { lib.symbols.sortedWith(SymbolFolderPresenceComparator().then(SymbolFolderComparator())) }
    // Holds the symbol whose "Save as a sprite" dialog is open, and null when no dialog is open.
    // It is handed to librarySymbolItems, and a non-null value shows the dialog at the end of this
    // function.
    val spriteName = remember { mutableStateOf<Symbol?>(null) }
    LazyColumn(Modifier.padding(horizontal = 6.dp)) {
        // ordered holds the same symbols as the library, so this count equals lib.symbols.size.
        item { Label(L("Symbols: ${ordered.size}", "Символы: ${ordered.size}")) }
        // The hint takes the place of the rows only while the library has no symbols.
        if (ordered.isEmpty()) item {
            Explain(L("Select a drawing and tap “To symbol”: it appears here.", "Выделите рисунок и нажмите «В символ»: он появится здесь."))
        }
        // Adds the symbol rows to this lazy list, in the order computed above.
        librarySymbolItems(ordered, vm, spriteName)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Images and sounds: ${lib.media.size}", "Картинки и звуки: ${lib.media.size}"),
                    Modifier.weight(1f), color = Ui.muted, fontSize = 11.sp)
                // Import records the accepted MIME types, any image and any audio, in
                // vm.pickMedia.
                TextButton({ vm.pickMedia = arrayOf("image/*", "audio/*") }) { Text(L("Import…", "Импорт…")) }
            }
        }
        val media = lib.media
        // Media rows are added by index. The content type comes from each item's kind, so the lazy
        // list reuses a row's composition only for rows of the same type.
        items(media.size, contentType = LibraryItemsContentType({ it.kind }, media)) { i -> LibraryItemContent(media, vm).invoke(this, i) }
    }
    spriteName.value?.let { sym ->
        var name by remember(sym.id) { mutableStateOf(sym.name) }
        AlertDialog(
            onDismissRequest = { spriteName.value = null },
            title = { Text(L("Save as a sprite", "Сохранить как спрайт")) },
            text = { OutlinedTextField(name, { name = it }, label = { Text(L("Name", "Имя")) }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // false: the Free limit of sprites is reached, and nothing was saved
                    if (!vm.saveSpriteOfSymbol(sym.id, name))
                        vm.editor.showMessage(L("Free: up to 5 sprites. Delete one or get Pro.", "Бесплатно до 5 спрайтов. Удалите один или возьмите Pro."))
                    // The dialog closes whether the sprite was saved or refused.
                    spriteName.value = null
                }) { Text(L("Save", "Сохранить")) }
            },
            dismissButton = { TextButton({ spriteName.value = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
}
