/*
 * Holds the app's licensing state as observable Compose values and keeps it in SharedPreferences
 * so the license mode can be computed offline at start. Account, contest and license actions go
 * through action, which serialises them on one mutex, toggles busy and turns exceptions into
 * lastError and lastErrorCode. authed supplies an access token and refreshes the session once when
 * the server rejects it. Accepted leases are always checked locally against the cached keys and
 * anchor the clock used by now() and mode. init must run first, because most members read prefs,
 * keys or app.
 */
package app.dalririx.license

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonObj
import app.dalririx.core.license.Lease
import app.dalririx.core.license.LeaseVerifier
import app.dalririx.core.license.LicenseClock
import app.dalririx.core.license.LicenseLogic
import app.dalririx.core.license.LicenseMode
import app.dalririx.license.refreshMe as fetchMe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Licensing state and server calls. The lease and account email survive
 * restarts (SharedPreferences), so the license state is known without
 * network; the refresh token is stored sealed by SecretBox.
 */
object LicenseManager {
    /**
     * The URL is supplied as a lambda, so each call reads serverUrl afresh and picks up a changed
     * debug server without rebuilding the client.
     */
    internal val api = LicenseApi { serverUrl }
    internal lateinit var prefs: SharedPreferences
    private lateinit var app: Context
    private val lock = Mutex()

    /**
     * Access token kept only in memory; accessExp is its expiry in unix seconds, already shortened
     * by a 60 s margin in saveSession.
     */
    internal var access: String? = null
    internal var accessExp: Long = 0L
    /**
     * Counts failed network or server attempts; acceptLease resets it to 0.
     */
    internal var failures: Int = 0
    private var autoJob: Job? = null

    var email: String? by mutableStateOf(null); internal set
    var emailVerified by mutableStateOf(false); internal set
    var deviceId: String? by mutableStateOf(null); private set
    var lease: Lease? by mutableStateOf(null); private set
    var revoked by mutableStateOf(false); private set
    var needsLogin by mutableStateOf(false); internal set // oturum süresi doldu
    var lastSync: Long by mutableStateOf(0L); private set // unix sn
    var lastError: String? by mutableStateOf(null); internal set // anlaşılır mesaj
    var lastErrorCode: String? by mutableStateOf(null); internal set
    var busy by mutableStateOf(false); private set
    internal var tick by mutableStateOf(0)

    val loggedIn: Boolean get() = email != null

    // In release the base is always the official server; in debug builds
    // the developer may point to another server.
    val isDebuggable: Boolean get() =
        ::app.isInitialized && (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Before init, isDebuggable is false, so prefs is not touched and the fixed base URL is
     * returned.
     */
    val serverUrl: String get() {
        val dbg = if (isDebuggable) prefs.getString("debug_server", null) else null
        return dbg?.takeIf { it.isNotBlank() } ?: "https://license-server.example"
    }

    /**
     * Runs once: a second call returns early because prefs is already set. Steps are ordered
     * because isDebuggable needs app, trustedKeys needs prefs, and verifyLocal needs keys.
     */
    fun init(context: Context) {
        if (::prefs.isInitialized) return
        app = context.applicationContext
        prefs = app.getSharedPreferences("symotoon_license", Context.MODE_PRIVATE)
        email = prefs.getString("email", null)
        emailVerified = prefs.getBoolean("verified", false)
        deviceId = prefs.getString("device_id", null)
        revoked = prefs.getBoolean("revoked", false)
        needsLogin = prefs.getBoolean("needs_login", false)
        lastSync = prefs.getLong("last_sync", 0L)
        // keys must be filled before the stored lease is checked, or verification would run
        // against an empty key map.
        keys = trustedKeys()
        lease = prefs.getString("lease", null)?.let { verifyLocal(it) }
        // A stored lease that no longer verifies, for example after the key set changed, is
        // deleted, so the next start does not check it again.
        if (lease == null && prefs.getString("lease", null) != null) prefs.edit().remove("lease").apply()
    }

    /** Hile-dayanıklı saat. */
    fun now(): Long {
        // Device clock in seconds, handed to LicenseClock.now together with the highest time seen,
        // the last server anchor and the current elapsed time and boot count.
        val deviceSec = System.currentTimeMillis() / 1000
        val anchor = if (prefs.contains("anchor_server")) LicenseClock.Anchor(
            prefs.getLong("anchor_server", 0), prefs.getLong("anchor_elapsed", 0),
            prefs.getInt("anchor_boot", -1)
        ) else null
        val t = LicenseClock.now(
            deviceSec, prefs.getLong("max_seen", 0), anchor,
            SystemClock.elapsedRealtime(), currentBootCount()
        )
        // The high-water mark is written only when it moves forward by more than 60 s, which
        // limits writes: with 1000 stored, t = 1050 writes nothing and t = 1061 stores 1061.
        if (t > prefs.getLong("max_seen", 0) + 60)
            prefs.edit().putLong("max_seen", t).apply()
        return t
    }

    /**
     * Computed on every read, because now() changes; reading tick lets the one-minute auto-sync
     * loop force observers to re-read it. Before init it reports FREE.
     */
    val mode: LicenseMode get() {
        // reading tick makes observers recompute the mode when it changes
        @Suppress("UNUSED_EXPRESSION") tick
        if (!::prefs.isInitialized) return LicenseMode.FREE
        return LicenseLogic.mode(lease, now(), revoked, needsLogin)
    }
    val isFull: Boolean get() = LicenseLogic.isFull(mode)

    /** Android'in yeniden başlatma sayacı (sıfırlama tespiti için). */
    private fun currentBootCount(): Int =
        try { Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT) }
        catch (_: Exception) { -1 }

