/*
 * Two chips choose whether particles come from the outline or from the inside of the emit path.
 * Each is marked when it matches st.emitPathMode, and a tap stores it under the "pathMode" key.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.ParticleSettings

@Composable
internal fun FlowRowScope.ParticlesPathModeChips(st: ParticleSettings, ed: Editor) {
    Chip(L("Along the outline", "По контуру"), st.emitPathMode == EmitPathMode.EDGE) {
        particlesPanelSet(ed, "pathMode") { it.copy(emitPathMode = EmitPathMode.EDGE) }
    }
    Chip(L("From inside", "Изнутри"), st.emitPathMode == EmitPathMode.AREA) {
        particlesPanelSet(ed, "pathMode") { it.copy(emitPathMode = EmitPathMode.AREA) }
    }
}
