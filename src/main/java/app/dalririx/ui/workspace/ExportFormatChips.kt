/*
 * Renders a chip per export format; a tap sends upd a copy of state.value with that format.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportSettings

/** One chip per export format; the chip of the selected format is checked. */
@Composable
internal fun FlowRowScope.ExportFormatChips(
    format: ExportFormat,
    state: MutableState<ExportSettings>,
    upd: (ExportSettings) -> Unit,
) {
    // Checked comes from the format argument, while clicks copy state.value, so both inputs come
    // from the caller.
    ExportFormat.entries.forEach { entry ->
        Chip(
            label = entry.title,
            selected = format == entry,
            onClick = { upd(state.value.copy(format = entry)) },
        )
    }
}
