/*
 * Offers every LightPart for one light target, highlighting its current part; a tap sets that part
 * on the target by id.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightTarget

/** The light part chosen for one target. */
@Composable
internal fun FlowRowScope.LightPanelTargetParts(target: LightTarget, editor: Editor) {
    LightPart.entries.forEach { part ->
        val on = target.part == part
        Chip(partName(part),
            selected = on,
            onClick = remember(editor, target, part) {
                { editor.setLightTargetPart(target.id, part) }
            })
    }
}
