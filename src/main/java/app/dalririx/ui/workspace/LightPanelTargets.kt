/*
 * Lists the scene's NORMAL and RIG layers as chips, each selected while the light element has a
 * target with that layer's id; a tap asks the editor to add or drop that layer as a target.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightTargetKind

/** One chip per normal or rig layer: toggle it as a target. */
@Composable
internal fun FlowRowScope.LightPanelTargets(state: EditorState, element: LightElement, editor: Editor) {
    state.scene.layers
        .filter { it.type == LayerType.NORMAL || it.type == LayerType.RIG }
        .forEach { layer ->
            val on = element.targets.any { it.id == layer.id }
            Chip(layer.name,
                selected = on,
                onClick = remember(editor, layer) {
                    { editor.toggleLightTarget(LightTargetKind.LAYER, layer.id) }
                })
        }
}
