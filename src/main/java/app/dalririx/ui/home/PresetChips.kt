/*
 * Renders one chip per entry of PRESETS, marked selected when it equals the current preset, and a
 * tap may overwrite the size fields.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.ui.workspace.Chip

/** The aspect-ratio preset chips row of the new-project form. */
@Composable
internal fun FlowRowScope.PresetChips(
    selected: Preset,
    shortSide: Int,
    width: MutableState<String>,
    height: MutableState<String>,
    onSelect: (Preset) -> Unit,
) {
    // onSelect always runs first, and the entry whose ratio is "…" leaves the width and height
    // fields as they are.
    PRESETS.forEach { p -> Chip("${p.ratio} ${p.title}", selected = p == selected, onClick = {
        onSelect(p)
        if (p.ratio != "…") applyPreset(width, height, p, shortSide)
    }) }
}
