/*
 * Delegates to LicenseManager.activate and suspends until it returns.
 */
package app.dalririx.ui.home

import app.dalririx.license.LicenseManager

suspend fun activateAccount() { LicenseManager.activate() }
