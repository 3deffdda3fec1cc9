/*
 * Keeps animation projects as files in app-private storage and lists them quickly from a JSON
 * index that is refreshed only for files whose timestamp or size changed. Saving moves media into
 * a content-addressed store named by SHA-1 and writes the project as a thin file of references,
 * going through a temp file, a rate-limited .bak and a rename. Loading reverses this by reading
 * the referenced blobs back in. The index map, the per-file encoding caches and the open results
 * are shared state guarded by the repository's own monitor. A blob is deleted only when no project
 * or lesson references it and it is over an hour old.
 */
package app.dalririx.data

import android.content.Context
import android.net.Uri
import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr
import app.dalririx.core.learn.Examples
import app.dalririx.core.model.Document
import app.dalririx.format.AnixFormat
import java.io.File
import java.util.WeakHashMap

/** Файловое хранилище проектов с индексом (без полного чтения файлов на каждом сборе списка). */
class ProjectRepository(private val context: Context) {
    /** Папка кэша приложения. */
    val cacheDir: File get() = context.cacheDir

    /** Папки проектов и учебных уроков. */
    private val dir get() = File(context.filesDir, "projects").apply { mkdirs() }
    /**
     * Lesson files live apart from projects, so list() never shows them and save() never indexes
     * them.
     */
    private val learnDir get() = File(context.filesDir, "learn").apply { mkdirs() }
    fun learnFile(id: String) = File(learnDir, "$id.stoon")

    /**
     * Готовит урок к запуску. Без перезапуска открывает сохранённый файл урока,
     * перезапуск пересобирает проект с чистого листа.
     */
    fun openLearn(id: String, restart: Boolean, build: () -> app.dalririx.core.model.Document): File {
        val f = learnFile(id)
        // Without a restart, an existing lesson file is returned untouched, with the learner's
        // progress kept.
        if (!restart && f.exists()) return f
        // On restart, the old backup and encoding cache are dropped so neither outlives the
        // rebuilt document.
        backupOf(f).delete()
        synchronized(this) { writeCaches.remove(f.path) }
        save(f, AnixFormat.Project(build()))
        return f
    }

    fun hasLearn(id: String) = learnFile(id).exists()
    private val indexFile get() = File(context.filesDir, "projects_index.json")
    /** Индекс кэш списка файлов: чтобы не открывать каждый файл ради названия. */
    private val cache = HashMap<String, Cached>()
    /**
     * Set once per repository instance; loadIndex() reads the index file at most once.
     */
    private var indexLoaded = false
    /**
     * modified and size are the file's values when info was read; list() compares both to decide
     * whether to re-read.
     */
    private data class Cached(val modified: Long, val size: Long, val info: ProjectInfo)

    /** Список из кэша без обращения к файлам (для мгновенного показа). */
    @Synchronized
    fun cachedList(): List<ProjectInfo> {
        loadIndex()
        /**
         * Missing files are filtered out here but left in the cache; only list() prunes them.
         */
        return cache.values.map { it.info }.filter { it.file.exists() }.sortedByDescending { it.modified }
    }

    @Synchronized
    fun list(): List<ProjectInfo> {
        loadIndex()
        val files = dir.listFiles { f -> AnixFormat.isProjectExt(f.extension) } ?: emptyArray()
        val seen = files.map { it.path }.toSet()
        // Index entries for files no longer in the folder are dropped.
        cache.keys.retainAll(seen)
        for (f in files) {
            val cached = cache[f.path]
            // Skips reading a file only if both its timestamp and length still match the cached
            // values.
            if (cached != null && cached.modified == f.lastModified() && cached.size == f.length()) continue
            // A file whose header cannot be read is skipped and gets no cache entry, so it does
            // not appear in the list.
            val info = runCatching { AnixFormat.readInfo(f) }.getOrNull() ?: continue
            cache[f.path] = Cached(f.lastModified(), f.length(),
                ProjectInfo(f, info.name, info.width, info.height, info.fps, f.lastModified(), info.importedFromFla))
        }
        saveIndex()
        // Подчищаем черновики уроков с префиксом lesson-.
        runCatching { learnDir.listFiles { f -> f.name.startsWith("lesson-") }?.forEach { it.delete() } }
        // Every full listing also runs media garbage collection, and its errors are swallowed.
        runCatching { cleanMediaStore() }
        return cache.values.map { it.info }.sortedByDescending { it.modified }
    }

