/*
 * Shows "Show" while devicesState is null and "Refresh" once it holds a list, even an empty one,
 * with English and Russian text given to L.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import app.dalririx.core.json.JsonValue

@Composable
fun RowScope.SignedInButtonLabel(devicesState: MutableState<List<JsonValue.Obj>?>) { Text(if (devicesState.value == null) L("Show", "Показать") else L("Refresh", "Обновить")) }
