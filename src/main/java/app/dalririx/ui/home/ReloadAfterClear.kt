/*
 * Clears the cache if an action is given, then increments the reload counter.
 */
package app.dalririx.ui.home

internal suspend fun reloadAfterClear(onClearCache: (suspend () -> Unit)?, reload: androidx.compose.runtime.MutableIntState) {
    onClearCache?.invoke()
    reload.intValue++
}
