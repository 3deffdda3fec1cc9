/*
 * Stores user-imported .ttf/.otf files in a fonts folder under the app's files directory and turns
 * font names into Typeface objects for drawing. init scans that folder once and fills both the
 * name-to-file map and the observable list of custom keys. import_ adds a file and delete removes
 * one, and each keeps the map, the list and the typeface cache in step. typeface resolves a name
 * in order: a custom file first, then a system family, then an alias, falling back to sans-serif.
 * import_ throws until init has set the folder.
 */
package app.dalririx.data

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import app.dalririx.core.i18n.L
import java.io.File
import java.util.Locale

/**
 * Собственные шрифты (.ttf/.otf). Файлы копируются в `files/fonts/`,
 * имя файла (без расширения) — ключ шрифта. Прочие семейства заменяются
 * системными (см. [substitute]).
 *
 * Импорт недоступен до [init].
 */
object FontLibrary {

    /**
     * Stays null until init runs; a non-null value marks init as done, so any later init call does
     * nothing.
     */
    private var dir: File? = null

    /** Замена распространённых семейств на системные. */
    private val ALIAS = mapOf(
        "arial" to "sans-serif", "helvetica" to "sans-serif", "verdana" to "sans-serif",
        "tahoma" to "sans-serif", "segoe ui" to "sans-serif", "roboto" to "sans-serif",
        "open sans" to "sans-serif", "calibri" to "sans-serif",
        "arial narrow" to "sans-serif-condensed", "roboto condensed" to "sans-serif-condensed",
        "times new roman" to "serif", "times" to "serif", "georgia" to "serif",
        "cambria" to "serif", "garamond" to "serif",
        "courier new" to "monospace", "courier" to "monospace", "consolas" to "monospace",
        "lucida console" to "monospace", "comic sans ms" to "casual",
    )

    /** Системные семейства: ключ (= имя семейства) → название в меню. */
    val SYSTEM: LinkedHashMap<String, String> get() = linkedMapOf(
        "sans-serif" to L("Sans serif", "Без засечек"),
        "serif" to L("Serif", "С засечками"),
        "monospace" to L("Monospace", "Моноширинный"),
        "sans-serif-condensed" to L("Condensed", "Узкий"),
        "sans-serif-light" to L("Light", "Тонкий"),
        "casual" to L("Handwritten", "Рукописный"),
        "cursive" to L("Calligraphy", "Каллиграфия"),
    )

    /** Ключи загруженных шрифтов. */
    val custom = mutableStateListOf<String>()

    /** Имя файла (ключ) → файл шрифта. */
    private val files = HashMap<String, File>()
    /**
     * Keys have the form "name|bold|italic", for example "Comic|true|false", so each style of one
     * font gets its own entry.
     */
    private val cache = HashMap<String, Typeface>()

    fun init(context: Context) {
        if (dir == null) {
            val d = File(context.filesDir, "fonts")
            d.mkdirs()
            dir = d
            // Only .ttf and .otf are accepted, in any letter case; a null listing becomes empty,
            // and sorting by lowercase name keeps the custom list alphabetical.
            d.listFiles { f -> f.extension.lowercase() in setOf("ttf", "otf") }
                .orEmpty()
                .sortedBy { it.name.lowercase() }
                .forEach { f ->
                    files[f.nameWithoutExtension] = f
                    custom.add(f.nameWithoutExtension)
                }
        }
    }

    /**
     * Alias names such as "arial" count as unavailable here, even though typeface can still draw
     * them through substitute.
     */
    fun isAvailable(name: String): Boolean = name in files || name in SYSTEM
    /**
     * Case-insensitive: "Georgia" gives "serif", and an unknown "Foo" gives "sans-serif".
     */
    fun substitute(name: String): String = ALIAS[name.lowercase()] ?: "sans-serif"
    /**
     * System keys get their localized menu title; custom keys are shown as their own name.
     */
    fun title(name: String): String = SYSTEM[name] ?: name

    /**
     * Типфейс под конкретное имя и жирность/курсив; результат кэшируется.
     */
    @Synchronized
    fun typeface(name: String, bold: Boolean, italic: Boolean): Typeface {
        // Bold and italic are part of the key because each combination produces a distinct
        // Typeface.
        val key = "$name|$bold|$italic"
        cache[key]?.let { return it }
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        // If a custom file fails to load, the lookup falls through to the system path. The base
        // face is always NORMAL and the requested style is applied on the next step, so bold plus
        // italic becomes BOLD_ITALIC.
        val base = files[name]?.let { runCatching { Typeface.createFromFile(it) }.getOrNull() }
            ?: Typeface.create(if (name in SYSTEM) name else substitute(name), Typeface.NORMAL)
        return Typeface.create(base, style).also { cache[key] = it }
    }

    /** Импорт шрифта по [uri]. Возвращает имя-ключ шрифта. */
    fun import_(context: Context, uri: Uri): String {
        // Throws IllegalStateException when init has not been called.
        val d = dir ?: error(L("fonts are not ready", "шрифты не готовы"))
        // Falls back to the localized "Font" when the query returns null or no row.
        val display = context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: L("Font", "Шрифт")
        // With no dot the default is "ttf"; "A.OTF" gives "otf" and "A.woff" gives "ttf".
        val ext = display.substringAfterLast('.', "ttf").lowercase().takeIf { it in setOf("ttf", "otf") } ?: "ttf"
        // Replaces characters that are not allowed in file names, caps the name at 60 characters,
        // and uses "Font" when the result is blank.
        val base = display.substringBeforeLast('.')
            .replace(Regex("""[\\/:*?"<>|]"""), "_").take(60).ifBlank { L("Font", "Шрифт") }
        var name = base
        var i = 2
        // Avoids both custom and system keys: if "Roboto" is taken this tries "Roboto 2", then
        // "Roboto 3".
        while (name in files || name in SYSTEM) name = "$base $i".also { i++ }
        val file = File(d, "$name.$ext")
        // Throws if the provider returns no stream; use closes both streams even when the copy
        // fails.
        context.contentResolver.openInputStream(uri)!!.use { inp ->
            file.outputStream().use { out -> inp.copyTo(out) }
        }
        val tf = runCatching { Typeface.createFromFile(file) }.getOrNull()
        // A file counts as not a font if loading it fails, or if it is under 1000 bytes and loads
        // as the default typeface.
        if (tf == null || tf == Typeface.DEFAULT && file.length() < 1000) {
            // The rejected file is removed before throwing, so a later init will not list it.
            file.delete()
            throw IllegalArgumentException(L("This doesn't look like a font file (.ttf or .otf)", "Файл не похож на шрифт (.ttf или .otf)"))
        }
        // The font is registered only after it has passed the check.
        files[name] = file
        custom.add(name)
        return name
    }

    fun delete(name: String) {
        // An unknown name changes nothing.
        files.remove(name)?.delete()
        custom.remove(name)
        // Runs under the same lock as typeface; the "|" suffix keeps "Font 2" entries when "Font"
        // is deleted.
        synchronized(this) { cache.keys.removeAll { it.startsWith("$name|") } }
    }
}
