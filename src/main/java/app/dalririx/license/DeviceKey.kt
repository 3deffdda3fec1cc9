/*
 * Creates on first use an EC P-256 signing key pair in the Android Keystore under a fixed alias,
 * then exposes its public key, a thumbprint of that key, and signatures made with the private key.
 * Every public method goes through ensure(), so any of them can be the first call, and later calls
 * reuse the stored key. publicKey, publicKeyB64 and thumbprint all derive from the same SPKI
 * bytes.
 */
package app.dalririx.license

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import app.dalririx.core.license.LeaseVerifier

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device's signing key.
 *
 * An EC P-256 key pair is generated inside the Android Keystore; only the public
 * key (SPKI DER) is ever read out.
 */
object DeviceKey {
    private const val ALIAS = "symotoon_device_v1"

    /**
     * A new KeyStore handle is loaded on every call; the Keystore provider needs load(null) before
     * any alias lookup.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun ensure(): KeyStore {
        val ks = store()
        // Generation runs only when the alias is missing, so the same key pair is kept across
        // calls and app restarts.
        if (!ks.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            gen.generateKeyPair()
        }
        return ks
    }

    /** SPKI DER encoding of the public key. The private key never leaves the Keystore. */
    fun publicKey(): ByteArray {
        val cert = ensure().getCertificate(ALIAS)
        return cert.publicKey.encoded
    }

    fun publicKeyB64(): String = Base64.encodeToString(publicKey(), Base64.NO_WRAP)

    fun thumbprint(): String = LeaseVerifier.thumbprint(publicKey())

    /** Base64 of the SHA256withECDSA signature over the UTF-8 message. */
    fun sign(message: String): String {
        // The cast relies on ensure() having created a signing key pair under this alias.
        val key = ensure().getKey(ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        sig.update(message.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
