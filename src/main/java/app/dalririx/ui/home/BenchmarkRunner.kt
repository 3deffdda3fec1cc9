/*
 * Runs a blocking benchmark on a background dispatcher and reports its progress, outcome and
 * completion through Compose state shared with the UI.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [benchmark] off the main thread, reporting its progress into [progress], puts its one-line report
 *  (or a localized failure message) into [result] and then clears the [running] flag. */
internal suspend fun runBenchmark(
    benchmark: (progress: (Float) -> Unit) -> String,
    progress: MutableState<Float>,
    result: MutableState<String>,
    running: MutableState<Boolean>,
) {
    // The result is assigned once, only after the benchmark has returned or thrown.
    result.value = withContext(Dispatchers.Default) {
        // An exception becomes the localized message instead of escaping, so the running flag
        // below is still cleared.
        runCatching { benchmark { progress.value = it } }
            .getOrElse { L("The benchmark failed: ${it.message}", "Замер не удался: ${it.message}") }
    }
    running.value = false
}
