/*
 * The workspace dialog: where the timeline, the tool rail and each panel sit, the timeline's
 * height and the tool strip; the standard and the saved workspaces (a tap applies one, a long
 * press renames or deletes it) and saving the current one under a name.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.PanelKind
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui

/**
 * The when has no else branch, so adding a Dock value stops this from compiling until the new
 * value gets a label here.
 */
private fun dockName(d: Dock): String = when (d) {
    Dock.LEFT -> L("Left", "Слева")
    Dock.RIGHT -> L("Right", "Справа")
    Dock.TOP -> L("Top", "Сверху")
    Dock.BOTTOM -> L("Bottom", "Снизу")
    Dock.HIDDEN -> L("Hidden", "Скрыто")
}

/** A caption and one chip per dock of [docks], [current] selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DockChoice(title: String, docks: List<Dock>, current: Dock, names: (Dock) -> String = ::dockName, pick: (Dock) -> Unit) {
    // The caption's fixed 96 dp width lines the chips of every row up in one column; the 96 dp
    // start padding of the row-count chips below matches it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ui.muted, fontSize = 12.sp, modifier = Modifier.width(96.dp))
        // FlowRow wraps the chips when they don't fit. The chip whose dock equals current is shown
        // selected, and a tap passes that chip's dock to pick. Labels come from names, which the
        // panel rows replace with their own.
        FlowRow { docks.forEach { d -> Chip(names(d), d == current) { pick(d) } } }
    }
}

/**
 * Keeps no copy of the layout. Every control reads AppSettings.workspace and writes back through
 * AppSettings.updateWorkspace with a copy of the stored value, so the chips show whatever that
 * call has stored.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WorkspaceDialog(vm: WorkspaceViewModel, onClose: () -> Unit) {
    // The update lambdas work on it, the value handed to updateWorkspace, not on ws. So the strip
    // toggle flips the stored flag even when ws is stale.
    val ws = AppSettings.workspace
    // Holds the name of the saved workspace whose rename dialog is open, or null for none.
    // WorkspaceRow gets it at the chip row and sets it from the long-press menu.
    val renameOf = remember { mutableStateOf<String?>(null) }
    // Holds the name awaiting delete confirmation, or null for none. It is set from the same menu
    // as renameOf.
    val deleteOf = remember { mutableStateOf<String?>(null) }
    // Holds the text of the save-as field. It is emptied after each save.
    val newName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L("Workspace", "Рабочая область")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The timeline can only be on top, at the bottom or hidden; left and right are not
                // offered.
                DockChoice(L("Timeline", "Шкала"), listOf(Dock.TOP, Dock.BOTTOM, Dock.HIDDEN), ws.timeline) { d ->
                    AppSettings.updateWorkspace { it.copy(timeline = d) }
                }
                // The 96 dp start padding places the row-count chips under the timeline chips,
                // past the caption column.
                Row(Modifier.padding(start = 96.dp)) { RowCountChips(ws, vm) }
                // The tool rail can only be on the left, on the right or hidden.
                DockChoice(L("Tools", "Инструменты"), listOf(Dock.LEFT, Dock.RIGHT, Dock.HIDDEN), ws.tools) { d ->
                    AppSettings.updateWorkspace { it.copy(tools = d) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Tool strip", "Полоса настроек"), color = Ui.muted, fontSize = 12.sp, modifier = Modifier.width(96.dp))
                    // One chip both shows and flips the strip flag: tapping it while selected
                    // hides the strip.
                    Chip(L("Shown", "Видна"), ws.strip) { AppSettings.updateWorkspace { it.copy(strip = !it.strip) } }
                }
                // Gives one row per PanelKind entry. The HIDDEN choice is labelled Floating, but
                // HIDDEN is what gets stored. Map plus a pair replaces any earlier entry for k, so
                // each panel keeps exactly one dock.
                PanelKind.entries.forEach { k ->
                    DockChoice(k.tab.title, listOf(Dock.LEFT, Dock.RIGHT, Dock.BOTTOM, Dock.HIDDEN), ws.dockOf(k),
                        { if (it == Dock.HIDDEN) L("Floating", "Плавающая") else dockName(it) }) { d ->
                        AppSettings.updateWorkspace { it.copy(panels = it.panels + (k to d)) }
                    }
                }
                Text(L("Workspaces", "Рабочие области"), color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                FlowRow {
                    // The standard chip is selected when the stored preset equals the standard
                    // one. A tap goes through applyWorkspace with the view model rather than
                    // through updateWorkspace.
                    Chip(WorkspaceLayout.STANDARD.name, ws.preset == WorkspaceLayout.STANDARD.preset) { applyWorkspace(vm, WorkspaceLayout.STANDARD) }
                    WorkspaceRow(ws, vm, renameOf, deleteOf)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the field all of the row's width that the Save button
                    // leaves.
                    OutlinedTextField(newName.value, { newName.value = it }, Modifier.weight(1f), singleLine = true,
                        placeholder = { Text(L("Name", "Название")) })
                    // Save is disabled while the name is empty or whitespace only. Otherwise the
                    // text is saved exactly as typed, untrimmed, and the field is cleared.
                    TextButton(enabled = newName.value.isNotBlank(), onClick = { AppSettings.saveWorkspaceAs(newName.value); newName.value = "" }) {
                        Text(L("Save", "Сохранить"))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(L("Done", "Готово")) } },
    )
    // Composed outside the main dialog, so it opens over it without closing it. remember(old)
    // resets the edited text to the current name whenever a different workspace is picked for
    // renaming.
    renameOf.value?.let { old ->
        val name = remember(old) { mutableStateOf(old) }
        // Every way out sets renameOf to null, which drops this dialog on the next composition.
        // Confirm passes the old and the new name to AppSettings.renameWorkspace and stays
        // disabled for a blank name.
        AlertDialog(
            onDismissRequest = { renameOf.value = null },
            title = { Text(L("Rename", "Переименовать")) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.value.isNotBlank(), onClick = { AppSettings.renameWorkspace(old, name.value); renameOf.value = null }) {
                    Text(L("Save", "Сохранить"))
                }
            },
            dismissButton = { TextButton(onClick = { renameOf.value = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
    // Only the confirm button deletes, by name, through AppSettings.deleteWorkspace. Dismissing or
    // Cancel just clears deleteOf.
    deleteOf.value?.let { name ->
        AlertDialog(
            onDismissRequest = { deleteOf.value = null },
            text = { Text(L("Delete the workspace “$name”?", "Удалить рабочую область «$name»?")) },
            confirmButton = { TextButton(onClick = { AppSettings.deleteWorkspace(name); deleteOf.value = null }) { Text(L("Delete", "Удалить"), color = Ui.error) } },
            dismissButton = { TextButton(onClick = { deleteOf.value = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
}

/** The long-press menu of a saved workspace chip: Rename and Delete (each asks in its dialog). */
@Composable
fun WorkspaceDialogMenuContent(w: WorkspaceLayout, menu: MutableState<Boolean>, renameOf: MutableState<String?>, deleteOf: MutableState<String?>) {
    // Closes the menu first, then names the workspace to rename. Saved workspaces are identified
    // by their name.
    DropdownMenuItem(text = { Text(L("Rename", "Переименовать")) }, onClick = { menu.value = false; renameOf.value = w.name })
    // Same order as Rename: the menu closes and deleteOf names the workspace, which opens the
    // confirmation in WorkspaceDialog.
    DropdownMenuItem(text = { Text(L("Delete", "Удалить")) }, onClick = { menu.value = false; deleteOf.value = w.name })
}
