/*
 * Offers three fixed chips for the export frame range: all frames, the current frame, or a custom
 * range. Each click hands upd a settings copy with only range replaced, and each chip is checked
 * when state.value.range equals its value.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.editor.EditorState
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.export.FrameRange
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Scene

@Composable
internal fun FlowRowScope.ExportRangeChips(
    scene: Scene,
    st: EditorState,
    state: MutableState<ExportSettings>,
    upd: (ExportSettings) -> Unit,
) {
    Chip(
        label = L("All (${scene.length})", "Все (${scene.length})"),
        selected = state.value.range == FrameRange.ALL,
        onClick = { upd(state.value.copy(range = FrameRange.ALL)) },
    )
    // rootFrame is shown one-based; for example rootFrame 0 displays as Current (1).
    Chip(
        label = L("Current (${st.rootFrame + 1})", "Текущий (${st.rootFrame + 1})"),
        selected = state.value.range == FrameRange.CURRENT,
        onClick = { upd(state.value.copy(range = FrameRange.CURRENT)) },
    )
    Chip(
        label = L("Range", "Диапазон"),
        selected = state.value.range == FrameRange.CUSTOM,
        onClick = { upd(state.value.copy(range = FrameRange.CUSTOM)) },
    )
}
