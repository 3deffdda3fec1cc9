/*
 * Wraps a MyPacksStore kept in my_packs under the files directory, raising a Compose-observed
 * version after each change so views reload. Unlike MyLights, every call except list throws
 * IllegalStateException through requireStore when init has not run. Exceptions from the store
 * propagate to the caller and skip the version bump.
 */
package app.dalririx.data

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import app.dalririx.format.MyPacksStore
import app.dalririx.format.MySpritesStore
import app.dalririx.format.PackFormat
import java.io.File

/**
 * Фасад «Моих паков». [add] не глушит исключения [MyPacksStore.add].
 */
object MyPacks {

    private var store: MyPacksStore? = null
    private val versionState = mutableIntStateOf(0)
    val version: Int get() = versionState.intValue
    private fun setVersion(v: Int) { versionState.intValue = v }

    fun init(context: Context) {
        if (store == null) store = MyPacksStore(File(context.filesDir, "my_packs"))
    }

    private fun requireStore(): MyPacksStore =
        store ?: error("MyPacks.init не вызван")

    /**
     * Both a missing init and store failures give an empty list, never an exception.
     */
    fun list(): List<MyPacksStore.Entry> = runCatching { requireStore().list() }.getOrElse { emptyList() }

    /** See [MyPacksStore.add]. */
    fun add(bytes: ByteArray, cover: ByteArray? = null): String {
        // version rises only after add succeeds, so a failed import triggers no reload.
        val id = requireStore().add(bytes, cover)
        setVersion(version + 1)
        return id
    }

    /**
     * cover is passed through as-is, including null.
     */
    fun setCover(id: String, cover: ByteArray?) {
        requireStore().setCover(id, cover)
        setVersion(version + 1)
    }

    /** See [MyPacksStore.edit] — тонкая прокладка под UI-триггер version. */
    fun edit(id: String, name: String? = null, author: String? = null, license: String? = null, description: String? = null) {
        // All nullable fields are forwarded unchanged to the store.
        requireStore().edit(id, name, author, license, description)
        setVersion(version + 1)
    }

    fun delete(id: String) {
        // An exception from the store leaves version untouched.
        requireStore().delete(id)
        setVersion(version + 1)
    }

    /** См. [MyPacksStore.spriteEntry]. */
    fun spriteEntry(e: MyPacksStore.Entry, item: PackFormat.Item.Symbols): MySpritesStore.Entry =
        requireStore().spriteEntry(e, item)
}
