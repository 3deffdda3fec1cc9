/*
 * Unlinks this device through LicenseManager; only on success does it close the confirmation and
 * reload the device list.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState

import app.dalririx.core.json.JsonValue
import app.dalririx.license.LicenseManager

private suspend fun unlinkDeviceAndReload(
    confirmUnlink: MutableState<Boolean>,
    devices: MutableState<List<JsonValue.Obj>>
) {
    if (LicenseManager.unlinkThisDevice()) {
        confirmUnlink.value = false; devices.value = LicenseManager.devices()
    }
}
