/*
 * Wraps particlesPanelSet in a function object with the editor fixed, so callers pass only the key
 * and the settings transform.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.ParticleSettings

/** The panel's settings setter bound to one editor, passed on as a function. */
internal class ParticleSettingsSetter(private val editor: Editor) :
    (String, (ParticleSettings) -> ParticleSettings) -> Unit {
    override fun invoke(key: String, transform: (ParticleSettings) -> ParticleSettings) {
        particlesPanelSet(editor, key, transform)
    }
}
