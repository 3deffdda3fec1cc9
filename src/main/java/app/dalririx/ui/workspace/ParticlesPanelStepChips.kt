/*
 * Renders three chips that set how often particles step (every one, two or three frames), writing
 * the choice into the settings through particlesPanelSet under the key "step".
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.dalririx.core.editor.Editor
import app.dalririx.core.i18n.L
import app.dalririx.core.model.ParticleSettings

internal class ParticlesPanelStepChips(
    private val st: ParticleSettings,
    private val editor: Editor,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
                listOf(
                    1 to L("Every frame", "Каждый кадр"),
                    2 to L("On twos", "На двойках"),
                    3 to L("On threes", "На тройках"),
                ).forEach { (n, label) ->
                    val onClick = remember(editor, n) {
                        { particlesPanelSet(editor, "step") { it.copy(step = n) } }
                    }
                    // A chip is selected only when step equals its n, so any step other than 1, 2
                    // or 3 leaves all three unselected.
                    Chip(label, st.step == n, onClick = onClick)
                }
    }
}
