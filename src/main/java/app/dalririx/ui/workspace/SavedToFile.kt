/*
 * Copies the export to a user-picked URI and returns a saved message showing the export's display
 * name.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.net.Uri
import app.dalririx.core.i18n.L
import app.dalririx.export.Deliver
import app.dalririx.export.ExportResult

/** "To file…" — copy the export to the picked URI. */
internal suspend fun Context.savedToFile(result: ExportResult, uri: Uri): String {
    Deliver.copyTo(this, result.file, uri)
    return L("Saved: ${result.displayName}", "Сохранено: ${result.displayName}")
}
