/*
 * Forwards each key event to undoKey, with the editor's undo and redo as its two actions.
 */
package app.dalririx.ui.workspace

import androidx.compose.ui.input.key.KeyEvent
import app.dalririx.core.editor.Editor

class UndoKeyHandler(private val editor: Editor) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean =
        undoKey(e, { editor.undo() }, { editor.redo() })
}
