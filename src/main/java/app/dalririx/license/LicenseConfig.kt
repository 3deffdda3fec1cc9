/*
 * Holds the audience string and the server's base URL, plus a map from key id to base64 SPKI
 * public key used to check the server's signatures.
 */
package app.dalririx.license

/**
 * License-server configuration.
 *
 * The public keys verify the server's signatures; they are keyed by key id.
 */
object LicenseConfig {
    const val AUDIENCE = "symotoon-android"
    const val SITE_URL = "https://vendor.example"

    // base64 raw SPKI (P-256)
    val PUBLIC_KEYS: Map<String, String> = mapOf(
        "license-signing-1" to
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELMkfQfoePktfrOKOl/EE/pVsCSMp7hcaFfEKV0rc" +
            "mecY3ux60Y/VzRNLSMAjJxYV0qAmU1V3Uzjf43zFzlbBUA==",
    )
}
