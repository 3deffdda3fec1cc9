/*
 * Defines reusable row content for a take-part button, with an English and Russian label colored
 * with Ui.onAccent, like the Activate label.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

val takePartButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = L("Take part", "Принять участие"),
        color = Ui.onAccent
    )
}
