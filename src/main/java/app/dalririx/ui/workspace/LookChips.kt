/*
 * Lets the user choose how each particle is drawn: the soft look is never locked, and the sprite
 * chip carries a lock flag. Both chips write the choice under the key "look".
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticleSettings

/** Чем выглядит пылинка: мягкая точка (бесплатно) или нарисованное пользователем. */
@Composable
internal fun FlowRowScope.LookChips(
    settings: ParticleSettings,
    editor: Editor,
    inConstructor: Boolean,
) {
    Chip(L("Soft", "Мягкий"), selected = settings.look == ParticleLook.SOFT) {
        particlesPanelSet(editor, "look") { it.copy(look = ParticleLook.SOFT) }
    }
    // This tap handler checks nothing itself, so whether a locked chip can still apply SPRITE
    // depends on how Chip treats locked.
    Chip(
        L("Own drawing", "Свой рисунок"),
        selected = settings.look == ParticleLook.SPRITE,
        // В конструкторе спрайт доступен всегда, вне его — только с Pro.
        locked = !inConstructor && !ProLimits.pro,
    ) { particlesPanelSet(editor, "look") { it.copy(look = ParticleLook.SPRITE) } }
}
