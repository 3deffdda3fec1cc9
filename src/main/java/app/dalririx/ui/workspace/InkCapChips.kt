/*
 * Draws a chip for each line cap and, on tap, stores a copy of the ink settings with only the cap
 * replaced.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LineCap

/** Стили концов линии (Круглые / Квадратные / Срезанные). */
@Composable
fun FlowRowScope.InkCapChips(
    state: EditorState, model: WorkspaceViewModel,
) {
    val caps = listOf(
        LineCap.ROUND to L("Round", "Круглые"),
        LineCap.SQUARE to L("Square", "Квадратные"),
        LineCap.BUTT to L("Flat", "Срезанные"),
    )
    for ((c, label) in caps) {
        val on = state.ink.cap == c
        // The copy keeps join, replace and every other ink field as they were.
        Chip(label, on) { model.editor.inkSettings = state.ink.copy(cap = c) }
    }
}
