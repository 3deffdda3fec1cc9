/*
 * A FlowCollector that passes each emitted list of strings straight to CrashGuard.saveSession
 * using the stored context.
 */
package app.dalririx

import app.dalririx.data.CrashGuard

/** Persists the session list on every emission. */
internal class SessionSaver(private val context: android.content.Context) :
    kotlinx.coroutines.flow.FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        CrashGuard.saveSession(context, value)
    }
}
