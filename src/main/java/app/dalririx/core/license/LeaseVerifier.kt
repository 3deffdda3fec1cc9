/*
 * Checks a lease the licence server signed: an ES256 JWS in compact form whose header names a
 * trusted key id and whose claims name this app and this device. Anything else is refused with
 * a SecurityException; nothing is ever accepted unsigned or under another algorithm.
 */
package app.dalririx.core.license

import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object LeaseVerifier {
    /**
     * The lease in [jws]: header `{"alg":"ES256","kid"}` with `kid` a key of [keys] (key id →
     * base64 SPKI of a P-256 public key); claims `aud` equal to [audience], `device` equal to
     * [deviceThumbprint], `iat` and `exp` in unix seconds and optional `grace` seconds.
     */
    fun verify(jws: String, keys: Map<String, String>, audience: String, deviceThumbprint: String): Lease = try {
        val parts = jws.split('.')
        if (parts.size != 3) refuse("not a compact JWS")
        val header = obj(parts[0])
        if (header.str("alg") != "ES256") refuse("the algorithm is not ES256")
        val spki = keys[header.str("kid")] ?: refuse("unknown key id")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(spki)))
        if ((key as? ECPublicKey)?.params?.order?.bitLength() != 256) refuse("the key is not P-256")
        val raw = Base64.getUrlDecoder().decode(parts[2])
        if (raw.size != 64) refuse("bad signature length")
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(key)
        sig.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        if (!sig.verify(der(raw))) refuse("bad signature")
        val claims = obj(parts[1])
        if (claims.str("aud") != audience) refuse("another audience")
        if (claims.str("device") != deviceThumbprint) refuse("another device")
        val iat = claims.num("iat")?.toLong() ?: refuse("no issue time")
        val exp = claims.num("exp")?.toLong() ?: refuse("no expiry")
        val grace = claims.num("grace")?.toLong() ?: 0L
        if (exp < iat || grace < 0) refuse("bad times")
        Lease(iat, exp, grace)
    } catch (e: SecurityException) {
        throw e
    } catch (e: Exception) {
        throw SecurityException("malformed lease", e)
    }

    /** The device binding a lease carries: unpadded base64url of SHA-256 over the key's SPKI DER. */
    fun thumbprint(spkiDer: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(spkiDer))

    private fun refuse(why: String): Nothing = throw SecurityException(why)

    private fun obj(part: String): JsonValue.Obj =
        Json.parse(String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)) as? JsonValue.Obj ?: refuse("not a JSON object")

    /** JWS carries r‖s (32 bytes each); java.security wants them as a DER SEQUENCE of two INTEGERs. */
    private fun der(raw: ByteArray): ByteArray {
        fun int(b: ByteArray): ByteArray = BigInteger(1, b).toByteArray().let { byteArrayOf(2, it.size.toByte()) + it }
        val body = int(raw.copyOfRange(0, 32)) + int(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
