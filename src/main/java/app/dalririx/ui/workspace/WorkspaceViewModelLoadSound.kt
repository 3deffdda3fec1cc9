/*
 * Forwards sound loading to the audio engine and throttles progress callbacks so audioLoading is
 * not updated on every report.
 */
package app.dalririx.ui.workspace

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Loads the sound, posting progress to `audioLoading` on the main thread at most every 150 ms.
internal fun WorkspaceViewModel.loadSound(id: String, bytes: ByteArray, last: LongArray) =
    audio.load(id, bytes) { p ->
        val now = System.currentTimeMillis()
        // last is supplied by the caller, so the 150 ms window holds across every callback that
        // shares it.
        if (now - last[0] > 150) {
            last[0] = now
            viewModelScope.launch(Dispatchers.Main) { audioLoading = p }
        }
    }
