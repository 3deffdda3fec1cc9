/*
 * Writes the document to a cache file, then wraps that file's content URI in an explicit intent
 * for another package's activity. The stream is closed before the URI is made, so the file is
 * complete when the intent is returned.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.dalririx.core.model.Document
import app.dalririx.format.AnixFormat
import java.io.File

/**
 * Builds the "export FLA" intent for the toon-bridge module
 * (`com.symo.toon.bridge.ExportActivity`). It writes the document as a portable
 * `.stoon` into a fresh `bridge/` folder in the app cache and hands a content://
 * URI (with read permission) to the activity.
 */
internal fun createFlaExportIntent(
    appCtx: Context,
    doc: Document,
    model: WorkspaceViewModel,
    med: Map<String, ByteArray>,
): Intent {
    // Wiping and recreating the folder leaves only the new export in it, so no earlier file
    // lingers beside it.
    val bridgeDir = File(appCtx.cacheDir, "bridge").apply { deleteRecursively(); mkdirs() }
    val stoon = File(bridgeDir, "export.stoon")
    stoon.outputStream().buffered().use { out ->
        model.repo.writePortable(AnixFormat.Project(doc, med, null, model.importReport), out)
    }
    // The authority must match a FileProvider declared for this package whose paths cover
    // cache/bridge, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(appCtx, "${appCtx.packageName}.files", stoon)
    return Intent()
        .setClassName("com.symo.toon.bridge", "com.symo.toon.bridge.ExportActivity")
        .setData(uri)
        .putExtra("com.symo.toon.bridge.extra.NAME", doc.name)
        .putExtra("com.symo.toon.bridge.extra.PROTOCOL", 1)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
