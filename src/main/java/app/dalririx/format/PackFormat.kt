/*
 * Asset packs (.stoonpack): a zip with a JSON header (name, author, licence, description and the
 * items), the media files the items use, an icon per item where there is one and a cover. An
 * item is a sprite (a symbol with the symbols and media it needs), a particle effect (with its
 * sprite symbols and media) or a light. An item that cannot be read is skipped by name; a
 * damaged pack is refused.
 */
package app.dalririx.format

import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Document
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Symbol
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object PackFormat {
    const val VERSION = 1
    const val MIME = "application/x-stoon-pack"
    private const val HEADER = "pack.json"
    private const val COVER = "cover.png"

    /** Licences a pack's author can give; [id] is what the file stores. */
    enum class License(val id: String) {
        ATTRIBUTION("by"), SHARE_ALIKE("by-sa"), PUBLIC_DOMAIN("cc0");

        val title: String get() = when (this) {
            ATTRIBUTION -> L("Free use, credit the author", "Свободно, с указанием автора")
            SHARE_ALIKE -> L("Free use, credit, share alike", "Свободно, с указанием автора, на тех же условиях")
            PUBLIC_DOMAIN -> L("No conditions", "Без условий")
        }
    }

    sealed class Item {
        abstract val name: String

        /** A sprite: the symbol [rootId] with every symbol and media item it uses. */
        data class Symbols(val rootId: String, val symbols: List<Symbol>, val media: List<MediaItem>, override val name: String = "") : Item()

        /** A particle effect with the sprite symbols and media its parts draw. */
        data class Particles(val effect: ParticleElement, val symbols: List<Symbol>, val media: List<MediaItem>, override val name: String = "") : Item()

        data class Light(val light: LightElement, override val name: String = "") : Item()
    }

    /**
     * A pack. [files] maps media paths (MediaItem.file) to bytes for all items; [icons] maps the
     * index of an item in [items] to its PNG icon. [skipped] names the items that could not be read.
     */
    data class Pack(
        val name: String,
        val author: String,
        val license: String,
        val description: String,
        val link: String,
        val items: List<Item>,
        val files: Map<String, ByteArray> = emptyMap(),
        val icons: Map<Int, ByteArray> = emptyMap(),
        val cover: ByteArray? = null,
        val skipped: List<String> = emptyList(),
    )

    fun read(input: InputStream): Pack {
        val entries = HashMap<String, ByteArray>()
        val head = try {
            ZipInputStream(input).let { z -> while (true) { val e = z.nextEntry ?: break; entries[e.name] = z.readBytes() } }
            Json.parse(String(entries[HEADER] ?: throw damaged())) as JsonValue.Obj
        } catch (e: Exception) {
            throw if (e is IOException) e else IOException(damaged().message, e)
        }
        if ((head.num("version") ?: 0.0) > VERSION)
            throw IOException(L("The pack was made by a newer version of the app", "Пакет создан более новой версией приложения"))
        val items = ArrayList<Item>()
        val icons = HashMap<Int, ByteArray>()
        val skipped = ArrayList<String>()
        for (j in head.arr("items")?.list.orEmpty()) {
            val o = j as? JsonValue.Obj
            val item = o?.let { runCatching { ModelJson.decode(it, Item::class) }.getOrNull() }
            if (item == null) { skipped += o?.str("name") ?: "?"; continue }
            o.str("icon")?.let { entries[it] }?.let { icons[items.size] = it }
            items += item
        }
        return Pack(
            head.str("name").orEmpty(), head.str("author").orEmpty(),
            head.str("license") ?: License.ATTRIBUTION.id, head.str("description").orEmpty(), head.str("link").orEmpty(),
            items,
            entries.filterKeys { it.startsWith("files/") }.mapKeys { it.key.removePrefix("files/") },
            icons, entries[COVER], skipped,
        )
    }

    /** The bytes of [p] as a pack file. */
    fun write(p: Pack): ByteArray {
        val bo = ByteArrayOutputStream()
        ZipOutputStream(bo).use { z ->
            fun put(name: String, b: ByteArray) { z.putNextEntry(ZipEntry(name)); z.write(b); z.closeEntry() }
            val items = p.items.mapIndexed { i, item ->
                (ModelJson.encode(item) as JsonValue.Obj).also { o -> if (p.icons[i] != null) o.put("icon", "icons/$i.png") }
            }
            put(HEADER, JsonValue.Obj().put("version", VERSION).put("name", p.name).put("author", p.author)
                .put("license", p.license).put("description", p.description).put("link", p.link)
                .put("items", JsonValue.Arr(items)).encode().toByteArray())
            for ((path, b) in p.files) put("files/$path", b)
            for ((i, b) in p.icons) put("icons/$i.png", b)
            p.cover?.let { put(COVER, it) }
        }
        return bo.toByteArray()
    }

    /** The effect [effect] of [p] as a pack item, with the bytes of its media ([bytes] gives them). */
    fun particlesItem(p: AnixFormat.Project, effect: ParticleElement, name: String, bytes: (MediaItem) -> ByteArray?): Pair<Item.Particles, Map<String, ByteArray>> {
        val (symbols, media) = uses(p.document, ModelJson.strings(effect))
        return Item.Particles(effect, symbols, media, name) to files(media, bytes)
    }

    /** The symbol [symbolId] of [p] as a sprite item, with the bytes of its media. */
    fun symbolItem(p: AnixFormat.Project, symbolId: String, bytes: (MediaItem) -> ByteArray?): Pair<Item.Symbols, Map<String, ByteArray>> {
        val (symbols, media) = uses(p.document, setOf(symbolId))
        val name = p.document.library.symbol(symbolId)?.name.orEmpty()
        return Item.Symbols(symbolId, symbols, media, name) to files(media, bytes)
    }

    /** The library symbols whose ids are among [refs], with the symbols and media they use in turn. */
    private fun uses(doc: Document, refs: Set<String>): Pair<List<Symbol>, List<MediaItem>> {
        val byId = doc.library.symbols.associateBy { it.id }
        val seen = LinkedHashSet<String>()
        val strings = HashSet(refs)
        val queue = ArrayDeque(refs.filter { it in byId })
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (!seen.add(id)) continue
            val s = ModelJson.strings(byId.getValue(id))
            strings += s
            s.filterTo(queue) { it in byId && it !in seen }
        }
        return doc.library.symbols.filter { it.id in seen } to doc.library.media.filter { it.id in strings }
    }

    private fun files(media: List<MediaItem>, bytes: (MediaItem) -> ByteArray?) =
        media.mapNotNull { m -> bytes(m)?.let { m.file to it } }.toMap()

    /** The entries of [files] that [media] use. */
    internal fun filesOf(media: List<MediaItem>, files: Map<String, ByteArray>) = files(media) { files[it.file] }

    private fun damaged() = IOException(L("The pack is damaged", "Пакет повреждён"))
}
