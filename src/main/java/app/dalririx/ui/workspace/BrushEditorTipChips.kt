/*
 * Renders one selectable chip per brush tip, and tapping a chip writes that tip into the shared
 * brush state.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushTip

/** The row of chips for choosing the brush tip. */
@Composable
internal fun BrushEditorTipChips(b: MutableState<BrushSettings>) {
    BrushTip.entries.forEach { t ->
        val label = t.title
        val selected = b.value.tip == t
        // Each lambda is remembered per tip but reads b.value when tapped, so it copies the
        // current settings rather than stale ones.
        val onClick = remember(t) { { b.value = b.value.copy(tip = t) } }
        Chip(label, selected, onClick = onClick)
    }
}
