/*
 * The user's libraries on disk: My sprites and My particles keep each entry as a one-item pack
 * file (so an entry can be shared as it is), My lights keeps each light as a small JSON file, and
 * My packs keeps whole packs. Files are written through a temp file and a rename; a file that
 * cannot be read is left out of the list.
 */
package app.dalririx.format

import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.model.Ids
import app.dalririx.core.model.LightElement
import java.io.File

/** Writes [bytes] to [f] through a temp file, so [f] is never left half written. */
internal fun writeAtomically(f: File, bytes: ByteArray) {
    f.parentFile?.mkdirs()
    val tmp = File(f.parentFile, f.name + ".tmp")
    tmp.writeBytes(bytes)
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
}

/** Pack files `<id>.stoonpack` in [dir], oldest id first. */
internal class PackDir(private val dir: File) {
    fun files(): List<File> = (dir.listFiles { f -> f.name.endsWith(EXT) } ?: emptyArray()).sortedBy { it.name }
    fun file(id: String) = File(dir, id + EXT)
    fun idOf(f: File) = f.name.removeSuffix(EXT)
    fun read(f: File): PackFormat.Pack? = runCatching { f.inputStream().buffered().use { PackFormat.read(it) } }.getOrNull()
    fun write(id: String, p: PackFormat.Pack) = writeAtomically(file(id), PackFormat.write(p))

    /** A pack of the one [item], named like it. */
    fun single(item: PackFormat.Item, files: Map<String, ByteArray>, icon: ByteArray?) = PackFormat.Pack(
        item.name, "", PackFormat.License.ATTRIBUTION.id, "", "", listOf(item), files,
        if (icon != null) mapOf(0 to icon) else emptyMap(),
    )

    companion object { const val EXT = ".stoonpack" }
}

class MySpritesStore(dir: File) {
    /** [file] is the entry's own pack file; [icon] its PNG icon, if it has one. */
    class Entry(val id: String, val name: String, val item: PackFormat.Item.Symbols, val files: Map<String, ByteArray>, val file: File, val icon: ByteArray? = null)

    private val packs = PackDir(dir)

    fun list(): List<Entry> = packs.files().mapNotNull { f ->
        val p = packs.read(f) ?: return@mapNotNull null
        (p.items.firstOrNull() as? PackFormat.Item.Symbols)?.let { Entry(packs.idOf(f), it.name, it, p.files, f, p.icons[0]) }
    }

    fun count(): Int = packs.files().size

    fun save(name: String, item: PackFormat.Item.Symbols, files: Map<String, ByteArray>, icon: ByteArray?): String =
        Ids.next("sp").also { packs.write(it, packs.single(item.copy(name = name), files, icon)) }

    fun rename(id: String, name: String) {
        val e = list().firstOrNull { it.id == id } ?: return
        packs.write(id, packs.single(e.item.copy(name = name), e.files, e.icon))
    }

    fun delete(id: String) { packs.file(id).delete() }

    /**
     * Adds the sprites of a pack; [free] is how many more may be added (null = no limit). Gives
     * the number added and the names left out for the limit.
     */
    fun importPack(bytes: ByteArray, free: Int?): Pair<Int, List<String>> {
        val pack = PackFormat.read(bytes.inputStream())
        var added = 0
        val dropped = ArrayList<String>()
        pack.items.forEachIndexed { i, item ->
            if (item !is PackFormat.Item.Symbols) return@forEachIndexed
            if (free != null && added >= free) dropped += item.name
            else { save(item.name, item, PackFormat.filesOf(item.media, pack.files), pack.icons[i]); added++ }
        }
        return added to dropped
    }

    fun exportPack(ids: List<String>, name: String, author: String, license: String, description: String = ""): ByteArray =
        PackBuilder.build(name, author, license, description, "", list().filter { it.id in ids }, emptyList(), emptyList(), emptyMap(), null)
}

class MyParticlesStore(dir: File) {
    /** [file] is the entry's own pack file. */
    class Entry(val id: String, val name: String, val item: PackFormat.Item.Particles, val files: Map<String, ByteArray>, val file: File)

    private val packs = PackDir(dir)

    fun list(): List<Entry> = packs.files().mapNotNull { f ->
        val p = packs.read(f) ?: return@mapNotNull null
        (p.items.firstOrNull() as? PackFormat.Item.Particles)?.let { Entry(packs.idOf(f), it.name, it, p.files, f) }
    }