    /** Превью проекта; null, если прочитать его не удалось. */
    fun preview(f: File): ByteArray? = runCatching { AnixFormat.readPreview(f) }.getOrNull()

    fun create(name: String, width: Int, height: Int, fps: Int): File {
        // The new document takes its background and onion-skin counts from the current app
        // settings.
        val doc = Document.new(name, width, height, fps, AppSettings.newBackground)
            .copy(onionBefore = AppSettings.onionBefore, onionAfter = AppSettings.onionAfter)
        val f = uniqueFile(name)
        save(f, AnixFormat.Project(doc))
        return f
    }

    // --- медиа как отдельные файлы ---------------------------------
    /** Содержимое-адресная папка медиа: одинаковые фото и звуки хранятся один раз. */
    private val mediaDir get() = File(context.filesDir, "media_store").apply { mkdirs() }

    /**
     * ByteArray keys compare by identity, so a hit means this exact array was stored or loaded
     * before and its hash need not be recomputed; weak keys let the entry go once the array is
     * unreachable.
     */
    private val known = WeakHashMap<ByteArray, String>()

    @Synchronized
    private fun remember(b: ByteArray, key: String) { known[b] = key }

    /** Сохраняет blob под именем по sha1; уже сохранённое не перезаписывает. */
    private fun store(path: String, bytes: ByteArray): String {
        // The shortcut is taken only if the blob is still on disk; otherwise the bytes are hashed
        // again.
        synchronized(this) { known[bytes] }?.let { k ->
            val f = File(mediaDir, k)
            if (f.exists()) { touch(f); return k }
        }
        val digest = java.security.MessageDigest.getInstance("SHA-1").digest(bytes)
        // The extension is taken from the media path, lowercased, reduced to letters and digits
        // and cut to 5 characters: "img/cat.PNG" gives "png", while "a.tar-gz" gives "targz". A
        // path without a dot, or with nothing usable after it, gives "bin".
        val ext = path.substringAfterLast('.', "bin").lowercase()
            .filter { it.isLetterOrDigit() }.take(5).ifEmpty { "bin" }
        // Key is 40 hex characters of the SHA-1 plus the extension, so equal content with the same
        // extension maps to one file.
        val key = digest.joinToString("") { "%02x".format(it) } + "." + ext
        val target = File(mediaDir, key)
        // A blob is rewritten when it is missing or its length differs from the bytes, for example
        // when an earlier write was cut short.
        if (!target.exists() || target.length() != bytes.size.toLong()) {
            val tmp = File(mediaDir, "$key.tmp")
            // Written to a .tmp and synced first, so the final name only ever points at a complete
            // blob.
            tmp.outputStream().use { it.write(bytes); it.fd.sync() }
            // If the rename fails, for example because the target exists, the target is deleted
            // and the rename is tried once more.
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        } else touch(target)
        remember(bytes, key)
        return key
    }

    /**
     * Reuse refreshes the timestamp so cleanMediaStore's one-hour age rule does not remove a blob
     * that was just referenced again.
     */
    private fun touch(f: File) {
        // Обновляем время не чаще раза в 10 минут.
        if (System.currentTimeMillis() - f.lastModified() > 600_000L)
            // Rate-limited to once every 10 minutes (600,000 ms) to avoid a metadata write on
            // every save.
            f.setLastModified(System.currentTimeMillis())
    }

