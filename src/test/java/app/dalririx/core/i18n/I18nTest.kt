/*
 * Checks that L and Tr give the string for the current language and how language codes are read.
 * reset puts the shared I18n state back after each test.
 */
package app.dalririx.core.i18n

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class I18nTest {
    @After fun reset() { I18n.lang = Lang.EN; I18n.observer = null }

    @Test fun answersInTheCurrentLanguage() {
        // Built while the language is still EN, then read after the switch, so get looks the
        // language up at call time.
        val later = Tr("Tool", "Инструмент")
        assertEquals("Save", L("Save", "Сохранить"))
        I18n.lang = Lang.RU
        assertEquals("Сохранить", L("Save", "Сохранить"))
        assertEquals("Инструмент", later.get())
        // the observer, when set, decides over the plain field
        I18n.observer = { Lang.EN }
        assertEquals("Tool", later.get())
    }

    @Test fun languageFromCodeAndSystem() {
        assertEquals(Lang.RU, Lang.fromCode("ru"))
        assertNull(Lang.fromCode(""))
        assertNull(Lang.fromCode("de"))
        assertEquals(Lang.RU, Lang.fromSystem("ru-RU"))
        assertEquals(Lang.EN, Lang.fromSystem("de-DE"))
        assertEquals(Lang.EN, Lang.fromSystem(""))
    }
}
