/*
 * Builds the three dropdown entries for one saved light; each first closes the menu by clearing
 * menuOf. Rename only stores the entry's id and name in naming for the caller to act on, while
 * update and delete call MyLights with the entry id.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.editor.ProFeature
import app.dalririx.core.i18n.Tr
import app.dalririx.core.model.LightElement
import app.dalririx.data.MyLights
import app.dalririx.format.MyLightsStore

/** Context-menu items for one "My Lights" entry: rename, update from the current light (Pro only), delete. */
internal class MyLightsMenuItems(
    private val entry: MyLightsStore.Entry,
    private val element: LightElement,
    private val menuOf: MutableState<String?>,
    private val naming: MutableState<Pair<String, String>?>,
) {
    @Composable operator fun ColumnScope.invoke() {
        DropdownMenuItem(text = { Text(Tr("Rename", "Переименовать").get()) }, onClick = { menuOf.value = null; naming.value = entry.id to entry.name })
        // Update reuses the entry's name and id with the current element; if proOr returns false
        // nothing is saved, though the menu still closes.
        DropdownMenuItem(text = { Text(Tr("Update from lamp", "Обновить по лампе").get()) }, onClick = {
            menuOf.value = null
            if (proOr(ProFeature.MY_LIGHTS)) MyLights.save(entry.name, element, entry.id)
        })
        DropdownMenuItem(text = { Text(Tr("Delete", "Удалить").get()) }, onClick = { menuOf.value = null; MyLights.delete(entry.id) })
    }
}
