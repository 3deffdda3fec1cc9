/*
 * Runs a license sync, passing true, and suspends until it returns.
 */
package app.dalririx.ui.home

import app.dalririx.license.LicenseManager

private suspend fun syncLicense() { LicenseManager.sync(true) }
