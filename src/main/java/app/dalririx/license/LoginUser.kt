/*
 * Logs a user in with a trimmed email and the raw password, stores the returned session and clears
 * the persisted login flag. It then syncs or activates this device.
 */
package app.dalririx.license

import app.dalririx.core.json.jsonObj

// ============================================================
//  Auth (login)
// ============================================================

internal suspend fun loginUser(email: String, password: String): Boolean {
    val r = LicenseManager.io {
        LicenseManager.api.call("POST", "/auth/login", jsonObj(
            "email" to email.trim(), "password" to password,
            "device_label" to LicenseManager.deviceName()))
    }
    LicenseManager.saveSession(r)
    LicenseManager.needsLogin = false
    LicenseManager.prefs.edit().putBoolean("needs_login", false).apply()
    // Activation/sync failures are recorded but don't fail the login itself.
    try {
        // A known, unrevoked device id is synced; otherwise a fresh activation is attempted.
        if (LicenseManager.deviceId != null && !LicenseManager.revoked) LicenseManager.syncInternal(true) else LicenseManager.activateInternal()
    } catch (e: ApiException) {
        // NO_LICENSE and EMAIL_NOT_VERIFIED are expected states right after login, so they are not
        // recorded as errors.
        if (e.code !in setOf("NO_LICENSE", "EMAIL_NOT_VERIFIED")) {
            LicenseManager.lastError = e.message; LicenseManager.lastErrorCode = e.code
        }
        // Revocation codes are also handed to handleApiError.
        if (e.code in setOf("DEVICE_REVOKED", "LICENSE_REVOKED")) LicenseManager.handleApiError(e)
    }
    return true
}
