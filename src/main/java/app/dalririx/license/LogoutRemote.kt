/*
 * Asks the server to end the session only when an access token exists, and reports success even
 * without a token.
 */
package app.dalririx.license

import app.dalririx.core.json.JsonValue

internal suspend fun logoutRemote(): Boolean {
    val token = LicenseManager.access
    if (token != null) {
        // Best effort: a failed server logout is ignored.
        try { LicenseManager.io { LicenseManager.api.call("POST", "/auth/logout", JsonValue.Obj(), token) } } catch (e: Exception) {}
    }
    return true
}
