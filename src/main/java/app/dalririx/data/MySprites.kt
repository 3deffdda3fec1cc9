/*
 * Wraps one MySpritesStore in filesDir/my_sprites so every screen shares the same sprite list.
 * init must run first: save, rename, delete, importPack and exportPack throw through s() without
 * it, while list and count fall back to empty and zero. Each change goes to the store first, and
 * only then is the Compose-observed version bumped, so any composable that reads version rebuilds
 * after a successful change.
 */
package app.dalririx.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import app.dalririx.core.editor.ProLimits
import app.dalririx.format.MySpritesStore
import app.dalririx.format.PackFormat
import java.io.File

/**
 * Глобальное состояние «Мои спрайты» — хранилище в filesDir, доступное из
 * любых экранов. Version меняется всегда, когда список изменился: экраны
 * и диалоги читают его в композиции и пересобираются сами.
 */
object MySprites {

    private var store: MySpritesStore? = null

    /** +1 на любое изменение списка — рекомпозиция без ручных коллбэков. */
    var version by mutableIntStateOf(0)
        private set

    /**
     * Throws IllegalStateException with this message when store is still null.
     */
    private fun s() = checkNotNull(store) { "MySprites.init не вызван" }

    /** Идемпотентно: повторный вызов ничего не делает. */
    fun init(context: Context) {
        if (store == null) store = MySpritesStore(File(context.filesDir, "my_sprites"))
    }

    /**
     * runCatching also turns errors thrown by the store into an empty list or zero, not only a
     * missing init.
     */
    fun list(): List<MySpritesStore.Entry> = runCatching { s().list() }.getOrElse { emptyList() }
    fun count(): Int = runCatching { s().count() }.getOrDefault(0)

    fun save(name: String, item: PackFormat.Item.Symbols, files: Map<String, ByteArray>,
             icon: ByteArray?): String {
        // If the store throws, version is not bumped.
        val id = s().save(name, item, files, icon)
        version++
        return id
    }

    fun rename(id: String, name: String) {
        s().rename(id, name)
        version++
    }

    fun delete(id: String) {
        s().delete(id)
        version++
    }

    /** Импорт пака: без Pro остаток лимита (5) считается в фасаде — store остаётся простой. */
    fun importPack(bytes: ByteArray): Pair<Int, List<String>> {
        // Null means no cap; otherwise it is the free slots, e.g. 3 saved gives 2, and 7 saved
        // gives -2 clamped to 0.
        val free = if (ProLimits.pro) null else (5 - count()).coerceAtLeast(0)
        // The bump happens whenever importPack returns, even if it added nothing.
        return s().importPack(bytes, free).also { version++ }
    }

    fun exportPack(ids: List<String>, name: String, author: String = "",
                   license: String = PackFormat.License.ATTRIBUTION.id,
                   description: String = ""): ByteArray =
        s().exportPack(ids, name, author, license, description = description)
}
