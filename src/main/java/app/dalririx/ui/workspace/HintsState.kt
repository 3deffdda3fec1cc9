/*
 * Tracks the current walkthrough step in Compose state and persists completion in the private
 * "hints" preferences under a per-instance key. A step of -1 means inactive, and target is then
 * null because getOrNull(-1) returns null.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Состояние текущего урока: какой шаг идёт. -1 — не активен. */
class HintsState(
    context: Context,
    private val key: String = "done2",
    private val list: () -> List<Hint> = { HINTS },
) {
    private val prefs = context.getSharedPreferences("hints", Context.MODE_PRIVATE)
    // The finished flag is read once, so an already completed walkthrough starts inactive.
    private var stepState by mutableIntStateOf(if (prefs.getBoolean(key, false)) -1 else 0)
    val step get() = stepState
    val active get() = step >= 0
    val hints get() = list()
    val target get() = hints.getOrNull(step)?.target

    // With three hints, next from step 2 calls finish, which persists the flag and sets the step
    // to -1.
    fun next() { stepState = if (step + 1 >= hints.size) { finish(); -1 } else step + 1 }
    fun back() { if (step > 0) stepState = step - 1 }
    fun finish() { prefs.edit().putBoolean(key, true).apply(); stepState = -1 }
    fun restart() { prefs.edit().putBoolean(key, false).apply(); stepState = 0 }

    companion object {
        const val HOME_KEY = "home_tips1"
        /** Подсказки для главного экрана. */
        fun homeTips(context: Context) = HintsState(context, HOME_KEY) { HOME_HINTS }
    }
}
