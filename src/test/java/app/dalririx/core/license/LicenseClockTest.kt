package app.dalririx.core.license

import org.junit.Assert.assertEquals
import org.junit.Test

class LicenseClockTest {
    @Test fun doesNotGoBackWhenTheDeviceClockIsSetBack() {
        val anchor = LicenseClock.Anchor(serverSec = 10_000, elapsedMs = 5_000, bootCount = 3)
        // 60 s after the anchor, with the device clock set a day back
        assertEquals(10_060, LicenseClock.now(10_060 - 86_400, 9_000, anchor, 65_000, 3))
        // without an anchor the latest time seen still holds
        assertEquals(9_000, LicenseClock.now(1_000, 9_000, null, 65_000, 3))
    }

    @Test fun theAnchorHoldsOnlyWithinOneBoot() {
        val anchor = LicenseClock.Anchor(serverSec = 10_000, elapsedMs = 5_000, bootCount = 3)
        assertEquals(10_120, LicenseClock.now(2_000, 0, anchor, 125_000, 3))
        // after a reboot the elapsed clock restarts: the anchor no longer counts
        assertEquals(2_000, LicenseClock.now(2_000, 0, anchor, 125_000, 4))
        assertEquals(2_000, LicenseClock.now(2_000, 0, anchor, 1_000, 3))
    }
}
