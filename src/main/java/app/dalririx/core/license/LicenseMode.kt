/*
 * The licence states the app can be in, as LicenseLogic.mode derives them from the stored lease.
 */
package app.dalririx.core.license

enum class LicenseMode {
    /** A verified lease inside its term. */
    FULL,
    /** The term is over but the grace period is not: Pro keeps working offline. */
    GRACE,
    /** Term and grace are over (or the session expired after the term): a server check is due. */
    EXPIRED,
    /** The server removed the licence from this device. */
    REVOKED,
    /** No lease: the free version. */
    FREE,
}
