/*
 * Delegates to LicenseManager.verifyStatus and suspends until it returns.
 */
package app.dalririx.ui.home

import app.dalririx.license.LicenseManager

suspend fun refreshAccount() { LicenseManager.verifyStatus() }
