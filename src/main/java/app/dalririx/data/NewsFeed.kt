/*
 * Fetches news and the latest app version from the license server's feed on a background thread,
 * stores the raw body in the "news" prefs, and parses it into Compose state on the main thread.
 * init restores the cached body and flags; refresh and chooseEnabled do nothing until init has set
 * prefs. The derived getters combine enabled, latest compared with the installed versionName,
 * dismissed and seen into the banner and unread indicators.
 */
package app.dalririx.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dalririx.core.i18n.I18n
import app.dalririx.core.i18n.Lang
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.util.Versions
import app.dalririx.license.LicenseApi
import app.dalririx.license.LicenseManager

/**
 * Лента новостей и проверка обновлений APK. Источник — сервер лицензий
 * (GET /app/feed). Кэш кладётся в prefs: новости видны офлайн.
 *
 * Обновления — только ссылка на загрузку, установка руками.
 */
object NewsFeed {

    class Item(val id: String, val date: String, val title: String,
               val summary: String, val body: String, val url: String)

    private var prefs: SharedPreferences? = null
    /**
     * Stays "0.0.0" when versionName is null or the lookup throws, so any newer server version
     * counts as an update.
     */
    private var current = "0.0.0"
    private val main = Handler(Looper.getMainLooper())

    var items by mutableStateOf<List<Item>>(emptyList()); private set
    var latest by mutableStateOf<String?>(null); private set
    var downloadUrl by mutableStateOf(""); private set
    var enabled by mutableStateOf(true); private set
    /**
     * Ids of items the user has marked read; unread counts loaded items whose id is not in this
     * set.
     */
    private var seen by mutableStateOf<Set<String>>(emptySet()); private set
    private var dismissed by mutableStateOf<String?>(null); private set
    var checking by mutableStateOf(false); private set

    val updateAvailable: Boolean
        get() = enabled && latest != null && Versions.newer(latest!!, current)
    /**
     * Hidden only for the exact version dismissed; a different latest shows the banner again.
     */
    val showBanner: Boolean
        get() = updateAvailable && latest != dismissed
    val unread: Int get() = if (enabled) items.count { it.id !in seen } else 0
    val hasNew: Boolean get() = unread > 0 || showBanner

    fun init(context: Context) {
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("news", Context.MODE_PRIVATE)
        prefs = p
        current = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
        } catch (e: Exception) { "0.0.0" }
        enabled = p.getBoolean("enabled", true)
        seen = p.getStringSet("seen", emptySet())?.toSet() ?: emptySet()
        dismissed = p.getString("dismissed", null)
        // Parse errors in the cached body are swallowed inside apply.
        p.getString("feed", null)?.let(::apply) // кэш — новости видны до первой сети
    }

    /** Выкл — ни запросов, ни индикаторов. */
    fun chooseEnabled(on: Boolean) {
        enabled = on
        prefs?.edit()?.putBoolean("enabled", on)?.apply()
        // Switching off keeps items, but unread, updateAvailable and showBanner then read as off
        // through enabled.
        if (on) refresh()
    }

    fun markRead() {
        // Replaces the set instead of adding to it, so ids no longer in the feed drop out.
        seen = items.map { it.id }.toSet()
        prefs?.edit()?.putStringSet("seen", seen)?.apply()
    }

    fun dismissBanner() {
        dismissed = latest
        prefs?.edit()?.putString("dismissed", latest)?.apply()
    }

    /** Не чаще суток либо при смене языка; refresh(force) — без учёта интервала. */
    fun refresh(force: Boolean = false) {
        val p = prefs ?: return
        // checking is only changed on the main thread, so a second call during a fetch returns
        // here.
        if (!enabled || checking) return
        val lang = if (I18n.lang == Lang.RU) "ru" else "en"
        val lastFetch = p.getLong("last", 0L)
        // E.g. last fetch 10 hours ago in the same language returns early; a language switch or
        // force fetches at once.
        if (!force && System.currentTimeMillis() - lastFetch < DAY_MS &&
            p.getString("lang", null) == lang) return
        checking = true
        Thread {
            // Any failure gives null: checking is reset, and the cached feed and timestamp stay
            // unchanged.
            val body = try {
                LicenseApi { LicenseManager.serverUrl }.call("GET", "/app/feed").encode()
            } catch (e: Exception) { null }
            main.post {
                checking = false
                if (body != null) {
                    // The body and timestamp are stored whenever the request returns one, before
                    // apply parses it.
                    p.edit().putString("feed", body)
                        .putLong("last", System.currentTimeMillis())
                        .putString("lang", lang).apply()
                    apply(body)
                }
            }
        }.start()
    }

    private fun apply(body: String) {
        try {
            val root = Json.parse(body) as? JsonValue.Obj ?: return
            // Entries without an id or title are dropped; the other fields default to empty
            // strings.
            items = root.arr("news")?.list.orEmpty().mapNotNull { v ->
                val o = v as? JsonValue.Obj ?: return@mapNotNull null
                Item(o.str("id") ?: return@mapNotNull null,
                    o.str("date") ?: "", o.str("title") ?: return@mapNotNull null,
                    o.str("summary") ?: "", o.str("body") ?: "", o.str("url") ?: "")
            }
            // A missing app object sets latest to null, which turns off updateAvailable.
            val app = root.obj("app")
            latest = app?.str("latest")
            downloadUrl = app?.str("url") ?: ""
        } catch (e: Exception) {
        }
    }

    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24 * 3_600_000L
}
