/*
 * Row-scoped composable labels, each one accent-coloured 13 sp text whose wording L picks from an
 * English and a Russian string; the RowScope argument goes unused.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.data.NewsFeed
import app.dalririx.ui.theme.Ui

object NewsSectionComposables {
    /**
     * Reads NewsFeed.checking when composed, so it shows the in-progress wording during a check.
     */
    internal val checkUpdatesButtonContent = @Composable { _: RowScope ->
        Text(if (NewsFeed.checking) L("Checking…", "Проверка…") else L("Check", "Проверить"), color = Ui.accent, fontSize = 13.sp)
    }
    internal val downloadPageButtonContent = @Composable { _: RowScope ->
        Text(L("Open the download page", "Открыть страницу загрузки"), color = Ui.accent, fontSize = 13.sp)
    }
    internal val readOnSiteButtonContent = @Composable { _: RowScope ->
        Text(L("Read on the site", "Читать на сайте"), color = Ui.accent, fontSize = 13.sp)
    }
}
