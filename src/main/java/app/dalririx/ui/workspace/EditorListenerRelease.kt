/*
 * Returned from a DisposableEffect, so leaving composition sets the editor's listener to null.
 */
package app.dalririx.ui.workspace

import androidx.compose.runtime.DisposableEffectResult
import app.dalririx.core.editor.Editor

class EditorListenerRelease(private val editor: Editor) : DisposableEffectResult {
    override fun dispose() {
        editor.listener = null
    }
}
