/*
 * The preview of an opened pack: its cover, name, author, licence and description, and its items
 * (sprites, effects, lights) with their icons, then "Save file" and "Add to mine".
 */
package app.dalririx.ui.workspace

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.format.PackFormat
import app.dalririx.ui.theme.Ui

/**
 * Decodes any image BitmapFactory can read. Null bytes, or data it cannot decode, give null, and
 * the caller then draws no picture.
 */
private fun png(bytes: ByteArray?): ImageBitmap? = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }

/** Shows [pack]; [onSave] keeps the pack file, [onAdd] adds its items to My sprites, particles and lights. */
@Composable
fun PackPreviewDialog(pack: PackFormat.Pack, onDismiss: () -> Unit, onSave: () -> Unit, onAdd: () -> Unit) {
    // Decoding runs once per pack, not on every recomposition.
    val cover = remember(pack) { png(pack.cover) }
    // Keeps the keys of pack.icons, which the rows below look up by item index. An undecodable
    // icon becomes a null value.
    val icons = remember(pack) { pack.icons.mapValues { png(it.value) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(pack.name.ifBlank { L("Pack", "Пак") }) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                // The cover fills the width, is cropped to at most 160 dp high, and is left out
                // when it is missing or unreadable.
                cover?.let { Image(it, null, Modifier.fillMaxWidth().heightIn(max = 160.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop) }
                // Author, licence and description each appear only when they are not blank.
                if (pack.author.isNotBlank()) Text(L("Author: ", "Автор: ") + pack.author, color = Ui.text, fontSize = 13.sp)
                if (pack.license.isNotBlank()) Text(L("License: ", "Лицензия: ") + pack.license, color = Ui.muted, fontSize = 12.sp)
                if (pack.description.isNotBlank()) Text(pack.description, color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                // The when below needs no else, so these three kinds cover every item and the
                // counts add up to items.size. For example, items [Symbols, Light, Symbols] read
                // "Sprites: 2, effects: 0, lights: 1".
                val sprites = pack.items.count { it is PackFormat.Item.Symbols }
                val effects = pack.items.count { it is PackFormat.Item.Particles }
                val lights = pack.items.count { it is PackFormat.Item.Light }
                Label(L("Sprites: $sprites, effects: $effects, lights: $lights", "Спрайты: $sprites, эффекты: $effects, свет: $lights"))
                pack.items.forEachIndexed { i, item ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A row without a usable icon gets a 32 dp spacer, so its name lines up
                        // with rows that have one.
                        icons[i]?.let { Image(it, null, Modifier.size(32.dp).clip(RoundedCornerShape(4.dp))) } ?: Spacer(Modifier.size(32.dp))
                        Spacer(Modifier.width(8.dp))
                        // A blank item name shows a dash. The weight pushes the kind label to the
                        // row's end.
                        Text(item.name.ifBlank { "—" }, color = Ui.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Exhaustive without else: a new Item subclass fails to compile here until
                        // it gets a label.
                        Text(when (item) {
                            is PackFormat.Item.Symbols -> L("sprite", "спрайт")
                            is PackFormat.Item.Particles -> L("effect", "эффект")
                            is PackFormat.Item.Light -> L("light", "свет")
                        }, color = Ui.muted, fontSize = 11.sp)
                    }
                }
                // Lists pack.skipped, joined by commas, in the warning colour. It is shown only
                // when the list is not empty.
                if (pack.skipped.isNotEmpty())
                    Text(L("Could not be read: ", "Не удалось прочитать: ") + pack.skipped.joinToString(", "), color = Ui.warn, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onAdd) { Text(L("Add to mine", "Добавить в мои")) } },
        dismissButton = {
            Row {
                // Save file and Cancel share the dismiss slot. The dialog does not hide itself on
                // save or add; that is left to the callbacks.
                TextButton(onSave) { Text(L("Save file", "Сохранить файл")) }
                TextButton(onDismiss) { Text(L("Cancel", "Отмена")) }
            }
        },
    )
}
