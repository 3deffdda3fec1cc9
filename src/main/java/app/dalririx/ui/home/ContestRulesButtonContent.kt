/*
 * Defines one reusable row-content lambda for a contest rules button, which draws English and
 * Russian text in Ui.accent at a smaller 13 sp size.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

val contestRulesButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = L("Contest rules on the site", "Правила конкурса на сайте"),
        color = Ui.accent,
        fontSize = 13.sp
    )
}
