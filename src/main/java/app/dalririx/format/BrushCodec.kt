/*
 * Brushes as JSON text: the user's brush library (brushes.json) and a single shared brush file
 * (.stoonbrush). Both hold {"version", "brushes": [...]}; a brush that cannot be read is left out.
 */
package app.dalririx.format

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import java.io.IOException

object BrushCodec {
    const val VERSION = 1

    fun writeLibrary(list: List<BrushSettings>): String =
        JsonValue.Obj().put("version", VERSION).put("brushes", JsonValue.Arr(list.map { ModelJson.encode(it) })).encode()

    /** The brushes of a library text; malformed text throws. */
    fun readLibrary(text: String): List<BrushSettings> {
        val o = Json.parse(text) as? JsonValue.Obj ?: throw IOException(bad())
        return o.arr("brushes")?.list.orEmpty().mapNotNull { runCatching { ModelJson.decode(it, BrushSettings::class) }.getOrNull() }
    }

    fun writeFile(b: BrushSettings): String = writeLibrary(listOf(b))

    /** The brushes of a shared brush file; a file without any readable brush throws. */
    fun readFile(text: String): List<BrushSettings> =
        runCatching { readLibrary(text) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: throw IOException(bad())

    private fun bad() = L("This is not a brush file", "Это не файл кисти")
}
