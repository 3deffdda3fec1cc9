/*
 * Offers three ways into the particle builder: two chips call straight into the view model, and
 * the save chip is drawn locked when Pro is off.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L

/** Выходы в конструктор частиц: начать с чистого листа, открыть текущий эффект
 *  в конструкторе или сохранить его в «Мои частицы». */
@Composable
internal fun FlowRowScope.ConstructorChips(model: WorkspaceViewModel) {
    Chip(L("Create from scratch", "Создать с нуля"), false) { model.openConstructorFresh() }
    Chip(L("Open in the builder", "Открыть в конструкторе"), false) { model.openConstructorFromCurrent() }
    // The tap still goes through proOr, and the save request flag is set only when proOr returns
    // true.
    Chip(L("Save to My particles", "Сохранить в мои"), false, locked = !ProLimits.pro) {
        if (proOr(ProFeature.MY_PARTICLES)) model.askSaveToMy = true
    }
}
