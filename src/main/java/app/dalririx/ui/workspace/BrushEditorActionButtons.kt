/*
 * Lays out the brush editor's bottom row, working on the shared MutableState holding the brush
 * being edited. Close, Share and the accented main Save always appear. Delete and the secondary
 * Save appear only for a brush that is not built in. Both save paths send the saved result to the
 * editor and close the dialog.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.i18n.L
import app.dalririx.data.BrushLibrary
import app.dalririx.export.Deliver
import app.dalririx.ui.theme.Ui

/** The action buttons of the brush editor (close / delete / share / save). */
@Composable
internal fun BrushEditorActionButtons(
    onDismiss: () -> Unit,
    builtIn: Boolean,
    context: Context,
    vm: WorkspaceViewModel,
    askDelete: MutableState<Boolean>,
    b: MutableState<BrushSettings>,
) {
    TextButton(onDismiss) { Text(L("Close", "Закрыть")) }
    if (!builtIn) {
        // This only raises the askDelete flag; nothing is removed from the library here.
        TextButton({ askDelete.value = true }) { Text(L("Delete", "Удалить")) }
    }
    TextButton({ shareBrush(context, b) }) {
        Text(L("Share", "Поделиться"))
    }
    if (!builtIn) {
        TextButton({
            // The extra true argument is passed only for non-built-in brushes; a null result
            // leaves the dialog open and the editor's brush unchanged.
            BrushLibrary.save(b.value, true)?.let { vm.editor.setBrush(it); onDismiss() }
        }) { Text(L("Save", "Сохранить")) }
    }
    Button({
        // setBrush runs before onDismiss, so the editor already holds the saved brush when the
        // dialog closes; a null from save skips both.
        BrushLibrary.save(b.value)?.let { vm.editor.setBrush(it); onDismiss() }
    }, colors = ButtonDefaults.buttonColors(containerColor = Ui.accent)) {
        BrushEditorSaveLabel(builtIn)
    }
}

/** Export the brush to a JSON file and share it; failures are ignored. */
private fun shareBrush(context: Context, b: MutableState<BrushSettings>) {
    runCatching {
        // The export file is built first, so if exporting throws, no share is started.
        Deliver.share(
            context,
            BrushLibrary.exportFile(context, b.value),
            "application/json",
            L("Send brush", "Отправить кисть")
        )
    }
}
