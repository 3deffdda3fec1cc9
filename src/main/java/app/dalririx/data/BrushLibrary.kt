package app.dalririx.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.format.BrushCodec
import java.io.File

/**
 * Пользовательские кисти-заливки. Встроенные заливки только для чтения и
 * сохраняются копией под новым именем. Хранилище — один JSON, запись через
 * временный файл в том же каталоге.
 */
object BrushLibrary {
    private var file: File? = null
    val custom = mutableStateListOf<BrushSettings>()

    fun init(context: Context) {
        if (file != null) return
        val f = File(context.filesDir, "brushes.json")
        file = f
        // An unreadable library is moved aside to brushes.json.bak, so the next save does not
        // write over the user's brushes.
        if (f.exists()) runCatching { custom += BrushCodec.readLibrary(f.readText()) }
            .onFailure { f.renameTo(File(f.parentFile, f.name + ".bak")) }
    }

    /** Все заливки: встроенные + пользовательские. */
    fun fillBrushes(): List<BrushSettings> =
        BrushSettings.FILL_PRESETS.map(BrushSettings::localized) + custom.filter { it.kind == BrushKind.FILL_BRUSH }

    fun isBuiltIn(b: BrushSettings) = b.id.startsWith("") || b.id.isEmpty()

    private fun persist() {
        val file = file ?: return
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(BrushCodec.writeLibrary(custom.toList()))
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    private fun newId() = "${System.currentTimeMillis().toString(36)}${(Math.random() * 1000).toInt()}"

    /** Сохранить заливку: на месте существующей или копией с уникальным именем; null, если лимит исчерпан. */
    fun save(b: BrushSettings, asNew: Boolean = false): BrushSettings? {
        val idx = custom.indexOfFirst { it.id == b.id }
        return if (!asNew && idx >= 0 && !isBuiltIn(b)) {
            custom[idx] = b; persist(); b
        } else {
            if (!ProLimits.canAddCustomBrush(custom.size)) return null
            var name = b.name.trim().ifEmpty { L("Brush", "") }
            if (asNew || isBuiltIn(b)) {
                val base = name; var n = 2
                while (fillBrushes().any { it.name == name }) name = "$base ${n++}"
            }
            val saved = b.copy(
                id = newId(), kind = BrushKind.FILL_BRUSH, name = name,
            )
            custom += saved
            persist()
            saved
        }
    }

    fun delete(b: BrushSettings) {
        custom.removeAll { it.id == b.id }
        persist()
    }

    /** Импорт кистей из текста; каждая сохраняется копией с уникальным именем. */
    fun import_(text: String): List<BrushSettings> =
        BrushCodec.readFile(text).mapNotNull { raw ->
            save(raw.copy(id = ""), asNew = true)
        }

    fun exportFile(context: Context, b: BrushSettings): File {
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        val name = b.name.replace(Regex(""), "_").ifBlank { "brush" }
        val f = File(dir, "$name.stoonbrush")
        f.writeText(BrushCodec.writeFile(b))
        return f
    }
}
