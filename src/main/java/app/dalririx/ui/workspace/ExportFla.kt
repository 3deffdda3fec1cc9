/*
 * Exports a project by copying it from a content uri into the app cache, then wraps the file, its
 * MIME type and its name in an ExportResult.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.net.Uri
import app.dalririx.core.export.ExportFormat
import app.dalririx.export.ExportResult
import java.io.File

// Copies the .fla behind the uri into the export cache under a sanitized title.
internal fun writeFlaExport(appCtx: Context, title: String, uri: Uri): ExportResult {
    val cacheDir = File(appCtx.cacheDir, "export").apply { mkdirs() }
    // Any character other than a letter, digit, space, dot, underscore or hyphen becomes an
    // underscore, e.g. "a/b" gives "a_b".
    val safe = title.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().ifBlank { "project" }
    val out = File(cacheDir, "$safe.fla")
    // Streams the content into the cache file.
    appCtx.contentResolver.openInputStream(uri)!!.use { input ->
        out.outputStream().use { input.copyTo(it) }
    }
    return ExportResult(out, "application/octet-stream", out.name, ExportFormat.ANIX)
}
