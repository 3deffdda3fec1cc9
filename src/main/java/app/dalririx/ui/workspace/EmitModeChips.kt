/*
 * Renders one chip per emit mode and highlights the one matching the current settings. A tap
 * passes a copy of the settings with that mode to particlesPanelSet under the key "emitMode".
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.ParticleSettings

/** Режим выпуска частиц: непрерывно, один выброс, серия выбросов или до остановки. */
@Composable
internal fun FlowRowScope.EmitModeChips(settings: ParticleSettings, editor: Editor) {
    val modes = listOf(
        EmitMode.CONTINUOUS to L("Continuous", "Непрерывно"),
        EmitMode.BURST to L("One burst", "Один выброс"),
        EmitMode.BURSTS to L("Bursts", "Выбросы"),
        EmitMode.DURATION to L("Stop after", "До остановки"),
    )
    // Chips appear in the order of the pairs above, so reordering the list reorders them on
    // screen.
    for ((mode, label) in modes) {
        Chip(label, selected = settings.emitMode == mode) {
            particlesPanelSet(editor, "emitMode") { it.copy(emitMode = mode) }
        }
    }
}
