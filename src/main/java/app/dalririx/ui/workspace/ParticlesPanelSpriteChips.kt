/*
 * Renders a chip for each offered symbol, and a tap writes that symbol's id into spriteSymbol
 * through particlesPanelSet under the key "sprite".
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Symbol

internal class ParticlesPanelSpriteChips(
    private val symbols: List<Symbol>,
    private val settings: ParticleSettings,
    private val editor: Editor,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
                // Symbols past the 24th get no chip, so the list's order decides which ones are
                // offered.
                symbols.take(24).forEach { s ->
                    val onClick = remember(editor, s) {
                        { particlesPanelSet(editor, "sprite") { it.copy(spriteSymbol = s.id) } }
                    }
                    Chip(s.name, settings.spriteSymbol == s.id, onClick = onClick)
                }
    }
}
