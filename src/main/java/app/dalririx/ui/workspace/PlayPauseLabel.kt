/*
 * Draws the play/pause text from a shared Boolean state, so changing that state anywhere
 * recomposes the label.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

class PlayPauseLabel(private val playingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // True means playback is running, so the label offers Pause.
        Text(
            if (playingState.value) L("Pause", "Пауза") else L("Play", "Играть"),
            color = Ui.accent,
        )
    }
}
