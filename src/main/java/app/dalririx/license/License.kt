/*
 * Reports whether Pro features are unlocked by forwarding to LicenseManager.
 */
package app.dalririx.license

/**
 * Single gate for Pro-only features; delegates to [LicenseManager].
 */
object License {
    fun isFull(): Boolean = LicenseManager.isFull
}
