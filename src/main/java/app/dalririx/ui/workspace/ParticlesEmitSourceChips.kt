/*
 * Both chips are always unmarked and keep no state. A tap asks the editor to make an emitter from
 * the selection's shape, in EDGE or AREA mode.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.EmitPathMode

@Composable
internal fun FlowRowScope.ParticlesEmitSourceChips(ed: Editor) {
    Chip(L("Along the outline", "По контуру"), false) {
        ed.emitterFromSelectionShape(EmitPathMode.EDGE)
    }
    Chip(L("From inside", "Изнутри"), false) {
        ed.emitterFromSelectionShape(EmitPathMode.AREA)
    }
}
