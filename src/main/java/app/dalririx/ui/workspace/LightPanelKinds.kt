/*
 * Shows one chip per LightKind, highlighting the element's current kind; a tap passes
 * setLightProperty the label "kind" and a transform that copies the element with that kind.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind

/** One chip per kind of light source. */
@Composable
internal fun FlowRowScope.LightPanelKinds(element: LightElement, editor: Editor) {
    LightKind.entries.forEach { kind ->
        val on = element.kind == kind
        Chip(kindName(kind),
            selected = on,
            onClick = remember(editor, kind) {
                { setLightProperty(editor, "kind") { it.copy(kind = kind) } }
            })
    }
}
