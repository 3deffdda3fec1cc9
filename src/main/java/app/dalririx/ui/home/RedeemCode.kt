/*
 * Redeems the entered code and clears the field only when redeem returns true.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState
import app.dalririx.license.LicenseManager

suspend fun redeemCode(codeState: MutableState<String>) { if (LicenseManager.redeem(codeState.value)) codeState.value = "" }