    /** Saves a new entry, or replaces entry [id]; gives the entry's id. */
    fun save(name: String, item: PackFormat.Item.Particles, files: Map<String, ByteArray>, id: String? = null): String =
        (id ?: Ids.next("pt")).also { packs.write(it, packs.single(item.copy(name = name), files, null)) }

    fun rename(id: String, name: String) {
        val e = list().firstOrNull { it.id == id } ?: return
        save(name, e.item, e.files, id)
    }

    fun delete(id: String) { packs.file(id).delete() }

    /** Adds the effects of a pack: the number added and the names that could not be saved. */
    fun importPack(bytes: ByteArray): Pair<Int, List<String>> {
        val pack = PackFormat.read(bytes.inputStream())
        var added = 0
        val failed = ArrayList<String>()
        for (item in pack.items.filterIsInstance<PackFormat.Item.Particles>()) {
            if (runCatching { save(item.name, item, PackFormat.filesOf(item.media, pack.files)) }.isSuccess) added++
            else failed += item.name
        }
        return added to failed
    }
}

class MyLightsStore(private val dir: File) {
    /** A saved light; [settings] is the whole light element. */
    class Entry(val id: String, val name: String, val settings: LightElement)

    fun list(): List<Entry> = (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).sortedBy { it.name }.mapNotNull { f ->
        runCatching {
            val o = Json.parse(f.readText()) as JsonValue.Obj
            Entry(f.name.removeSuffix(".json"), o.str("name").orEmpty(), ModelJson.decode(o["light"]!!, LightElement::class))
        }.getOrNull()
    }

    /** Saves a new light, or replaces entry [id]; gives the id, or null when it could not be written. */
    fun save(name: String, light: LightElement, id: String? = null): String? = runCatching {
        val key = id ?: Ids.next("lt")
        writeAtomically(File(dir, "$key.json"), JsonValue.Obj().put("name", name).put("light", ModelJson.encode(light)).encode().toByteArray())
        key
    }.getOrNull()

    fun rename(id: String, name: String) {
        list().firstOrNull { it.id == id }?.let { save(name, it.settings, id) }
    }

    fun delete(id: String) { File(dir, "$id.json").delete() }

    /** Saves the lights of a pack; gives how many were saved. */
    fun importItems(items: List<PackFormat.Item.Light>): Int = items.count { save(it.name, it.light) != null }
}

class MyPacksStore(dir: File) {
    class Entry(val id: String, val name: String, val file: File)

    private val packs = PackDir(dir)

    fun list(): List<Entry> = packs.files().mapNotNull { f -> packs.read(f)?.let { Entry(packs.idOf(f), it.name, f) } }

    /** Keeps a pack (refused with an exception when it cannot be read), with [cover] when given. */
    fun add(bytes: ByteArray, cover: ByteArray? = null): String {
        val p = PackFormat.read(bytes.inputStream())
        val id = Ids.next("pk")
        if (cover == null) writeAtomically(packs.file(id), bytes) else packs.write(id, p.copy(cover = cover))
        return id
    }

    fun setCover(id: String, cover: ByteArray?) = update(id) { it.copy(cover = cover) }

    /** Changes the header fields given (null = kept). */
    fun edit(id: String, name: String? = null, author: String? = null, license: String? = null, description: String? = null) =
        update(id) { it.copy(name = name ?: it.name, author = author ?: it.author, license = license ?: it.license, description = description ?: it.description) }

    fun delete(id: String) { packs.file(id).delete() }

    /** A sprite [item] of pack [e] as a My sprites entry, for placing it without importing the pack. */
    fun spriteEntry(e: Entry, item: PackFormat.Item.Symbols): MySpritesStore.Entry {
        val p = packs.read(e.file)
        val i = p?.items?.indexOf(item) ?: -1
        return MySpritesStore.Entry("${e.id}#$i", item.name, item, PackFormat.filesOf(item.media, p?.files.orEmpty()), e.file, p?.icons?.get(i))
    }

    private fun update(id: String, f: (PackFormat.Pack) -> PackFormat.Pack) {
        val p = packs.read(packs.file(id)) ?: return
        packs.write(id, f(p))
    }
}
