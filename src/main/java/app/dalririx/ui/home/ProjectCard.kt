/*
 * One project on the Home grid: its preview, name and size, a tap that opens it, and a menu with
 * open, rename, duplicate and delete. Rename asks for the new name in a dialog first.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.data.ProjectInfo
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A project card; the preview is decoded off the main thread and again when the file changes. */
@Composable
fun ProjectCard(
    info: ProjectInfo,
    onOpen: (ProjectInfo) -> Unit,
    onRename: (ProjectInfo, String) -> Unit,
    onDuplicate: (ProjectInfo) -> Unit,
    onDelete: (ProjectInfo) -> Unit,
    loadPreview: (File) -> ByteArray?,
) {
    // menu and rename are separate holders, so the rename dialog can stay open after the menu
    // closes; ProjectMenuItems receives both holders themselves.
    val menu = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    // Keyed on path and modification time, the producer runs again when the project is renamed,
    // moved or saved. It holds null until the first decode ends, so the card first shows an empty
    // box.
    val thumb by produceState<ImageBitmap?>(null, info.file.path, info.modified) {
        // Any exception while loading or decoding becomes null, which leaves the box empty instead
        // of breaking the card.
        value = withContext(Dispatchers.IO) { runCatching { loadProjectPreview(loadPreview, info) }.getOrNull() }
    }
    Column(
        Modifier.padding(6.dp).clip(RoundedCornerShape(12.dp)).background(Ui.panel)
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp)).clickable { onOpen(info) },
    ) {
        // The box is always 16:9, and ContentScale.Fit letterboxes other shapes: the preview of a
        // 1080×1920 project sits in the middle with bars on both sides.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Ui.work), contentAlignment = Alignment.Center) {
            thumb?.let { Image(it, info.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
        Row(Modifier.padding(start = 10.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(info.name, color = Ui.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle reads, for example, "1920×1080 · 24 fps", with " · imported" added
                // when importedFromFla is set; the if-expression is the whole right operand of the
                // plus.
                Text(
                    "${info.width}×${info.height} · ${info.fps} ${L("fps", "к/с")}" +
                        if (info.importedFromFla) " · " + L("imported", "импорт") else "",
                    color = Ui.muted, fontSize = 11.sp, maxLines = 1,
                )
            }
            // The Box anchors the DropdownMenu to the menu icon.
            Box {
                IconAction(AnixIcons.more, L("Project menu", "Меню проекта"), { menu.value = true })
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    ProjectMenuItems(info, onOpen, onDuplicate, onDelete, menu, rename)
                }
            }
        }
    }
    // The dialog sits outside the card's Column; its Rename button passes the trimmed name to
    // onRename together with this card's info.
    if (rename.value) RenameDialog(info.name, { rename.value = false }) { onRename(info, it) }
}

/** Asks for a new project name; OK is off while the name is blank, and the name is trimmed. */
@Composable
private fun RenameDialog(current: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var name by remember { mutableStateOf(current) }
    // name is remembered only while the dialog is shown, so each opening starts again from the
    // current name. Rename dismisses first, then hands over the trimmed text: "  Walk  " becomes
    // "Walk".
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onDismiss(); onDone(name.trim()) }, enabled = name.isNotBlank()) {
                Text(L("Rename", "Переименовать"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("Cancel", "Отмена")) } },
        title = { Text(L("Rename the project", "Переименовать проект")) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(L("Name", "Название")) }) },
    )
}
