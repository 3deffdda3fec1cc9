/*
 * The workspace's keyboard shortcuts for history: Ctrl+Z undoes and Ctrl+Y redoes.
 */
package app.dalririx.ui.workspace

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Runs undo on Ctrl+Z and redo on Ctrl+Y when the key goes down; true when the event was used. */
fun undoKey(e: KeyEvent, undo: () -> Unit, redo: () -> Unit): Boolean {
    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return false
    when (e.key) {
        Key.Z -> undo()
        Key.Y -> redo()
        else -> return false
    }
    return true
}
