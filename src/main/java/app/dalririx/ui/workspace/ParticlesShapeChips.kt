/*
 * Shows one chip for each built-in emission shape, plus an own-shape chip that appears only when
 * the settings hold an emitPath. A chip is marked when it matches st.shape, and a tap writes its
 * shape through particlesPanelSet under the "shape" key.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.ParticleSettings

@Composable
internal fun FlowRowScope.ParticlesShapeChips(st: ParticleSettings, ed: Editor) {
    val shapes = listOf(
        EmitShape.POINT to L("Point", "Точка"),
        EmitShape.LINE to L("Line", "Линия"),
        EmitShape.CIRCLE to L("Circle", "Круг"),
    )
    for ((s, l) in shapes) {
        Chip(l, st.shape == s) { particlesPanelSet(ed, "shape") { it.copy(shape = s) } }
    }
    // Своя форма доступна, только пока она есть.
    if (st.emitPath != null) {
        Chip(L("Own shape", "Своя форма"), st.shape == EmitShape.PATH) {
            particlesPanelSet(ed, "shape") { it.copy(shape = EmitShape.PATH) }
        }
    }
}
