/*
 * Renders the chips that start drawing a new particle sprite or editing the current one, sending
 * each to the host callback with false or true, or to the view model when no callback is given.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleSettings

// Draw / edit-drawing chips of the particles panel.
internal class ParticlesPanelDrawChips(
    private val onDraw: ((Boolean) -> Unit)?,
    private val vm: WorkspaceViewModel,
    private val st: ParticleSettings,
    private val lib: Library,
) {
    /**
     * Both chips are disabled while ProLimits.pro is true, and their click lambdas are remembered
     * per onDraw and vm so recomposition reuses them.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
                // Draw a particle; falls back to the vm if there is no host callback.
                Chip(L("Draw a particle", "Нарисовать частицу"), false,
                    enabled = !ProLimits.pro,
                    onClick = remember(onDraw, vm) { { if (onDraw != null) onDraw(false) else vm.drawParticle() } })
                // Edit the existing sprite's drawing.
                if (st.spriteSymbol != null && lib.symbol(st.spriteSymbol) != null) {
                    // Shown only when the settings name a sprite symbol and the library still
                    // resolves it; an unresolved symbol hides this chip.
                    Chip(L("Edit the drawing", "Изменить рисунок"), false,
                        enabled = !ProLimits.pro,
                        onClick = remember(onDraw, vm) { { if (onDraw != null) onDraw(true) else vm.editParticleDrawing() } })
                }
    }
}
