/*
 * Delegates to LicenseManager.logout; no UI state is changed here.
 */
package app.dalririx.ui.home

import app.dalririx.license.LicenseManager

suspend fun logoutAccount() { LicenseManager.logout() }
