/*
 * A clock for licence decisions that setting the device clock back does not fool: it never falls
 * behind the latest time seen, and while the device has not rebooted since the last server
 * answer it counts from that answer's time with the monotonic elapsed-time clock.
 */
package app.dalririx.core.license

object LicenseClock {
    /** The server's time [serverSec] as seen at [elapsedMs] of elapsed realtime in boot [bootCount]. */
    data class Anchor(val serverSec: Long, val elapsedMs: Long, val bootCount: Int)

    /**
     * The later of the device clock, [maxSeen] and, when [anchor] belongs to this boot (same boot
     * count, elapsed time not gone back), the anchor's server time plus the time elapsed since.
     */
    fun now(deviceSec: Long, maxSeen: Long, anchor: Anchor?, elapsedRealtimeMs: Long, bootCount: Int): Long {
        val anchored = anchor
            ?.takeIf { it.bootCount == bootCount && elapsedRealtimeMs >= it.elapsedMs }
            ?.let { it.serverSec + (elapsedRealtimeMs - it.elapsedMs) / 1000 }
        return maxOf(deviceSec, maxSeen, anchored ?: Long.MIN_VALUE)
    }
}
