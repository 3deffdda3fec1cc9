/*
 * Fetches the account's device list through an authenticated GET and returns only its object
 * entries.
 */
package app.dalririx.license

import app.dalririx.core.json.JsonValue

// ============================================================
//  Account devices (fetch)
// ============================================================

internal suspend fun fetchDevices(): List<JsonValue.Obj> {
    val resp = LicenseManager.authed { LicenseManager.io { LicenseManager.api.call("GET", "/devices", null, it) } }
    // A missing devices array yields an empty list, and non-object entries are dropped.
    return resp.arr("devices")?.list?.filterIsInstance<JsonValue.Obj>() ?: emptyList()
}
