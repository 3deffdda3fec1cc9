/*
 * Runs activateInternal, always returning true unless it throws.
 */
package app.dalririx.license

private suspend fun LicenseManager.activate(): Boolean {
    activateInternal()
    return true
}
