/*
 * The editor tab: WorkspaceScreen lays the workspace out through WorkspaceScreenContent and hosts
 * what sits above it: the export dialogs, the Pro card, the particle builder and its save dialog,
 * the workspace dialog and the questions the view model asks (delete a layer with its contents,
 * a layer's mask, pasting frames past the layers, repeated symbols, shrinking a big picture), and
 * the media picker the view model requests. Ctrl+Z / Ctrl+Y reach the editor through the key
 * handler on the root box. The onion-skin switch is shared by the top bar and the stage through
 * LocalOnion.
 */
package app.dalririx.ui.workspace

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext

import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolbarState

/** Whether the onion skin shows; one switch per open workspace, set by the top bar. */
internal val LocalOnion = compositionLocalOf { mutableStateOf(false) }

/**
 * The workspace of one open project. [openProjects] are the tab titles; [onSwitchProject] and
 * [onCloseProject] take a tab index; [onHome] leaves for the home screen.
 */
@Composable
fun WorkspaceScreen(
    vm: WorkspaceViewModel, openProjects: List<String>, onHome: () -> Unit,
    onSwitchProject: (Int) -> Unit, onExport: () -> Unit, toolbar: ToolbarState, hints: HintsState,
    onCloseProject: (Int) -> Unit,
) {
    val wsDialog = remember { mutableStateOf(false) }
    val onion = remember(vm) { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(vm) { requestKeyFocus(focus); vm.autoStartTour() }
    CompositionLocalProvider(LocalOnion provides onion) {
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Ui.work).onPreviewKeyEvent(UndoKeyHandler(vm.editor))
                .focusRequester(focus).focusable(),
        ) {
            WorkspaceScreenContent(AppSettings.workspace, vm, hints, toolbar, wsDialog, openProjects, onHome,
                onSwitchProject, onExport, onCloseProject, vm.state)(this)
        }
        ExportDialog(vm)
        ExportDelivery(vm)
        ProCard(vm, onHome)
        SaveToMyDialog(vm)
        vm.constructor?.let { ParticleConstructor(vm, it) { vm.constructor = null } }
        if (wsDialog.value) WorkspaceDialog(vm) { wsDialog.value = false }
        Questions(vm)
        MediaPicker(vm)
    }
}

/** The view model's pending questions, each a small dialog that answers it and clears it. */
@Composable
private fun Questions(vm: WorkspaceViewModel) {
    vm.layerDeleteAsk?.let { id ->
        Ask(L("Delete the layer with everything in it?", "Удалить слой со всем содержимым?"),
            L("Delete", "Удалить"), { vm.editor.deleteLayer(id) }, { vm.layerDeleteAsk = null })
    }
    vm.maskDialogFor?.let { id ->
        val masks = vm.state.scene.layers.filter { it.type == LayerType.MASK && it.id != id }
        val close = { vm.maskDialogFor = null }
        AlertDialog(onDismissRequest = close,
            title = { Text(L("Masked by", "Маска слоя")) },
            text = {
                Column {
                    Chip(L("None", "Нет"), vm.state.scene.layers.firstOrNull { it.id == id }?.maskedBy == null) {
                        vm.editor.setLayerMask(id, null); close()
                    }
                    masks.forEach { m ->
                        Chip(m.name, vm.state.scene.layers.firstOrNull { it.id == id }?.maskedBy == m.id) {
                            vm.editor.setLayerMask(id, m.id); close()
                        }
                    }
                    if (masks.isEmpty()) Text(L("Add a mask layer first (layer menu).", "Сначала добавьте слой-маску (меню слоёв)."), color = Ui.muted)
                }
            },
            confirmButton = { TextButton(onClick = close) { Text(L("Close", "Закрыть")) } })
    }
    vm.pasteAsk?.let { (missing, _) ->
        AlertDialog(onDismissRequest = { vm.pasteAsk = null },
            text = { Text(L("$missing more layers are needed. Create them?", "Не хватает слоёв: $missing. Создать их?")) },
            confirmButton = { TextButton(onClick = { vm.pasteAnswer(true) }) { Text(L("Create", "Создать")) } },
            dismissButton = { TextButton(onClick = { vm.pasteAnswer(false) }) { Text(L("Paste into existing", "Вставить в имеющиеся")) } })
    }
    vm.repeatAsk?.let { go ->
        fun pick(p: Editor.RepeatPolicy) { vm.repeatAsk = null; go(p) }
        AlertDialog(onDismissRequest = { vm.repeatAsk = null },
            title = { Text(L("The library already has these symbols", "Такие символы уже есть в библиотеке")) },
            text = {
                Column {
                    Chip(L("Use the library's", "Взять из библиотеки"), false) { pick(Editor.RepeatPolicy.REUSE) }
                    Chip(L("Replace them", "Заменить"), false) { pick(Editor.RepeatPolicy.REPLACE) }
                    Chip(L("Add as copies", "Добавить копиями"), false) { pick(Editor.RepeatPolicy.COPY) }
                }
            },
            confirmButton = { TextButton(onClick = { vm.repeatAsk = null }) { Text(L("Cancel", "Отмена")) } })
    }
    vm.bigImage?.let { (bytes, name, size) ->
        AlertDialog(onDismissRequest = { vm.bigImage = null },
            text = { Text(L("The picture is ${size.first} × ${size.second}. Shrink it to 4096 px?",
                "Картинка ${size.first} × ${size.second}. Уменьшить до 4096 пикс.?")) },
            confirmButton = { TextButton(onClick = { vm.bigImage = null; vm.addImageBytes(bytes, name, true) }) { Text(L("Shrink", "Уменьшить")) } },
            dismissButton = { TextButton(onClick = { vm.bigImage = null; vm.addImageBytes(bytes, name, false) }) { Text(L("Keep the size", "Оставить")) } })
    }
}

/** A yes/cancel question: [yes] runs on the confirm button, [close] in either case. */
@Composable
private fun Ask(text: String, yesText: String, yes: () -> Unit, close: () -> Unit) {
    AlertDialog(onDismissRequest = close, text = { Text(text) },
        confirmButton = { TextButton(onClick = { close(); yes() }) { Text(yesText, color = Ui.error) } },
        dismissButton = { TextButton(onClick = close) { Text(L("Cancel", "Отмена")) } })
}

/** Opens the system file picker while the view model asks for media of [WorkspaceViewModel.pickMedia] types. */
@Composable
private fun MediaPicker(vm: WorkspaceViewModel) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importMedia(context, uri)
    }
    val types = vm.pickMedia
    LaunchedEffect(types) {
        if (types.isNotEmpty()) {
            vm.pickMedia = emptyArray()
            runCatching { launcher.launch(types) }
        }
    }
}
