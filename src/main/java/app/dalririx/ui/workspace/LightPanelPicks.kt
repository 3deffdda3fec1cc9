/*
 * Two chips set the editor's tap-to-pick mode; both read the single lightPick value, so at most
 * one shows as selected.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.LightPick
import app.dalririx.core.i18n.L

/** Chips that switch the tap-to-pick mode on or off. */
@Composable
internal fun FlowRowScope.LightPanelPicks(state: EditorState, editor: Editor) {
    val onTargets = state.lightPick == LightPick.TARGETS
    Chip(L("Tap objects to add", "Выбирать объекты нажатием"),
        selected = onTargets,
        onClick = remember(editor, state) {
            {
                // Tapping the active mode turns picking OFF; from OFF or EXCLUDE it switches to
                // TARGETS. Keyed on state, so the lambda sees the current mode.
                editor.lightPick =
                    if (state.lightPick == LightPick.TARGETS) LightPick.OFF
                    else LightPick.TARGETS
            }
        })
    val onExclude = state.lightPick == LightPick.EXCLUDE
    Chip(L("Tap objects to exclude", "Исключать нажатием"),
        selected = onExclude,
        onClick = remember(editor, state) {
            {
                // Same toggle for EXCLUDE: from TARGETS it replaces that mode rather than
                // stacking.
                editor.lightPick =
                    if (state.lightPick == LightPick.EXCLUDE) LightPick.OFF
                    else LightPick.EXCLUDE
            }
        })
}
