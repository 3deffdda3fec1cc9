/*
 * Renders selectable stamp-shape chips that write the chosen shape into the shared brush state;
 * the CUSTOM shape is offered only when the brush carries its own stamp parts.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.StampShape
import app.dalririx.core.i18n.L

/** The row of stamp-shape chips, plus "Custom" when the brush has its own stamp parts. */
@Composable
internal fun BrushEditorStampChips(b: MutableState<BrushSettings>) {
    // CUSTOM is skipped here because it gets its own chip below, shown only when parts exist.
    StampShape.entries.filter { it != StampShape.CUSTOM }.forEach { st ->
        val label = st.title
        val selected = b.value.stamp == st
        val onClick = remember(st) { { b.value = b.value.copy(stamp = st) } }
        Chip(label, selected, onClick = onClick)
    }
    // With empty stampParts and stamp already CUSTOM, no chip is drawn for it, so none shows as
    // selected.
    if (b.value.stampParts.isNotEmpty()) {
        val label = L("Custom", "Своя")
        val selected = b.value.stamp == StampShape.CUSTOM
        val onClick = remember { { b.value = b.value.copy(stamp = StampShape.CUSTOM) } }
        Chip(label, selected, onClick = onClick)
    }
}
