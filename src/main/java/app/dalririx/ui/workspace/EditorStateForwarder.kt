/*
 * Captures edit parameters at construction so a later editor-state callback can pass them to the
 * view model unchanged.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.EditorState
import app.dalririx.core.model.Vec2

// Applies an editor state together with the captured edit parameters.
internal class EditorStateForwarder(
    private val model: WorkspaceViewModel,
    private val pre: Vec2,
    private val post: Vec2,
    private val t: Boolean,
    private val m: Boolean,
    private val frames: List<FrameState>,
) : (EditorState) -> Unit {
    /**
     * Arguments keep constructor order, with the new state last.
     */
    override fun invoke(s: EditorState) = model.applyEditorState(pre, post, t, m, frames, s)
}
