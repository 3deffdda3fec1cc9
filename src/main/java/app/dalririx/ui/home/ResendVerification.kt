/*
 * Delegates to LicenseManager.resendVerification and suspends until it returns.
 */
package app.dalririx.ui.home

import app.dalririx.license.LicenseManager

suspend fun resendVerification() { LicenseManager.resendVerification() }