    // ── Public key (config + debug server) ───────────────────────────

    // Aktif güvenilir anahtarlar — init'te doldurulan önbellek; doğrulama
    // yalnız bu önbelleği kullanır.
    private var keys: Map<String, String> = emptyMap()

    /**
     * Base keys with blank values are dropped. In debug builds, each stored line of the form
     * name=value is split at its first '=', lines without '=' are skipped, and a debug entry
     * replaces a base entry with the same name.
     */
    private fun trustedKeys(): Map<String, String> {
        val base = LicenseConfig.PUBLIC_KEYS.filterValues { it.isNotBlank() }
        if (!isDebuggable) return base // release'te güven tabanı yalnız sabittir
        val dbg = prefs.getString("debug_keys", null)?.split('\n')
            ?.mapNotNull { it.split('=', limit = 2).let { p -> if (p.size == 2) p[0] to p[1] else null } }
            ?.toMap().orEmpty()
        // debug_server üzerinden /keys yalnız debug derlemesinde alınır
        return base + dbg
    }

    /**
     * Fetches /keys only in debug builds, and only when the cache is empty or was filled for a
     * different server than serverUrl.
     */
    private suspend fun ensureKeys() {
        if (!isDebuggable) return // release: yalnız gömülü anahtarlar
        if (keys.isNotEmpty() && prefs.getString("debug_keys_for", null) == serverUrl) return
        // If the answer has no "keys" object nothing changes; entries whose value is not a string
        // are stored with an empty value.
        io { api.call("GET", "/keys") }.obj("keys")?.let { remote ->
            prefs.edit()
                .putString("debug_keys", remote.map.entries.joinToString("\n") { "${it.key}=${(it.value as? JsonValue.Str)?.value.orEmpty()}" })
                .putString("debug_keys_for", serverUrl).apply()
            keys = trustedKeys() // önbelleği tazele
        }
    }

    /** Dev: sunucu değişince anahtarlar bir sonraki erişimde yeniden çekilir. */
    fun setDebugServer(url: String) {
        if (!isDebuggable) return
        // Trailing slashes are trimmed so request paths such as /keys join without a double slash;
        // the cached remote keys are cleared so ensureKeys fetches them again for the new server.
        prefs.edit().putString("debug_server", url.trim().trimEnd('/'))
            .remove("debug_keys").remove("debug_keys_for").apply()
        keys = trustedKeys() // geçerli taban anahtarlara düşür (taze çekilene kadar)
    }

    /**
     * Checks against the cached keys, a fixed app identifier and this device's key thumbprint; any
     * exception from the verifier is treated as an invalid lease and yields null.
     */
    private fun verifyLocal(jws: String): Lease? = try {
        LeaseVerifier.verify(jws, keys, "symotoon-android", DeviceKey.thumbprint())
    } catch (_: Exception) { null }

    // ── Account ──────────────────────────────────────────────────────

    suspend fun register(email: String, password: String): Boolean = action {
        // A successful register response is stored as a session right away, so the user is signed
        // in without a separate login.
        saveSession(io { api.call("POST", "/auth/register",
            jsonObj("email" to email, "password" to password)) })
        true
    } ?: false

    /** Signs in, then links or renews this device (loginUser). */
    suspend fun login(email: String, password: String): Boolean = action { loginUser(email, password) } ?: false

    /**
     * The server logout runs inside runCatching within action, so its failure is ignored and the
     * local session is always cleared. device_id and the lease are kept, so a linked device keeps
     * its license state after sign-out.
     */
    suspend fun logout() {
        action { runCatching { authed { token -> io { api.call("POST", "/auth/logout", null, token) } } } }
        access = null
        prefs.edit().remove("refresh").remove("email").remove("verified").apply()
        email = null; emailVerified = false
    }

