/*
 * Sends the form to LicenseManager, choosing login or registration by the value of registerState.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState
import app.dalririx.license.LicenseManager

suspend fun signInSubmit(registerState: MutableState<Boolean>, emailState: MutableState<String>, passwordState: MutableState<String>, sentState: MutableState<Boolean>) {
    if (!registerState.value) {
        // Only a successful login clears the password, and only a successful registration sets
        // sentState.
        if (LicenseManager.login(emailState.value, passwordState.value)) passwordState.value = ""
    } else if (LicenseManager.register(emailState.value, passwordState.value)) sentState.value = true
}
