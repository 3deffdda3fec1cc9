/*
 * What an export hands to its delivery: the written file, its MIME type, the name the user sees
 * and the format it was written in.
 */
package app.dalririx.export

import app.dalririx.core.export.ExportFormat
import java.io.File

data class ExportResult(val file: File, val mime: String, val displayName: String, val format: ExportFormat)