    suspend fun resendVerification(): Boolean = action {
        authed { token -> io { api.call("POST", "/auth/resend-verification", null, token) } }; true
    } ?: false

    /** E-postanın doğrulanmış mı bayrağını sunucudan tazeler. */
    suspend fun refreshMe(): Boolean = action {
        val me = authed { token -> io { api.call("GET", "/me", null, token) } }
        // Set true only when the server sends email_verified as true; a missing user object or
        // field counts as unverified.
        emailVerified = me.obj("user")?.bool("email_verified") == true
        prefs.edit().putBoolean("verified", emailVerified).apply()
        true
    } ?: false

    /** "I have confirmed": asks the server whether the email is confirmed, and for the account's address. */
    suspend fun verifyStatus(): Boolean = action { fetchMe() } ?: false

    fun clearError() { lastError = null; lastErrorCode = null }

    // ── Contest ──────────────────────────────────────────────────────

    data class Contest(
        val state: String, val startsAt: Long, val endsAt: Long, val resultsAt: Long,
        val maxBytes: Long, val canEnter: Boolean, val blocker: String?,
        val entryCode: String?, val entryProject: String?, val winner: Boolean, val note: String?
    )
    var contest: Contest? by mutableStateOf(null); internal set
    var contestProgress by mutableStateOf(0f); internal set

    /**
     * Accepts either a wrapper holding "contest" or the contest object itself. Missing fields fall
     * back to state "before", 0 for times and size, and false for the flags; JSON numbers arrive
     * as doubles and are truncated by toLong.
     */
    internal fun parseContest(res: JsonValue.Obj): Contest {
        val c = res.obj("contest") ?: res
        val entry = c.obj("entry")
        return Contest(
            state = c.str("state") ?: "before",
            startsAt = (c.num("starts_at") ?: 0.0).toLong(),
            endsAt = (c.num("ends_at") ?: 0.0).toLong(),
            resultsAt = (c.num("results_at") ?: 0.0).toLong(),
            maxBytes = (c.num("max_bytes") ?: 0.0).toLong(),
            canEnter = c.bool("can_enter") == true,
            blocker = c.str("blocker"),
            entryCode = entry?.str("code"),
            entryProject = entry?.str("project_name"),
            winner = entry?.bool("winner") == true,
            note = entry?.str("note"),
        )
    }

    /** Signed out too: the contest is then read without a token (refreshContest). */
    suspend fun contestRefresh(): Boolean = action { refreshContest() } ?: false

    /** Sends the project in chunks (ContestEnter.kt); [contestProgress] follows the upload. */
    suspend fun contestEnter(projectName: String, data: ByteArray): Boolean = action { contestEnter(data, projectName) } ?: false

    // ── License actions ───────────────────────────────────────────────

    suspend fun redeem(code: String): Boolean = action {
        // Spaces are stripped from the code, so "AB CD" is sent as "ABCD".
        authed { token -> io { api.call("POST", "/app/keys/redeem", jsonObj("key" to code.replace(" ", "")), token) } }
        // After a redeem, the device is activated straight away so a lease is fetched. If that
        // activation fails, the call returns false even though the redeem request itself
        // succeeded.
        activateInternal()
        true
    } ?: false

    /**
     * checkLicenses is the same call under another name.
     */
    suspend fun activate(): Boolean = action { activateInternal(); true } ?: false

    /** "I already have a license": links this device to the licence the account holds. */
    suspend fun checkLicenses(): Boolean = activate()

    suspend fun unlinkThisDevice(): Boolean = action {
        // Sends the current deviceId, which is null in the body when no device is linked.
        authed { token -> io { api.call("POST", "/app/devices/unlink", jsonObj("device_id" to deviceId), token) } }
        // false marks the removal as voluntary, so the revoked flag ends up cleared, not set.
        dropDevice(false)
        true
    } ?: false

    /**
     * Returns only the object entries of "devices"; a failed call gives an empty list, so failure
     * and an empty account look the same here. listDevices keeps the distinction through Reply.ok.
     */
    suspend fun devices(): List<JsonValue.Obj> = action {
        val res = authed { token -> io { api.call("GET", "/app/devices", null, token) } }
        (res.map["devices"] as? JsonValue.Arr)?.arr.orEmpty().filterIsInstance<JsonValue.Obj>()
    } ?: emptyList()

    /** A server answer for the UI: [ok] is false when the call failed ([lastError] says why). */
    class Reply(val ok: Boolean, val data: JsonValue.Obj?)

