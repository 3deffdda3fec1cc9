/*
 * Delivers an export to the gallery, then returns a message naming its destination folder.
 */
package app.dalririx.ui.workspace

import android.content.Context
import app.dalririx.core.i18n.L
import app.dalririx.export.Deliver
import app.dalririx.export.ExportResult

/** Writes straight into the public gallery. */
internal suspend fun Context.savedToGallery(result: ExportResult): String {
    Deliver.toGallery(this, result.file, result.mime, result.displayName)
    // Only MIME types starting with video/ get the Movies message; all others get Pictures.
    return if (result.mime.startsWith("video/")) {
        L("Saved to “Movies” › SymoToon", "Сохранено в «Видео» › SymoToon")
    } else {
        L("Saved to “Pictures” › SymoToon", "Сохранено в «Изображения» › SymoToon")
    }
}
