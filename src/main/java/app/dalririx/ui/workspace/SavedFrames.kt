/*
 * Unzips a frames archive into a picked folder URI and returns a message with the count that
 * Deliver.unzipToTree reports.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.net.Uri
import app.dalririx.core.i18n.L
import app.dalririx.export.Deliver
import app.dalririx.export.ExportResult

/** "Frames" — unzip the archive into the folder. */
internal suspend fun Context.savedFrames(result: ExportResult, uri: Uri): String {
    val count = Deliver.unzipToTree(this, result.file, uri)
    return L(
        "Frames saved: $count",
        "Сохранено кадров: $count",
    )
}
