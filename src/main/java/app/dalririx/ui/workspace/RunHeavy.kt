/*
 * Runs heavy editor operations one after another. Each waits for the prior job, then runs compute
 * on Dispatchers.Default against the current editor state, and finish() always stops the spinner
 * and clears the busy markers, even on failure or cancellation.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Vec2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Waits for [prev], shows a spinner at [at], then computes on a background
 *  thread; a result rejected by [accept] gets one more attempt. Failures show
 *  a message. The erase preview is cleared only by the op that owns it. */
internal suspend fun <T : Any> CoroutineScope.runHeavy(
    model: WorkspaceViewModel, prev: Job?,
    accept: (result: T) -> Boolean, erasePath: List<Vec2>?, done: () -> Unit,
    at: Vec2, compute: (EditorState) -> T
) {
    // Joining first keeps operations in launch order, so each compute reads state left by the
    // earlier op.
    prev?.join()
    val spinner = launch { spinner(model, at) }
    fun finish() {
        spinner.cancel()
        // Only the newest job clears busyAt, so an older op finishing late leaves a newer op's
        // indicator in place.
        if (model.lastJob == coroutineContext[Job]) model.busyAt = null
        if (erasePath != null && model.pendingErase === erasePath) model.pendingErase = null
        done()
        model.liveTick++
    }
    try {
        // There are at most two attempts, and state is reread each time; if accept rejects both
        // results, the op simply ends.
        for (attempt in 0 until 2) {
            val state = model.editor.state
            val result = withContext(Dispatchers.Default) { compute(state) }
            if (accept(result)) break
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        model.editor.showMessage(L("Couldn't complete the action: ${e.message ?: e.javaClass.simpleName}", "Не удалось выполнить действие: ${e.message ?: e.javaClass.simpleName}"))
    } finally {
        finish()
    }
}

/**
 * Shows the busy spinner at [at] once the job has run for a moment, so quick operations don't
 * flash it; the caller cancels this when the job ends.
 */
private suspend fun spinner(model: WorkspaceViewModel, at: Vec2) {
    delay(250)
    model.busyAt = at
}