    /** The account's devices as the server sends them, `{"devices":[{"id","name","status","last_seen_at"}]}`. */
    suspend fun listDevices(): Reply =
        action { authed { token -> io { api.call("GET", "/app/devices", null, token) } } }.let { Reply(it != null, it) }

    // ── Sync ─────────────────────────────────────────────────────────

    suspend fun sync(force: Boolean = false) {
        // Before init there is nothing to sync. Unlike action, sync passes every ApiException to
        // handleApiError, so UNAUTHORIZED and DEVICE_NOT_FOUND also clear state here.
        if (!::prefs.isInitialized) return
        // Shares the mutex with action, so a sync never overlaps a user action.
        lock.withLock {
            try {
                syncInternal(force)
            } catch (_: NetworkException) {
                failures++
            } catch (e: ApiException) {
                handleApiError(e)
            } catch (_: Exception) {
                failures++
            }
        }
    }

    /**
     * Only one loop runs at a time. The first sync runs at once, then one runs every 60 s; tick is
     * bumped after each so mode is re-read even when no lease changed.
     */
    fun startAutoSync(scope: CoroutineScope) {
        if (autoJob?.isActive == true) return
        autoJob = scope.launch {
            while (isActive) {
                sync()
                tick++
                delay(60_000)
            }
        }
    }

    /**
     * Returns quietly with no linked device, with no stored refresh token, or when the lease does
     * not yet need refreshing and force is false.
     */
    internal suspend fun syncInternal(force: Boolean) {
        val id = deviceId ?: return
        if (!force && !LicenseLogic.shouldRefresh(lease, now())) return
        if (prefs.getString("refresh", null) == null) return
        ensureKeys()
        val res = authed { token -> io { api.call("POST", "/app/refresh", jsonObj("device_id" to id), token) } }
        acceptLease(res)
    }

    /**
     * The device id and the cleared revoked flag are saved before the lease is checked, so if
     * acceptLease throws, the device stays linked but has no new lease.
     */
    internal suspend fun activateInternal() {
        ensureKeys()
        val res = authed { token -> activateChallenge(token) }
        val id = res.obj("device")?.str("") ?: throw NetworkException(null)
        deviceId = id
        revoked = false
        prefs.edit().putString("device_id", id).putBoolean("revoked", false).apply()
        acceptLease(res)
    }

    /**
     * A response without a lease is raised as a network failure. A lease that fails the local
     * check is raised as BAD_LEASE with status 0, which authed does not retry.
     */
    private fun acceptLease(res: JsonValue.Obj) {
        val jws = res.str("lease") ?: throw NetworkException(null)
        val verified = verifyLocal(jws) ?: throw ApiException(
            0, "BAD_LEASE",
            L(
                "The server's license confirmation did not pass the check. Check the server address and key.",
                "Подтверждение лицензии от сервера не прошло проверку. Проверьте адрес сервера и ключ."
            )
        )
        // Server time is preferred; without it the lease's issue time is used as the sync and
        // anchor time.
        val serverTime = res.num("server_time")?.toLong() ?: verified.issuedAt
        lease = verified
        failures = 0
        lastSync = serverTime
        needsLogin = false
        // Writes the lease together with a clock anchor: server time, elapsed realtime and boot
        // count. max_seen is overwritten with server time, so a device clock that had pushed it
        // ahead is pulled back.
        prefs.edit().putString("lease", jws).putLong("last_sync", serverTime).putBoolean("needs_login", false)
            .putLong("anchor_server", serverTime).putLong("anchor_elapsed", SystemClock.elapsedRealtime())
            .putInt("anchor_boot", currentBootCount()).putLong("max_seen", serverTime).apply()
    }

    /**
     * Clears the link both in memory and in prefs. revokedFlag is true when the server revoked the
     * device and false for a user unlink.
     */
    internal fun dropDevice(revokedFlag: Boolean) {
        deviceId = null
        lease = null
        revoked = revokedFlag
        prefs.edit().remove("device_id").remove("lease").putBoolean("revoked", revokedFlag).apply()
    }

    /**
     * Session errors force a new sign-in; device or license revocation drops the link; every other
     * code only counts as a failure.
     */
    internal fun handleApiError(e: ApiException) {
        when (e.code) {
            "UNAUTHORIZED", "ACCOUNT_BLOCKED", "SESSION_EXPIRED" -> markNeedsLogin()
            "DEVICE_NOT_FOUND", "LICENSE_REVOKED", "DEVICE_REVOKED" -> dropDevice(true)
            else -> failures++
        }
    }

