/*
 * Renders the contest send button. A click sets sending, reads the selected project's bytes on
 * Dispatchers.IO and passes them to LicenseManager.contestEnter. A failed read sets problem
 * instead of sending. Sending and confirm are reset whenever an attempt ends, and chosen is
 * cleared only on success.
 */
package app.dalririx.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.i18n.L
import app.dalririx.data.ProjectInfo
import app.dalririx.license.LicenseManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ContestSendButton(
    scope: CoroutineScope,
    projectBytes: (ProjectInfo) -> ByteArray?,
    sel: ProjectInfo,
    sending: MutableState<Boolean>,
    problem: MutableState<String?>,
    chosen: MutableState<ProjectInfo?>,
    confirm: MutableState<Boolean>,
    understood: MutableState<Boolean>,
) {
    // Enabled only when understood is set and no send is running, so a second click cannot start a
    // parallel upload.
    TextButton(onClick = {
        sending.value = true; problem.value = null
        scope.launch {
            val bytes = withContext(Dispatchers.IO) { projectBytes(sel) }
            if (bytes == null) {
                problem.value = L("Could not read the project.", "Не удалось прочитать проект.")
                sending.value = false; confirm.value = false; return@launch
            }
            val ok = LicenseManager.contestEnter(sel.name, bytes)
            if (ok) chosen.value = null
            sending.value = false; confirm.value = false
        }
    }, enabled = !sending.value && understood.value) {
        // A contestProgress of 0.425 shows as 42%, because toInt truncates the product.
        Text(if (sending.value) L("Sending ", "Отправка ") + (LicenseManager.contestProgress * 100).toInt() + "%"
             else L("Send", "Отправить"))
    }
}
