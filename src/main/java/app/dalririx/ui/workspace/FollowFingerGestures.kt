package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Le geste « suivre le doigt » : chaque geste est confié à [followFingerGesture],
 * qui lit les rappels courants de [move] et [end].
 */
private suspend fun PointerInputScope.followFingerGestures(
    move: androidx.compose.runtime.State<(Offset, IntSize) -> Unit>,
    end: androidx.compose.runtime.State<() -> Unit>,
) = awaitEachGesture(followFingerGesture(move, end))
