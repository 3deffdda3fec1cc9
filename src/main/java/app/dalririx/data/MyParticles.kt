/*
 * Wraps a MyParticlesStore kept in my_particles under the files directory and raises a
 * Compose-observed version after each change so views reload. Every call except list needs init
 * first and otherwise throws IllegalStateException. Failures from the store propagate and skip the
 * bump.
 */
package app.dalririx.data

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import app.dalririx.format.MyParticlesStore
import app.dalririx.format.PackFormat
import java.io.File

/**
 * Хранилище «Моих шлейфов». Создаётся в [init] один раз.
 */
object MyParticles {

    private var store: MyParticlesStore? = null

    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    private fun setVersion(v: Int) { versionState.intValue = v }

    fun init(context: Context) {
        if (store == null) store = MyParticlesStore(File(context.filesDir, "my_particles"))
    }

    private fun requireStore(): MyParticlesStore =
        store ?: error("MyParticles.init не вызван")

    /**
     * A missing init or a store failure gives an empty list.
     */
    fun list(): List<MyParticlesStore.Entry> = runCatching { requireStore().list() }.getOrElse { emptyList() }

    fun save(
        name: String,
        item: PackFormat.Item.Particles,
        files: Map<String, ByteArray>,
        id: String? = null,
    ): String {
        // Returns whatever id the store reports, whether or not one was passed in.
        val newId = requireStore().save(name, item, files, id)
        setVersion(version + 1)
        return newId
    }

    fun rename(id: String, name: String) {
        // version rises only if rename returns normally.
        requireStore().rename(id, name); setVersion(version + 1)
    }

    fun delete(id: String) {
        requireStore().delete(id); setVersion(version + 1)
    }

    /** Импорт шлейфов из пака; см. [MyParticlesStore.importPack]. */
    fun importPack(bytes: ByteArray): Pair<Int, List<String>> {
        // The store's result is returned unchanged; version is raised only after a successful
        // import.
        val r = requireStore().importPack(bytes)
        setVersion(version + 1)
        return r
    }
}
