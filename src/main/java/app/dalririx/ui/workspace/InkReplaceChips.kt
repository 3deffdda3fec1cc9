/*
 * Shows two chips for the ink replace flag, so exactly one is always selected; tapping writes back
 * a copy of the ink settings with only replace changed.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L

/** Режим обработки контура. */
@Composable
fun FlowRowScope.InkReplaceChips(
    state: EditorState, model: WorkspaceViewModel,
) {
    Chip(L("Only where there's no line", "Только где нет контура"), !state.ink.replace) {
        model.editor.inkSettings = state.ink.copy(replace = false)
    }
    Chip(L("Replace outline", "Заменить контур"), state.ink.replace) {
        model.editor.inkSettings = state.ink.copy(replace = true)
    }
}
