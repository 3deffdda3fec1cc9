/*
 * Holds at most one export result, and a later put replaces one not yet taken.
 */
package app.dalririx.ui.workspace

import app.dalririx.export.ExportResult

/** Single-slot handoff of a finished export; take() clears it. */
internal object PendingExport {
    private var r: ExportResult? = null
    fun put(v: ExportResult) { r = v }
    fun take(): ExportResult? = r.also { r = null }
}
