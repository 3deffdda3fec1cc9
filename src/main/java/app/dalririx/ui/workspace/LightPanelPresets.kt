/*
 * Shows each entry of LightPresets.ALL by title, highlighting presets whose id equals the
 * element's stored preset id; a tap applies that preset by id through the editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightPresets

/** One chip per light preset. */
@Composable
internal fun FlowRowScope.LightPanelPresets(element: LightElement, editor: Editor) {
    LightPresets.ALL.forEach { preset ->
        val on = element.preset == preset.id
        Chip(preset.title,
            selected = on,
            onClick = remember(editor, preset) {
                { editor.applyLightPreset(preset.id) }
            })
    }
}
