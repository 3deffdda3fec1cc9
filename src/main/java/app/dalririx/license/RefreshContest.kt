/*
 * Reloads contest state, sending the auth token only when logged in.
 */
package app.dalririx.license

internal suspend fun LicenseManager.refreshContest(): Boolean {
    val json = if (loggedIn) authed { token -> io { api.call("GET", "/contest", null, token) } }
        else io { api.call("GET", "/contest") }
    contest = parseContest(json); return true
}
