/*
 * Shows the toolbar show or hide text in English or Russian, depending on whether the rail is
 * visible.
 */
package app.dalririx.ui.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L
import app.dalririx.ui.workspace.tools.ToolbarState

/**
 * Bilingual label for the toolbar show/hide item, following the toolbar's current visibility.
 */
class ToolbarToggleLabel(private val toolbar: ToolbarState) {
    @Composable
    operator fun invoke() {
        // The strings match the toggle title in TopBarPillContent.
        Text(
            L(
                if (toolbar.railVisible) "Hide toolbar" else "Show toolbar",
                if (toolbar.railVisible) "Скрыть панель инструментов" else "Показать панель инструментов",
            )
        )
    }
}
