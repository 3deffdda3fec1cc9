/*
 * Builds the two dropdown items for a built-in particle preset, and each item closes the menu by
 * setting the shared flag false before it acts.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.ParticlePresets

class PresetMenuItems(
    private val vm: WorkspaceViewModel,
    private val preset: ParticlePresets.Preset,
    private val menu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The selection is cleared before applyParticlePreset runs, so the preset is applied by id
        // while no emitter is selected.
        DropdownMenuItem(
            text = { Text(L("Open", "Открыть")) },
            onClick = { menu.value = false; vm.editor.clearSelection(); vm.editor.applyParticlePreset(preset.id) })
        // Edit copy passes the whole preset object to the view model rather than its id.
        DropdownMenuItem(
            text = { Text(L("Edit copy", "Редактировать копию")) },
            onClick = { menu.value = false; vm.openConstructorPreset(preset) })
    }
}
