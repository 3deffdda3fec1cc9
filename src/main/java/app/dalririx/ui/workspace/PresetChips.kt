/*
 * Shows every entry of ParticlePresets.ALL as a never-selected chip, and a tap hands that preset's
 * id to the editor to apply.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.ParticlePresets

/** Каталог готовых эффектов — одним касанием ложится в настройки. */
@Composable
internal fun FlowRowScope.PresetChips(editor: Editor) {
    for (preset in ParticlePresets.ALL) {
        Chip(preset.title, false) { editor.applyParticlePreset(preset.id) }
    }
}
