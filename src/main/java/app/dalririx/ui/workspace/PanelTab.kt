/*
 * Lists the side panel's tabs, pairing each with a full and a short bilingual title.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.i18n.Tr

/** Tabs of the side panel (TOOL, COLOR, PROPS, LIBRARY, SPRITES), each with a full and a short title. */
enum class PanelTab(private val titleTr: Tr, private val shortTr: Tr) {
    TOOL(Tr("Tool", "Инструмент"), Tr("Tool", "Инстр.")),
    COLOR(Tr("Color", "Цвет"), Tr("Color", "Цвет")),
    PROPS(Tr("Properties", "Свойства"), Tr("Properties", "Свойства")),
    LIBRARY(Tr("Library", "Библиотека"), Tr("Library", "Библ.")),
    SPRITES(Tr("Sprites", "Спрайты"), Tr("Sprites", "Спрайты"));

    /**
     * Both getters call get() on every read instead of storing a string, so the text reflects
     * whatever Tr.get() returns at that moment.
     */
    val title: String get() = titleTr.get()
    val short: String get() = shortTr.get()
}
