/*
 * Shows a chip per LightPart, highlighting the state's current part; a tap makes that part current
 * through the editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.model.LightPart

/** The light part chip group. */
@Composable
internal fun FlowRowScope.LightPanelParts(state: EditorState, editor: Editor) {
    LightPart.entries.forEach { part ->
        val on = state.lightPart == part
        Chip(partName(part),
            selected = on,
            onClick = remember(editor, part) {
                { editor.setLightPart(part) }
            })
    }
}
