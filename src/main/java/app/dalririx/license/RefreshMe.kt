/*
 * Reloads the current user's profile and mirrors the verification status and email into memory and
 * prefs.
 */
package app.dalririx.license

internal suspend fun refreshMe(): Boolean {
    val r = LicenseManager.authed { LicenseManager.io { LicenseManager.api.call("GET", "/me", null, it) } }
    // Without a user object, the cached values stay unchanged but success is still returned.
    r.obj("user")?.let { u ->
        LicenseManager.emailVerified = u.bool("email_verified") == true
        LicenseManager.prefs.edit().putBoolean("verified", LicenseManager.emailVerified).putString("email", u.str("email")).apply()
        LicenseManager.email = u.str("email")
    }
    return true
}
