/*
 * Wraps a MyLightsStore kept in my_lights under the files directory and bumps a Compose-observed
 * counter after every change, so views that read version recompose and reload the list. Before
 * init every call quietly does nothing: list returns empty, save returns null and importItems
 * returns 0, yet version still grows.
 */
package app.dalririx.data

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import app.dalririx.core.model.LightElement
import app.dalririx.format.MyLightsStore
import app.dalririx.format.PackFormat
import java.io.File

/**
 * Хранилище «Моих источников света». Создаётся в [init] один раз.
 * [version] — счётчик-триггер рекомпозиции для представлений.
 */
object MyLights {

    private var store: MyLightsStore? = null

    /**
     * Версию держим внутри state-холдера, а не в самом object: обычное
     * статическое поле Compose не отслеживает.
     */
    private val versionState = mutableIntStateOf(0)
    /**
     * Reading this during composition subscribes the caller to versionState.
     */
    val version: Int get() = versionState.intValue
    private fun setVersion(v: Int) { versionState.intValue = v }

    fun init(context: Context) {
        if (store == null) store = MyLightsStore(File(context.filesDir, "my_lights"))
    }

    /**
     * Any exception from the store is swallowed and turned into an empty list.
     */
    fun list(): List<MyLightsStore.Entry> = runCatching { store?.list() }.getOrNull().orEmpty()

    fun save(name: String, light: LightElement, id: String? = null): String? {
        val r = store?.save(name, light, id)
        // The bump happens after the store call returns; if the store throws, version stays
        // unchanged.
        setVersion(version + 1)
        return r
    }

    fun rename(id: String, name: String) { store?.rename(id, name); setVersion(version + 1) }

    fun delete(id: String) { store?.delete(id); setVersion(version + 1) }

    /** Импорт источников света из пака; → сколько добавлено. */
    fun importItems(items: List<PackFormat.Item.Light>): Int {
        // Returns 0 when init has not run.
        val n = store?.importItems(items) ?: 0
        setVersion(version + 1)
        return n
    }
}
