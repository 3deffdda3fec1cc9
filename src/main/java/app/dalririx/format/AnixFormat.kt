/*
 * The project file (.stoon): a zip holding the document as JSON, the media inline or as
 * references into the app's media store, a preview PNG and, for imported files, the import
 * report. An info entry, written last, carries what the project list shows and the number of
 * entries, so a file cut short is refused. The list and the media store read single entries
 * (readInfo, readPreview, readMediaRefs) without reading the rest of the file.
 */
package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Document
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object AnixFormat {
    /** The format version written; newer files are refused. */
    const val VERSION = 1
    private const val INFO = "info.json"
    private const val DOC = "document.json"
    private const val PREVIEW = "preview.png"
    private const val REPORT = "import-report.txt"
    private const val REFS = "media-refs.json"
    /** Every other entry is a media file, named by its media path. */
    private val PARTS = setOf(INFO, DOC, PREVIEW, REPORT, REFS)

    /**
     * A project in memory. [media] maps media paths ("media/<id>.<ext>") to their bytes;
     * [mediaRefs] maps media paths kept outside the file to blob keys of the media store.
     * [importReport] is the notes of a conversion from another program.
     */
    class Project(
        val document: Document,
        val media: Map<String, ByteArray> = emptyMap(),
        val preview: ByteArray? = null,
        val importReport: String? = null,
        val mediaRefs: Map<String, String> = emptyMap(),
    )

    /**
     * What one file's earlier writes encoded, so an autosave encodes only the parts of the
     * document that changed since. Not thread-safe: the caller locks it.
     */
    class WriteCache {
        internal var prev = ModelJson.identityMap()
        internal var next = ModelJson.identityMap()
    }

    /** The header the project list shows. */
    class Info(val name: String, val width: Int, val height: Int, val fps: Int, val importedFromFla: Boolean)

    fun isProjectExt(ext: String): Boolean = ext.equals("stoon", true) || ext.equals("anix", true)

    fun write(p: Project, out: OutputStream, cache: WriteCache? = null) {
        cache?.next = ModelJson.identityMap()
        val doc = ModelJson.encode(p.document, cache).encode()
        cache?.let { it.prev = it.next; it.next = ModelJson.identityMap() }
        val zip = ZipOutputStream(out)
        var count = 0
        fun put(name: String, bytes: ByteArray, packed: Boolean = true) {
            zip.setLevel(if (packed) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
            zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry(); count++
        }
        put(DOC, doc.toByteArray())
        // Pictures and sounds are compressed already.
        for ((path, bytes) in p.media) put(path, bytes, packed = false)
        if (p.mediaRefs.isNotEmpty()) put(REFS, JsonValue.Obj().apply { p.mediaRefs.forEach { (k, v) -> put(k, v) } }.encode().toByteArray())
        p.preview?.let { put(PREVIEW, it, packed = false) }
        p.importReport?.let { put(REPORT, it.toByteArray()) }
        val d = p.document
        put(INFO, JsonValue.Obj().put("version", VERSION).put("name", d.name).put("width", d.width)
            .put("height", d.height).put("fps", d.fps).put("imported", p.importReport != null)
            .put("entries", count + 1).encode().toByteArray())
        zip.close()
    }

    /** Reads a whole project; a damaged, cut or foreign file throws [IOException]. */
    fun read(input: InputStream): Project {
        val entries = HashMap<String, ByteArray>()
        try {
            val all = input.readBytes()
            // A whole zip ends with its directory's end record (no comment is written).
            val end = all.size - 22
            if (end < 0 || all[end] != 0x50.toByte() || all[end + 1] != 0x4b.toByte() || all[end + 2] != 5.toByte() || all[end + 3] != 6.toByte())
                throw damaged(null)
            val zip = ZipInputStream(all.inputStream())
            while (true) {
                val e = zip.nextEntry ?: break
                entries[e.name] = zip.readBytes()
            }
        } catch (e: Exception) {
            throw damaged(e)
        }
        // The info entry is written last and counts the entries, so a cut file misses it or entries.
        val info = parseInfo(entries[INFO] ?: throw damaged(null))
        if (info.num("entries")?.toInt() != entries.size) throw damaged(null)
        try {
            val doc = ModelJson.decode(Json.parse(String(entries[DOC]!!)), Document::class)
            return Project(
                doc,
                entries.filterKeys { it !in PARTS },
                entries[PREVIEW],
                entries[REPORT]?.let { String(it) },
                entries[REFS]?.let { refs(it) } ?: emptyMap(),
            )
        } catch (e: Exception) {
            throw damaged(e)
        }
    }

    fun readInfo(f: File): Info = parseInfo(entry(f, INFO) ?: throw damaged(null)).let {
        Info(it.str("name").orEmpty(), it.num("width")?.toInt() ?: 0, it.num("height")?.toInt() ?: 0,
            it.num("fps")?.toInt() ?: 0, it.bool("imported") == true)
    }

    fun readPreview(f: File): ByteArray? = entry(f, PREVIEW)

    fun readMediaRefs(f: File): Map<String, String> = entry(f, REFS)?.let { refs(it) } ?: emptyMap()

    /** One entry of [f] through the zip directory, the others left unread; null when absent. */
    private fun entry(f: File, name: String): ByteArray? = try {
        ZipFile(f).use { z -> z.getEntry(name)?.let { e -> z.getInputStream(e).use { it.readBytes() } } }
    } catch (e: IOException) {
        throw damaged(e)
    }

    private fun parseInfo(b: ByteArray): JsonValue.Obj {
        val o = try { Json.parse(String(b)) as JsonValue.Obj } catch (e: Exception) { throw damaged(e) }
        if ((o.num("version") ?: 0.0) > VERSION)
            throw IOException(L("The project was made by a newer version of the app", "Проект создан более новой версией приложения"))
        return o
    }

    private fun refs(b: ByteArray): Map<String, String> =
        (Json.parse(String(b)) as JsonValue.Obj).map.mapValues { (it.value as JsonValue.Str).value }

    private fun damaged(cause: Throwable?) = IOException(L("The project file is damaged", "Файл проекта повреждён"), cause)
}