    private fun markNeedsLogin() {
        access = null
        needsLogin = true
        // The refresh token is removed too, so a later refreshSession fails with SESSION_EXPIRED
        // until the user signs in again.
        prefs.edit().putBoolean("needs_login", true).remove("refresh").apply()
    }

    internal fun saveSession(res: JsonValue.Obj) {
        access = res.str("access_token")
        // Expiry is set 60 s early. With expires_in 900 at time 10000 it becomes 10840; a missing
        // expires_in counts as 3600.
        accessExp = System.currentTimeMillis() / 1000 + (res.num("expires_in")?.toLong() ?: 3600L) - 60
        val user = res.obj("user")
        email = user?.str("email")
        emailVerified = user?.bool("email_verified") == true
        prefs.edit().putString("refresh", SecretBox.seal(res.str("refresh_token") ?: ""))
            .putString("email", email).putBoolean("verified", emailVerified).apply()
    }

    /** Geçerli access token ile çalıştırır; SESSION_EXPIRED'de bir kez yenileyip tekrar dener. */
    internal suspend fun <T> authed(block: suspend (String) -> T): T {
        // A cached token is used only before accessExp; otherwise a new one is fetched first.
        val token = access?.takeIf { System.currentTimeMillis() / 1000 < accessExp } ?: refreshSession()
        return try { block(token) } catch (e: ApiException) {
            // Only a 401 with SESSION_EXPIRED triggers the single retry with a refreshed token; a
            // second failure is passed on to the caller.
            if (e.status != 401 || e.code != "SESSION_EXPIRED") throw e
            block(refreshSession())
        }
    }

    /** → access token (yeni). */
    private suspend fun refreshSession(): String {
        // A missing or unopenable sealed token becomes a 401 SESSION_EXPIRED, which action and
        // sync handle by marking that a login is needed.
        val rt = SecretBox.open(prefs.getString("refresh", null))
            ?: throw ApiException(
                401, "SESSION_EXPIRED",
                L("Please sign in again. Projects on this device are not affected.", "Войдите снова. Проекты на этом устройстве не затронуты.")
            )
        val res = io { api.call("POST", "/auth/refresh", jsonObj("refresh_token" to rt)) }
        saveSession(res)
        return access!!
    }

    // ── Helpers ──────────────────────────────────────────────────────

    internal fun deviceName(): String = listOf(Build.MANUFACTURER.replaceFirstChar { it.uppercase() }, Build.MODEL)
        .distinct().joinToString(" ")
        .take(100)

    /** Bloğu IO dispatcher'ında çalıştırır. */
    internal suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /**
     * Holds the mutex for the whole block, so actions run one at a time. The mutex is not
     * reentrant, so the block must not call sync or another action. A null result always means
     * failure, with the reason left in lastError.
     */
    private suspend fun <T> action(block: suspend () -> T): T? {
        lock.withLock {
            busy = true; lastError = null; lastErrorCode = null
            return try { val r = block(); busy = false; r } catch (e: ApiException) {
                // Dayanıklılık kuralı: terminal sebepler temizlik gerektirir.
                if (e.code in setOf("DEVICE_REVOKED", "LICENSE_REVOKED", "SESSION_EXPIRED", "ACCOUNT_BLOCKED")) {
                    // Only revocation, expired session and blocked account are acted on here;
                    // other API codes, including UNAUTHORIZED and DEVICE_NOT_FOUND, only set the
                    // message and code.
                    handleApiError(e)
                }
                lastError = e.message; lastErrorCode = e.code
                null
            } catch (e: NetworkException) {
                failures++
                // Sunucu cevap verdi ama başarısız: eğer HTTP durumu DEĞİLSE "bağlantı yok" de.
                val httpCode = e.cause?.message?.takeIf { it.startsWith("HTTP ") }
                // A cause message starting with "HTTP " means the server answered with an error
                // status, so the text says so rather than reporting no connection.
                lastError = if (httpCode != null) L(
                    "The server returned an error ($httpCode). The app keeps working; try again later.",
                    "Сервер вернул ошибку ($httpCode). Приложение продолжает работать; попробуйте позже."
                ) else L(
                    "No connection to the license server. The app keeps working; try again later.",
                    "Нет связи с сервером лицензий. Приложение продолжает работать; попробуйте позже."
                )
                // NETWORK groups both the connection case and the HTTP-status case under one code
                // for the UI.
                lastErrorCode = "NETWORK"
                null
            } catch (e: Exception) { lastError = L("Something went wrong: ", "Что-то пошло не так: ") + (e.message ?: e.javaClass.simpleName); null }
            finally { busy = false }
        }
    }
}
