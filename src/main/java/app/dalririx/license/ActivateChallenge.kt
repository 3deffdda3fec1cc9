/*
 * Activates this device in two server calls: it fetches a nonce, then sends the device public key
 * and name with a signature over the nonce.
 */
package app.dalririx.license

import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonObj

internal suspend fun LicenseManager.activateChallenge(token: String): JsonValue.Obj {
    val challenge = io { api.call("POST", "/devices/challenge", JsonValue.Obj(), token) }
    // Throws if the challenge response has no nonce.
    val nonce = challenge.str("nonce")!!
    return io {
        api.call("POST", "/devices/activate", jsonObj(
            "public_key" to DeviceKey.publicKeyB64(), "device_name" to deviceName(),
            "platform" to "android", "nonce" to nonce,
            "signature" to DeviceKey.sign("symotoon:activate:$nonce")), token)
    }
}
