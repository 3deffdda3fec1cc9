/*
 * Offers four short-side choices for the selected preset, each labelled with the size sizeFor
 * gives, and a tap rewrites the width and height fields through applyPreset.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.ui.workspace.Chip

/** The short-side quality chips (720/1080/1440/2160) for the current preset; an exact match is selected. */
@Composable
internal fun FlowRowScope.SizeChips(
    w: Int,
    h: Int,
    selected: Preset,
    shortSide: Int,
    width: MutableState<String>,
    height: MutableState<String>,
    onShortSide: (Int) -> Unit,
) {
    listOf(720 to "HD", 1080 to "Full HD", 1440 to "2K", 2160 to "4K").forEach { (s, label) ->
        val (sw, sh) = sizeFor(selected, s)          // label shows the real resolution it gives
        // A chip shows as selected only if the short side matches and w and h equal sizeFor's
        // output, so any other size leaves every chip unselected.
        Chip("$label ${sw}×${sh}", selected = shortSide == s && w == sw && h == sh, onClick = {
            onShortSide(s)
            applyPreset(width, height, selected, s)
        })
    }
}
