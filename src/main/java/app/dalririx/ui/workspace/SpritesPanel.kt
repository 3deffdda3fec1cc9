/*
 * The Sprites panel: My sprites (newest first or by name; a tap places one as layers, a long press
 * opens its menu: as a symbol, share, rename, delete) and My packs (share, add the pack's sprites,
 * delete), with "New pack" gathering chosen sprites into a pack.
 */
package app.dalririx.ui.workspace

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.data.MyPacks
import app.dalririx.data.MySprites
import app.dalririx.format.MySpritesStore
import app.dalririx.ui.theme.Ui

/** The Sprites panel of the workspace (PanelTab.SPRITES). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SpritesPanel(vm: WorkspaceViewModel) {
    val ctx = LocalContext.current
    // Initialises both stores once, when the panel first enters composition; the remembered true
    // only holds the call.
    remember { MySprites.init(ctx); MyPacks.init(ctx); true }
    var view by remember { mutableStateOf(SpriteView.ALL) }
    var sort by remember { mutableStateOf(SpriteSort.NEWEST) }
    var renaming by remember { mutableStateOf<MySpritesStore.Entry?>(null) }
    var packing by remember { mutableStateOf(false) }
    // Recomputed when the store's version or the sort changes. By name ignores case; Newest orders
    // by file modification time, latest first.
    val sprites = remember(MySprites.version, sort) {
        MySprites.list().let { l -> if (sort == SpriteSort.NAME) l.sortedBy { it.name.lowercase() } else l.sortedByDescending { it.file.lastModified() } }
    }
    Column(Modifier.padding(horizontal = 6.dp)) {
        FlowRow {
            Chip(L("My sprites", "Мои спрайты"), view == SpriteView.ALL, onClick = { view = SpriteView.ALL })
            Chip(L("My packs", "Мои паки"), view == SpriteView.PACKS, onClick = { view = SpriteView.PACKS })
        }
        if (view == SpriteView.ALL) {
            FlowRow {
                Chip(L("Newest", "Новые"), sort == SpriteSort.NEWEST, onClick = { sort = SpriteSort.NEWEST })
                Chip(L("By name", "По имени"), sort == SpriteSort.NAME, onClick = { sort = SpriteSort.NAME })
                // "New pack" is disabled while there are no sprites.
                Chip(L("New pack…", "Новый пак…"), false, enabled = sprites.isNotEmpty(), onClick = { packing = true })
            }
            // The hint shows only when the list is empty.
            if (sprites.isEmpty()) Explain(L("Select a folder or layers, open “Other layers” and tap “Create a sprite”.",
                "Выделите папку или слои, откройте «Другие слои» и нажмите «Создать спрайт»."))
            // Rows are keyed by sprite id. A row's rename request stores that entry in renaming,
            // which opens the dialog below.
            LazyColumn { items(sprites, key = { it.id }) { e -> SpriteRow(vm, e) { renaming = e } } }
        } else {
            // Re-read whenever the packs store's version changes.
            val packs = remember(MyPacks.version) { MyPacks.list() }
            if (packs.isEmpty()) Explain(L("Packs gather sprites, effects and lights into one file to share.",
                "Паки собирают спрайты, эффекты и свет в один файл, чтобы делиться."))
            LazyColumn {
                items(packs, key = { it.id }) { p ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(p.name, Modifier.weight(1f), color = Ui.text, fontSize = 13.sp, maxLines = 1)
                        // packToSprites returns the text that is shown as a message.
                        TextButton({ vm.editor.showMessage(vm.packToSprites(p)) }) { Text(L("To sprites", "В спрайты")) }
                        TextButton({ vm.sharePack(ctx, p) }) { Text(L("Share", "Отправить")) }
                        TextButton({ MyPacks.delete(p.id) }) { Text(L("Delete", "Удалить")) }
                    }
                }
            }
        }
    }
    renaming?.let { e ->
        var name by remember(e.id) { mutableStateOf(e.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(L("Rename", "Переименовать")) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = { TextButton({ if (name.isNotBlank()) MySprites.rename(e.id, name.trim()); renaming = null }) { Text("OK") } },
            dismissButton = { TextButton({ renaming = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
    // The dialog lists sprites in the panel's current sort order.
    if (packing) NewPackDialog(vm, sprites) { packing = false }
}

/** One of My sprites: icon and name; a tap places it as layers, a long press opens its menu. */
@Composable
private fun SpriteRow(vm: WorkspaceViewModel, e: MySpritesStore.Entry, onRename: () -> Unit) {
    val ctx = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    // Decoded once per id and icon bytes. It is null when there are no bytes or they fail to
    // decode, and a blank 36 dp box then keeps the names aligned.
    val icon = remember(e.id, e.icon) { e.icon?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    Box {
        // A tap places the sprite as layers; a long press opens the menu below.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).combinedClickableCompat(onClick = { vm.placeSprite(e) }, onLongClick = { menu = true })
            .padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) Image(icon, null, Modifier.size(36.dp).clip(RoundedCornerShape(4.dp))) else Box(Modifier.size(36.dp))
            Text(e.name, Modifier.weight(1f).padding(start = 8.dp), color = Ui.text, fontSize = 13.sp, maxLines = 1)
        }
        DropdownMenu(menu, { menu = false }) {
            // Each item closes the menu before it acts.
            DropdownMenuItem({ Text(L("Place as a symbol", "Поставить символом")) }, { menu = false; vm.placeSprite(e, asSymbol = true) })
            DropdownMenuItem({ Text(L("Share", "Отправить")) }, { menu = false; vm.shareSprite(ctx, e) })
            DropdownMenuItem({ Text(L("Rename", "Переименовать")) }, { menu = false; onRename() })
            DropdownMenuItem({ Text(L("Delete", "Удалить")) }, { menu = false; MySprites.delete(e.id) })
        }
    }
}

/** Chooses sprites and a name, and keeps the pack in My packs (a Pro feature). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewPackDialog(vm: WorkspaceViewModel, sprites: List<MySpritesStore.Entry>, onClose: () -> Unit) {
    // The ids of the sprites ticked for the pack.
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    var name by remember { mutableStateOf("") }
    var author by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L("New pack", "Новый пак")) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text(L("Name", "Имя")) }, singleLine = true)
                OutlinedTextField(author, { author = it }, label = { Text(L("Author", "Автор")) }, singleLine = true)
                FlowRow(Modifier.padding(top = 6.dp)) {
                    // Tapping a chip adds or removes that sprite's id.
                    sprites.forEach { e -> Chip(e.name, e.id in chosen, onClick = { chosen = if (e.id in chosen) chosen - e.id else chosen + e.id }) }
                }
            }
        },
        confirmButton = {
            TextButton({
                // When ProLimits refuses, nothing is created and the dialog stays open.
                if (ProLimits.allow(ProFeature.MY_PACKS)) {
                    // Passes the chosen ids, two empty lists, the trimmed name (or "Pack" when
                    // empty), the trimmed author and an empty string.
                    vm.createPack(chosen.toList(), emptyList(), emptyList(), name.trim().ifEmpty { L("Pack", "Пак") }, author.trim(), "")
                    onClose()
                }
            }, enabled = chosen.isNotEmpty()) { Text(L("Create", "Создать")) }
        },
        dismissButton = { TextButton(onClose) { Text(L("Cancel", "Отмена")) } },
    )
}
