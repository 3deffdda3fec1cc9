/*
 * Home screen sections, each with an icon getter and a Tr title pairing English and Russian text.
 */
package app.dalririx.ui.home

import androidx.compose.ui.graphics.vector.ImageVector
import app.dalririx.core.i18n.Tr
import app.dalririx.ui.icons.AnixIcons

/** Разделы главного экрана. */
enum class HomeSection(private val iconOf: () -> ImageVector, private val titleTr: Tr) {
    PROJECTS({ AnixIcons.projects }, Tr("Projects", "Проекты")),
    LEARN({ AnixIcons.learn }, Tr("Examples", "Примеры")),
    OPEN({ AnixIcons.open }, Tr("Open", "Открыть")),
    ACCOUNT({ AnixIcons.account }, Tr("Account", "Аккаунт")),
    NEWS({ AnixIcons.news }, Tr("News", "Новости")),
    HELP({ AnixIcons.help }, Tr("Help", "Справка")),
    SETTINGS({ AnixIcons.settings }, Tr("Settings", "Настройки")),
    CONTEST({ AnixIcons.contest }, Tr("Contest", "Конкурс")),
    ;

    /**
     * Invokes the lambda on each read, so AnixIcons is touched only when an icon is needed.
     */
    val icon: ImageVector get() = iconOf()
    /**
     * Computed by Tr.get on every read, not cached.
     */
    val title: String get() = titleTr.get()
}
