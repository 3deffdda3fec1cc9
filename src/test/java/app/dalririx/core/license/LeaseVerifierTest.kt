/*
 * Builds compact JWS leases signed ES256 with a fresh P-256 key and passes them to
 * LeaseVerifier.verify. A lease with matching key id, audience and device yields its issued,
 * expiry and grace values. Anything else must throw SecurityException. jws builds a valid lease by
 * default, so each refusal changes one input.
 */
package app.dalririx.core.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The keys here are made fresh for each run and handed to LeaseVerifier alone; LicenseManager
 * trusts only LicenseConfig's keys, so none of these leases could unlock anything in the app.
 */
class LeaseVerifierTest {
    private fun pair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val signer = pair()
    private val keys = mapOf("test-1" to Base64.getEncoder().encodeToString(signer.public.encoded))
    /**
     * The device value is the thumbprint of a second key's public part, compared with the lease's
     * device claim.
     */
    private val device = LeaseVerifier.thumbprint(pair().public.encoded)
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    private fun jws(kid: String = "test-1", aud: String = "symotoon-android", dev: String = device, key: KeyPair = signer): String {
        val input = b64("""{"alg":"ES256","kid":"$kid"}""") + "." +
            b64("""{"aud":"$aud","device":"$dev","iat":1000,"exp":2000,"grace":300}""")
        // P1363 format gives the raw r||s signature that JWS ES256 carries, not a DER sequence.
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initSign(key.private); update(input.toByteArray()) }.sign()
        return input + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sig)
    }

    private fun refused(jws: String) {
        assertThrows(SecurityException::class.java) { LeaseVerifier.verify(jws, keys, "symotoon-android", device) }
    }

    @Test fun acceptsOnlyASignedLeaseForThisAppAndDevice() {
        val lease = LeaseVerifier.verify(jws(), keys, "symotoon-android", device)
        assertEquals(listOf(1000L, 2000L, 300L), listOf(lease.issuedAt, lease.expiresAt, lease.graceSeconds))
        refused("not a lease")
        refused("a.b.c")
        refused(jws(key = pair()))
        // Swapping the last four base64url characters corrupts the signature while the token stays
        // well-formed.
        refused(jws().dropLast(4) + "AAAA")
        refused(jws(kid = "other"))
        refused(jws(aud = "another-app"))
        refused(jws(dev = LeaseVerifier.thumbprint(pair().public.encoded)))
        // an unsigned token under "none" is refused too
        refused(b64("""{"alg":"none","kid":"test-1"}""") + "." + jws().split('.')[1] + ".")
    }
}
