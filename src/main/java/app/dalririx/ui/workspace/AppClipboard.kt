/*
 * Holds editor clipboard contents in one object shared across screens. Only elements is Compose
 * state, so changing frames or mediaBytes does not by itself trigger recomposition.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.dalririx.core.editor.ElementClipboard
import app.dalririx.core.editor.FrameClipboard

/* In-app clipboard, process-lived only: it lives while the app does. */
object AppClipboard {
    var frames: FrameClipboard? = null
    /** Element clipboard. Compose state so readers recompose when it
     *  changes. */
    var elements: ElementClipboard? by mutableStateOf(null)
    /** Media bytes captured by copy, keyed by media file path. */
    var mediaBytes: Map<String, ByteArray> = emptyMap()
}
