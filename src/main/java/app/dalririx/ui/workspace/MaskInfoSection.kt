/*
 * Shows mask information for the selected layer inside a column, choosing what to show by the
 * layer's type. Normal and guide layers get a drop-down of the scene's mask layers when any exist,
 * and the choice is written back through the view model's editor. Mask layers list the layers that
 * name them as their mask. Folders and cameras get a fixed note. Only the drop-down's callback
 * changes anything.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType

@Composable
internal fun ColumnScope.MaskContent(state: EditorState, model: WorkspaceViewModel) {
    when {
        state.layer.type == LayerType.NORMAL || state.layer.type == LayerType.GUIDE -> {
            // The drop-down shows only when the scene has at least one mask layer.
            val masks = state.scene.layers.filter { it.type == LayerType.MASK }
            if (masks.isNotEmpty()) {
                // The empty string id means "no mask". It is the first option, a null maskedBy
                // shows as it, and picking it sends null. For example, choosing "None" calls
                // setLayerMask(layerId, null).
                DropRow(
                    L("Masked", "Под маской"),
                    state.layer.maskedBy.orEmpty(),
                    listOf("" to L("None", "Нет")) + masks.map { it.id to it.name },
                ) { id -> model.editor.setLayerMask(state.layerId, id.ifEmpty { null }) }
            } else {
                Explain(
                    L(
                        "A normal layer. No mask yet, you can add one with the “More” button above the layers.",
                        "Обычный слой. Маски нет, её можно добавить кнопкой «Ещё» над слоями.",
                    )
                )
            }
        }
        state.layer.type == LayerType.MASK -> {
            // This is a reverse lookup: it finds every layer whose maskedBy equals this mask's
            // id.
            val hidden = state.scene.layers.filter { it.maskedBy == state.layerId }
            Explain(
                if (hidden.isEmpty()) {
                    L(
                        "The mask hides nothing yet: tap the mask icon on its row in the timeline and check the layers.",
                        "Маска пока ничего не скрывает: нажмите значок маски в её строке на шкале и отметьте слои.",
                    )
                } else {
                    // For example, hidden layers named A and B give the sentence followed by
                    // «A», «B».
                    L("Only what's under the mask's fills is visible: ", "Видно только то, что под заливками маски: ") +
                        hidden.joinToString(", ") { "«${it.name}»" } + "."
                }
            )
        }
        state.layer.type == LayerType.FOLDER -> Explain(
            L(
                "Folder: timeline commands apply to all layers inside.",
                "Папка: команды шкалы действуют на все слои внутри.",
            )
        )
        // Camera layers get only their name; any other type gets an empty explanation.
        state.layer.type == LayerType.CAMERA -> Explain(L("Camera", "Камера"))
        else -> Explain("")
    }
}
