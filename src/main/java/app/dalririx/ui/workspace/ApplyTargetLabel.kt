/*
 * Renders a ProLabel inside a row, and picks its text pair by whether the editor currently has a
 * selected emitter.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

class ApplyTargetLabel(private val vm: WorkspaceViewModel) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // This is read on every recomposition, and a null selectedEmitter gives the new-emitters
        // wording.
        val hasSelection = vm.editor.selectedEmitter != null
        val (enText, ruText) = if (hasSelection) "Apply to the selected" to "Применить к выделенному"
            else "Use for new emitters" to "Взять для новых"
        ProLabel(L(enText, ruText), Ui.accent, 14.sp)
    }
}
