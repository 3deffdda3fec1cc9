/*
 * Stores the result of LicenseManager.devices() in devicesState, so a non-null list turns the
 * label to "Refresh".
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState
import app.dalririx.core.json.JsonValue
import app.dalririx.license.LicenseManager

suspend fun loadDevices(devicesState: MutableState<List<JsonValue.Obj>?>) { devicesState.value = LicenseManager.devices() }
