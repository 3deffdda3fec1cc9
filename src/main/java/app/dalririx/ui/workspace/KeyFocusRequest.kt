/*
 * Wraps the focus request in runCatching, so a throw from requestFocus never reaches the calling
 * coroutine.
 */
package app.dalririx.ui.workspace

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Requests key focus, ignoring any failure to do so. */
suspend fun CoroutineScope.requestKeyFocus(keyFocus: FocusRequester) {
    runCatching { keyFocus.requestFocus() }
}
