/*
 * The workspace's keyboard shortcuts for history: Ctrl+Z undoes and Ctrl+Y redoes; an editor of
 * its own (the particle builder's) takes them through handleKey.
 */
package app.dalririx.ui.workspace

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import app.dalririx.core.editor.Editor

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

/** The history keys of [undoKey] on this editor's own history; true when the event was used. */
fun Editor.handleKey(e: KeyEvent): Boolean = undoKey(e, ::undo, ::redo)
