/*
 * Redeems a trimmed license code for the account, then activates this device against it.
 */
package app.dalririx.license

import app.dalririx.core.json.jsonObj

internal suspend fun redeemCode(code: String): Boolean {
    LicenseManager.authed { LicenseManager.io { LicenseManager.api.call("POST", "/licenses/redeem", jsonObj("code" to code.trim()), it) } }
    LicenseManager.activateInternal()
    return true
}
