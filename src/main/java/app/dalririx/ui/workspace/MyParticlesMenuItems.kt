/*
 * Builds the dropdown items for one saved particle entry. Each item first sets the shared menu
 * flag false, then calls the view model, stores the entry in the renaming state, or deletes it
 * through MyParticles.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import app.dalririx.data.MyParticles
import app.dalririx.format.MyParticlesStore

class MyParticlesMenuItems(
    private val vm: WorkspaceViewModel,
    private val entry: MyParticlesStore.Entry,
    private val ctx: Context,
    private val menu: MutableState<Boolean>,
    private val renaming: MutableState<MyParticlesStore.Entry?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Open and Edit copy differ only in the Boolean passed to openConstructorMy: false here,
        // and true for the copy.
        DropdownMenuItem(
            text = { Text(L("Open", "Открыть")) },
            onClick = {
                menu.value = false; vm.openConstructorMy(entry, false)
            })
        DropdownMenuItem(
            text = { Text(L("Edit copy", "Редактировать копию")) },
            onClick = {
                menu.value = false; vm.openConstructorMy(entry, true)
            })
        DropdownMenuItem(
            text = { Text(L("Share", "Поделиться")) },
            onClick = {
                menu.value = false; vm.shareMy(ctx, entry)
            })
        // Rename only records the entry in renaming, and no name changes here.
        DropdownMenuItem(
            text = { Text(L("Rename", "Переименовать")) },
            onClick = {
                menu.value = false; renaming.value = entry
            })
        // Delete goes straight to MyParticles by the entry's id and does not pass through the view
        // model.
        DropdownMenuItem(
            text = { Text(L("Delete", "Удалить")) },
            onClick = {
                menu.value = false; MyParticles.delete(entry.id)
            })
    }
}
