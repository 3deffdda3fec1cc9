/*
 * Drives one export from start to end: an optional save, waiting for images, rendering on a
 * background thread, then publishing the result with its target. Every exit clears exportProgress.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.editor.EditorState
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WorkspaceViewModel.startExport(
    settings: ExportSettings, target: ExportTarget, cacheDir: File, st: EditorState,
) {
    try {
        // The .anix export saves the project first
        if (settings.format == ExportFormat.ANIX) {
            saveNow()
        }
        awaitImages()
        // The doc is read after saving and waiting, so it picks up edits made meanwhile, while st
        // still comes from the caller.
        val doc = editor.state.doc
        val result = withContext(Dispatchers.Default) { renderExport(cacheDir, doc, st, settings) }
        exportDone = result to target
    } catch (e: CancellationException) {
        // Cancellation gets its own message instead of the generic failure text.
        editor.showMessage(L("Export canceled", "Экспорт отменён"))
        throw e // re-throw so the cancellation propagates; the finally below clears progress
    } catch (e: Throwable) {
        editor.showMessage(L("Export failed: ${e.message ?: e.javaClass.simpleName}",
            "Экспорт не удался: ${e.message ?: e.javaClass.simpleName}"))
    } finally {
        exportProgress = null
    }
}
