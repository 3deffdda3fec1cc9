package app.dalririx.ui.workspace

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Le geste « suivre le doigt » : chaque geste est confié à [followFingerGesture],
 * qui lit les rappels courants de [move] et [end].
 */
private suspend fun PointerInputScope.followFingerGestures(
    move: State<(Offset, IntSize) -> Unit>,
    end: State<() -> Unit>,
) = awaitEachGesture(followFingerGesture(move, end))

/**
 * One gesture: the pointer that went down is reported with the element size on the down and on
 * every move while it stays pressed, then [end] runs once.
 */
private fun followFingerGesture(
    move: State<(Offset, IntSize) -> Unit>,
    end: State<() -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown()
    down.consume()
    move.value(down.position, size)
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        change.consume()
        move.value(change.position, size)
    }
    end.value()
}
