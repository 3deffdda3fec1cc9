package app.dalririx.ui.workspace

import android.content.Context

// Runs the delivery work with the application context.
internal suspend fun deliverWith(app: Context, work: suspend (Context) -> String?): String? =
    work(app)
