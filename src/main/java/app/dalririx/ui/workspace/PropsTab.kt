/*
 * Lists the properties panel tabs in display order, each with a bilingual title.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.i18n.Tr

enum class PropsTab(private val titleTr: Tr) {
    OBJECT(Tr("Object", "Объект")),
    FRAME(Tr("Frame", "Кадр")),
    LAYER(Tr("Layer", "Слой")),
    PROJECT(Tr("Project", "Проект")),
    ;

    /**
     * Calls titleTr.get() on every read instead of storing the result.
     */
    val title: String get() = titleTr.get()
}
