/*
 * The app's two languages and the text lookup: every UI string is written as L(en, ru) or a Tr
 * that is read later, and answers in the language I18n.lang holds.
 */
package app.dalririx.core.i18n

/** The UI languages; [code] is what the language setting stores. */
enum class Lang(val code: String) {
    EN("en"), RU("ru");

    companion object {
        /** The language of a stored code; null for "" (follow the system) or an unknown code. */
        fun fromCode(code: String): Lang? = entries.find { it.code == code }

        /** The language of a system locale tag such as "ru-RU"; English for anything else. */
        fun fromSystem(languageTag: String): Lang =
            if (languageTag.substringBefore('-').substringBefore('_').lowercase() == "ru") RU else EN
    }
}

object I18n {
    /** The language that L and Tr answer in. */
    @Volatile var lang: Lang = Lang.EN

    /**
     * Read by every lookup when set: AppSettings hands in a reader of its observable language,
     * so that Compose recomposes a text when the language changes.
     */
    @Volatile var observer: (() -> Lang)? = null

    internal fun current(): Lang = observer?.invoke() ?: lang
}

/** The text of [en] or [ru], whichever the current language is. */
fun L(en: String, ru: String): String = if (I18n.current() == Lang.RU) ru else en

/** A two-language text kept for later: [get] answers in the language current at the time of the read. */
class Tr(val en: String, val ru: String) {
    fun get(): String = L(en, ru)

    override fun toString(): String = get()
}
