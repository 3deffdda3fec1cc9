/*
 * Dispose hook that clears LicenseManager's error when its effect leaves composition.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.DisposableEffectResult

import app.dalririx.license.LicenseManager

private class ClearContestError : DisposableEffectResult {
    override fun dispose() { LicenseManager.clearError() }
}
