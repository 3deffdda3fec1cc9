/*
 * Suspends the calling coroutine, then resets the view model's lockFlash.
 */
package app.dalririx.ui.workspace

import kotlinx.coroutines.delay

// Clears the lock flash after 700 ms.
internal suspend fun WorkspaceViewModel.clearLockFlashAfterDelay() {
    delay(700)
    lockFlash = null
}
