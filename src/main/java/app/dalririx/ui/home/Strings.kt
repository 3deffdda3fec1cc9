/*
 * The texts of the project card's menu, kept as two-language Tr values under the keys the menu
 * uses, and t, which reads one in the current language.
 */
package app.dalririx.ui.home

import app.dalririx.core.i18n.Tr

/** Menu texts of a project card. */
@Suppress("ObjectPropertyName")
object Strings {
    val home_open = Tr("Open", "Открыть")
    val menu_rename = Tr("Rename", "Переименовать")
    val menu_duplicate = Tr("Duplicate", "Дублировать")
    val menu_delete = Tr("Delete", "Удалить")
}

/** The text of [s] in the current language. */
fun t(s: Tr): String = s.get()
