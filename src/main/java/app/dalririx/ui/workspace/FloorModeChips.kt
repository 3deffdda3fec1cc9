/*
 * Shows the three floor modes as chips with the current one highlighted, and writes the chosen
 * mode back through particlesPanelSet under the key "floorMode".
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.ParticleFloor

/** Что делает пол с частицей, которая в него попала. */
@Composable
internal fun FlowRowScope.FloorModeChips(floor: ParticleFloor, editor: Editor) {
    val modes = listOf(
        FloorMode.BOUNCE to L("Bounce", "Отскок"),
        FloorMode.SETTLE to L("Settle", "Осесть"),
        FloorMode.VANISH to L("Vanish", "Исчезать"),
    )
    for ((mode, label) in modes) {
        Chip(label, selected = floor.mode == mode) {
            particlesPanelSet(editor, "floorMode") {
                // The ?. call keeps a null floor null, so picking a mode while no floor is set
                // leaves the settings without one instead of creating a floor.
                it.copy(floor = it.floor?.copy(mode = mode))
            }
        }
    }
}
