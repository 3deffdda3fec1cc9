/*
 * Shows one chip per video quality, checking the one matching state.value.quality.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.export.VideoQuality

@Composable
internal fun FlowRowScope.VideoQualityChips(state: MutableState<ExportSettings>, upd: (ExportSettings) -> Unit) {
    // A click never mutates state itself; it hands upd a copy with only quality changed.
    VideoQuality.entries.forEach { q ->
        Chip(label = q.title, selected = state.value.quality == q, onClick = { upd(state.value.copy(quality = q)) })
    }
}
