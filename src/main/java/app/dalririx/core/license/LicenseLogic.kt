/*
 * The licence rules: which mode a lease gives at a moment, whether that mode unlocks Pro, and when
 * the lease is due for renewal.
 */
package app.dalririx.core.license

object LicenseLogic {
    /**
     * Revocation wins; without a lease the app is free. Inside the term the lease is FULL; after it,
     * GRACE lasts [Lease.graceSeconds] for a device that is merely offline, but not when the server
     * ended the session ([needsLogin]), which goes straight to EXPIRED.
     */
    fun mode(lease: Lease?, now: Long, revoked: Boolean, needsLogin: Boolean): LicenseMode = when {
        revoked -> LicenseMode.REVOKED
        lease == null -> LicenseMode.FREE
        now < lease.expiresAt -> LicenseMode.FULL
        !needsLogin && now < lease.expiresAt + lease.graceSeconds -> LicenseMode.GRACE
        else -> LicenseMode.EXPIRED
    }

    fun isFull(mode: LicenseMode): Boolean = mode == LicenseMode.FULL || mode == LicenseMode.GRACE

    /** Renew once half the term has passed, or at once when there is no lease. */
    fun shouldRefresh(lease: Lease?, now: Long): Boolean =
        lease == null || now >= lease.issuedAt + (lease.expiresAt - lease.issuedAt) / 2
}
