/*
 * Emits one lazy-list row per library symbol, with an optional folder caption, a type icon, the
 * name, a frame count and three action buttons. Selecting, copying and editing all go through
 * vm.editor. The Sprite button changes nothing in the editor; it only writes the symbol into the
 * shared spriteName state for the caller to act on.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

fun LazyListScope.librarySymbolItems(
    ordered: List<Symbol>,
    vm: WorkspaceViewModel,
    spriteName: MutableState<Symbol>
) {
    items(ordered) { sym ->
        Column {
            if (sym.folder != null) {
                // Folder header is shown only above the first symbol of that folder
                val first = ordered.indexOfFirst { it.folder == sym.folder }
                if (first == ordered.indexOf(sym)) {
                    Text(
                        sym.folder!!,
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
                    if (sym.type == SymbolType.MOVIECLIP) AnixIcons.Clip else AnixIcons.Graphic,
                    null,
                    Modifier.size(18.dp),
                    tint = Ui.select
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) takes up the leftover width, pushing the frame count and buttons to
                // the right edge.
                Text(sym.name, Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
                Explain(L("${sym.length} fr.", "${sym.length} \u043a."))
                TextButton(onClick = { spriteName.value = sym }) { Text("Sprite") }
                TextButton(onClick = { vm.editor.duplicateSymbol(sym.id) }) { Text("Copy") }
                // fit runs after editSymbol, once the editor has switched to this symbol.
                TextButton(onClick = {
                    vm.editor.editSymbol(sym.id)
                    vm.fit()
                }) { Text("Edit") }
            }
        }
    }
}
