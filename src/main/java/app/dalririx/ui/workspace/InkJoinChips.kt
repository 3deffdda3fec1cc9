/*
 * Draws a chip for each corner join style and, on tap, stores a copy of the ink settings with only
 * the join replaced.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LineJoin

/** Стили углов (Круглые / Острые / Скошенные). */
@Composable
fun FlowRowScope.InkJoinChips(
    state: EditorState, model: WorkspaceViewModel,
) {
    val joins = listOf(
        LineJoin.ROUND to L("Round", "Круглые"),
        LineJoin.MITER to L("Miter", "Острые"),
        LineJoin.BEVEL to L("Bevel", "Скошенные"),
    )
    for ((j, label) in joins) {
        val on = state.ink.join == j
        // Copying leaves cap, replace and other ink fields untouched.
        Chip(label, on) { model.editor.inkSettings = state.ink.copy(join = j) }
    }
}