    /**
     * GC content-addressed хранилища: удаляет медиа, на которые не ссылается
     * ни один проект или урок на диске, но только старее часа.
     */
    fun cleanMediaStore() {
        // Set of blob keys referenced by any project or lesson file.
        val live = HashSet<String>()
        // Ссылки собираем и из проектов, и из уроков.
        val sources = (dir.listFiles { f -> AnixFormat.isProjectExt(f.extension) } ?: emptyArray()).toList() +
            (learnDir.listFiles { f -> AnixFormat.isProjectExt(f.extension) } ?: emptyArray()).toList()
        for (src in sources) {
            // Не удалось прочитать ссылки — ничего не удаляем.
            val refs = runCatching { AnixFormat.readMediaRefs(src) }.getOrNull() ?: return
            live.addAll(refs.values)
        }
        // Only blobs older than one hour (3,600,000 ms) are removed, which protects blobs stored
        // by a save whose project file is not yet renamed into place.
        val cutoff = System.currentTimeMillis() - 3_600_000L
        mediaDir.listFiles()?.forEach { f ->
            if (f.name !in live && f.lastModified() < cutoff) f.delete()
        }
    }

    /** Разводка диска по трём карманам: проекты, медиа, кэш. */
    fun storage(): Storage {
        // Top-level files in the project folder, so leftover .bak and .tmp files count toward
        // projects.
        val projects = dir.listFiles()?.sumOf { it.length() } ?: 0L
        val media = mediaStoreBytes()
        // The cache is walked recursively, unlike the flat sums for projects and media.
        val cache = cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        return Storage(projects, media, cache)
    }

    data class Storage(val projects: Long, val media: Long, val cache: Long)

