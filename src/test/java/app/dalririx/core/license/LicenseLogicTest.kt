/*
 * Pins how LicenseLogic maps a lease, the time in seconds and the revoked and session-ended flags
 * to a LicenseMode, and when a refresh is due.
 */
package app.dalririx.core.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseLogicTest {
    /**
     * The term runs 1000 to 2000 with 500 s grace. 1500 is FULL, 2200 is GRACE, and at 2500 the
     * lease is EXPIRED.
     */
    private val lease = Lease(issuedAt = 1_000, expiresAt = 2_000, graceSeconds = 500)

    @Test fun modeFollowsTheLease() {
        assertEquals(LicenseMode.FREE, LicenseLogic.mode(null, 1_500, false, false))
        assertEquals(LicenseMode.FULL, LicenseLogic.mode(lease, 1_500, false, false))
        assertEquals(LicenseMode.GRACE, LicenseLogic.mode(lease, 2_200, false, false))
        assertEquals(LicenseMode.EXPIRED, LicenseLogic.mode(lease, 2_500, false, false))
        assertEquals(LicenseMode.REVOKED, LicenseLogic.mode(lease, 1_500, true, false))
        // an ended session gives no offline grace, but does not cut the term short
        assertEquals(LicenseMode.EXPIRED, LicenseLogic.mode(lease, 2_200, false, true))
        assertEquals(LicenseMode.FULL, LicenseLogic.mode(lease, 1_500, false, true))
        assertEquals(listOf(LicenseMode.FULL, LicenseMode.GRACE), LicenseMode.entries.filter(LicenseLogic::isFull))
    }

    @Test fun refreshIsDueInTheSecondHalfOfTheTerm() {
        // Half of the 1000 s term is 500 s, so 1200 is too early and 1900 is due. With no lease, a
        // refresh is due.
        assertFalse(LicenseLogic.shouldRefresh(lease, 1_200))
        assertTrue(LicenseLogic.shouldRefresh(lease, 1_900))
        assertTrue(LicenseLogic.shouldRefresh(null, 1_200))
    }
}
