/*
 * Renders one chip per built-in particle shape, each applying that shape's id through the editor,
 * and marks as selected the chip whose title matches the current sprite symbol's name.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ParticleShapes

internal class ParticlesPanelShapeChips(
    private val library: Library,
    private val settings: ParticleSettings,
    private val editor: Editor,
    private val folder: String,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
                ParticleShapes.all.forEach { s ->
                    val sprite = library.symbol(settings.spriteSymbol.orEmpty())
                    val onClick = remember(editor, s) {
                        { editor.useParticleShape(s.id) }
                    }
                    // A chip counts as selected only if the sprite resolves and sits in the given
                    // folder; a same-named symbol elsewhere, or no sprite, leaves every chip
                    // unselected.
                    Chip(s.title, sprite?.let { it.name == s.title && it.folder == folder } == true, onClick = onClick)
                }
    }
}