    /** Чистит кэш и недописанные .tmp проектов. */
    fun clearCache() {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        /**
         * Only .tmp files in the project folder are removed; those in the lesson folder stay.
         */
        dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    /** Размер content-addressed хранилища медиа. */
    fun mediaStoreBytes(): Long = mediaDir.listFiles()?.sumOf { it.length() } ?: 0

    /** Самодостаточная копия проекта для обмена: медиа внутри архива. */
    fun portableBytes(f: File): ByteArray {
        // load() has already inlined every referenced blob, so the copy does not depend on this
        // device's media_store.
        val p = load(f)
        return java.io.ByteArrayOutputStream().also { writePortable(p, it) }.toByteArray()
    }

    /** Потоковый вариант: пишет самодостаточный проект прямо в переданный поток. */
    fun writePortable(project: AnixFormat.Project, out: java.io.OutputStream) {
        // Rebuilt from document, media, preview and import report only, leaving out the reference
        // map so media travel inside the stream.
        val inline = AnixFormat.Project(project.document, project.media, project.preview, project.importReport)
        AnixFormat.write(inline, out)
    }

    /** Сохраняет медиа отдельными файлами в media_store, а проект — тонким файлом со ссылками. */
    fun save(f: File, project: AnixFormat.Project) {
        // кэш кодирования, свой для каждого файла
        val wc = synchronized(this) { writeCaches.getOrPut(f.path) { AnixFormat.WriteCache() } }
        // Existing references are kept, and each inline media entry is stored and replaces its
        // reference with the blob key.
        val refs = HashMap(project.mediaRefs)
        for ((path, bytes) in project.media) refs[path] = store(path, bytes)
        val tmp = File(f.parentFile, f.name + ".tmp")
        // Буферизованная запись; sync перед переименованием: после rename данные уже на диске.
        java.io.FileOutputStream(tmp).use { fos ->
            val bo = java.io.BufferedOutputStream(fos)
            // Locking the cache stops two saves of the same path from using it at once.
            synchronized(wc) {
                AnixFormat.write(AnixFormat.Project(project.document, emptyMap(), project.preview, project.importReport, refs), object : java.io.FilterOutputStream(bo) {
                    // Forwarded to the buffered stream directly instead of FilterOutputStream's
                    // byte-by-byte default.
                    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                    // Closing flushes the buffer and syncs the descriptor before fos.use closes
                    // the file, so the temp data is on disk before the rename.
                    override fun close() { bo.flush(); fos.fd.sync() }
                }, cache = wc)
            }
        }
        // Бэкап последнего рабочего состояния перед заменой; пишем не чаще раза в 2 минуты.
        val bak = File(f.parentFile, f.name + ".bak")
        // A .bak is taken only when the file exists and the last backup is over two minutes
        // (120,000 ms) old, so it holds an earlier state, not the one being written.
        if (f.exists() && System.currentTimeMillis() - bak.lastModified() > 120_000L)
            runCatching { f.copyTo(bak, overwrite = true) }
        // The rename replaces the project in one step; if it fails, the old file is deleted and
        // the rename is tried again.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        // Индекс обновляем только для проектов нашей папки
        if (f.parentFile?.path == dir.path) synchronized(this) {
            cache[f.path] = Cached(f.lastModified(), f.length(),
                ProjectInfo(f, project.document.name, project.document.width, project.document.height, project.document.fps, f.lastModified(), project.importReport != null))
        }
    }

    /** Сбрасывает кэш кодирования файла. */
    fun forgetWriteCache(f: File) { synchronized(this) { writeCaches.remove(f.path) } }

    private val writeCaches = HashMap<String, AnixFormat.WriteCache>()

    fun delete(f: File) {
        f.delete()
        backupOf(f).delete()
        // saveIndex() is called here because, unlike save(), delete drops an entry that list()
        // would otherwise keep until its next scan.
        synchronized(this) { cache.remove(f.path); writeCaches.remove(f.path); saveIndex() }
    }

    /** Переименование = смена имени документа. */
    fun rename(f: File, newName: String): File {
        val p = load(f)
        // Writes to the same path, so the file name stays unchanged and only the document name and
        // index entry change.
        save(f, AnixFormat.Project(p.document.copy(name = newName), p.media, p.preview, p.importReport))
        return f
    }

    /** Новый проект из готового документа. */
    fun createFrom(doc: Document): File {
        val f = uniqueFile(doc.name)
        save(f, AnixFormat.Project(doc))
        return f
    }

    /** A first project for a new user: the first example, as an ordinary project of the list. */
    fun createStarterProject(): File = createFrom(Examples.ALL.first().build())

    /** Дублирует проект под новым именем. */
    fun duplicate(f: File): File {
        val p = load(f)
        // The suffix follows the app language; uniqueFile then adds a number if that name is
        // taken.
        val copyName = p.document.name + L(" copy", " копия")
        val copy = uniqueFile(copyName)
        save(copy, AnixFormat.Project(p.document.copy(name = copyName), p.media, p.preview, p.importReport))
        return copy
    }

    /** Файл резервной копии рядом с проектом. */
    private fun backupOf(f: File) = File(f.parentFile, f.name + ".bak")

    /** Что происходило при открытии: откуда взят проект (с диска/бэкапа). */
    class Opened(val project: AnixFormat.Project, val fromBackup: Boolean)
    /**
     * Results of open() held until takeOpened() collects them, keyed by path.
     */
    private val preloaded = HashMap<String, Opened>()
    /** Время разбора последнего open по пути (мс). */
    private val openMs = HashMap<String, Long>()
    fun lastOpenMs(f: File) = synchronized(this) { openMs[f.path] }

    /**
     * Открытие с самовосстановлением: основной файл не читается — берём .bak,
     * который может быть не самым свежим.
     */
    fun open(f: File): Opened {
        val t = System.nanoTime()
        // Any failure reading the main file falls back to the .bak next to it.
        val res = try { Opened(load(f), false) } catch (e: Exception) {
            val bak = backupOf(f)
            if (!bak.exists()) throw e
            // If the backup fails too, the original error is thrown, not the backup's.
            try { Opened(load(bak), true) } catch (_: Exception) { throw e }
        }
        synchronized(this) {
            preloaded[f.path] = res
            // Elapsed time including any fallback, converted from nanoseconds to milliseconds.
            openMs[f.path] = (System.nanoTime() - t) / 1_000_000
        }
        return res
    }
    // open() кладёт результат в preloaded — сразу забираем его обратно.
    fun takeOpened(f: File): Opened = synchronized(this) { preloaded.remove(f.path) }
        ?: open(f).also { synchronized(this) { preloaded.remove(f.path) } }

    /** Читает проект и подставляет медиа из media_store по ссылкам. */
    fun load(f: File): AnixFormat.Project {
        val p = f.inputStream().buffered().use { AnixFormat.read(it) }
        // Files without references carry all media inline and need no lookup.
        if (p.mediaRefs.isEmpty()) return p
        val full = p.media.toMutableMap()
        for ((path, key) in p.mediaRefs) {
            // References that point outside the store or to a missing blob are skipped, leaving
            // that media path absent.
            val blob = mediaBlob(key) ?: continue
            if (blob.exists()) {
                // Loaded arrays are remembered so a later save of the same unmodified array skips
                // hashing.
                val bytes = blob.readBytes(); full[path] = bytes; remember(bytes, key)
            }
        }
        return AnixFormat.Project(p.document, full, p.preview, p.importReport)
    }

    /** Файл медиа по ключу ссылки; null, если ключ указывает за пределы media_store. */
    private fun mediaBlob(key: String): File? {
        val base = mediaDir.canonicalFile
        // Canonical paths resolve ".." and links: a key like "../x" lands outside the base and
        // yields null.
        val blob = File(base, key).canonicalFile
        return if (blob.path.startsWith(base.path + File.separator)) blob else null
    }

    private fun loadIndex() {
        if (indexLoaded) return
        // Set before reading, so a missing or broken index is not retried on later calls.
        indexLoaded = true
        try {
            val arr = Json.parse(indexFile.readText()) as? JsonValue.Arr ?: return
            for (v in arr.list) {
                try {
                    val o = v as JsonValue.Obj
                    // An entry without a path is skipped.
                    val file = File(o.str("path") ?: error(L("no path", "нет пути")))
                    val modified = (o["modified"] as? JsonValue.Num)?.value?.toLong() ?: 0L
                    val size = (o["size"] as? JsonValue.Num)?.value?.toLong() ?: 0L
                    val info = ProjectInfo(
                        file,
                        o.str("name") ?: file.nameWithoutExtension,
                        (o["width"] as? JsonValue.Num)?.value?.toInt() ?: 0,
                        (o["height"] as? JsonValue.Num)?.value?.toInt() ?: 0,
                        (o["fps"] as? JsonValue.Num)?.value?.toInt() ?: 0,
                        modified,
                        (o["imp"] as? JsonValue.Bool)?.value ?: error(L("old index entry", "старая запись списка")),
                    )
                    cache[file.path] = Cached(modified, size, info)
                } catch (_: Exception) { /* битая запись индекса — пропускаем */ }
            }
        } catch (_: Exception) { /* индекса нет или он битый — пересобираем */ }
    }

    /**
     * Write errors are swallowed; the index is only a speed-up and is rebuilt by list().
     */
    private fun saveIndex() = runCatching {
        val arr = jsonArr(cache.values.map {
            JsonValue.Obj()
                .put("path", it.info.file.path)
                .put("modified", it.modified)
                .put("size", it.size)
                .put("name", it.info.name)
                .put("width", it.info.width)
                .put("height", it.info.height)
                .put("fps", it.info.fps)
                .put("imp", it.info.importedFromFla)
        })
        indexFile.writeText(arr.encode())
    }

    /** Импортирует внешний проект копией в папку проектов. */
    fun openExternal(uri: Uri): Pair<File, String?> {
        // A null stream from the resolver throws here, and nothing is saved.
        val p = context.contentResolver.openInputStream(uri)!!.use { AnixFormat.read(it) }
        val f = uniqueFile(p.document.name)
        // The imported project, including inline media, goes through save(), so its media land in
        // media_store.
        save(f, p)
        return f to p.importReport
    }

    private fun uniqueFile(name: String): File {
        // Characters other than letters, digits, underscore, space and hyphen become "_":
        // "My/Clip" gives "My_Clip". A blank name gets the localized default.
        val safe = name.replace(Regex("[^\\p{L}\\p{N}_ -]"), "_").ifBlank { L("Project", "Проект") }
        var f = File(dir, "$safe.stoon"); var i = 2
        // Taken names get a counter starting at 2: "My_Clip 2.stoon", then "My_Clip 3.stoon".
        while (f.exists()) { f = File(dir, "$safe $i.stoon"); i++ }
        return f
    }
}
