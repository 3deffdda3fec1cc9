/*
 * Wraps particlesPanelSet as a function value tied to one editor, so callers pass only the
 * settings key and the update.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.ParticleSettings

// Function reference to particlesPanelSet, bound to one editor.
private class ParticlesPanelSetRef(private val editor: Editor) : (String, (ParticleSettings) -> ParticleSettings) -> Unit {
    override fun invoke(key: String, update: (ParticleSettings) -> ParticleSettings) =
        particlesPanelSet(editor, key, update)
}
