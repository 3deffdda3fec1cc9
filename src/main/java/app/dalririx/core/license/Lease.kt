/*
 * A lease as LeaseVerifier returns it once its signature, audience and device binding passed.
 */
package app.dalririx.core.license

/** Times are unix seconds; [graceSeconds] is how long Pro keeps working offline after [expiresAt]. */
class Lease(val issuedAt: Long, val expiresAt: Long, val graceSeconds: Long)
