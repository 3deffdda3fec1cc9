/*
 * Runs the .fla export off the main thread, stores the notes and the result paired with flaTarget
 * only after it succeeds, shows a bilingual message on any other error, and always clears flaBusy,
 * even on cancellation.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.net.Uri
import app.dalririx.core.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Воркер экспорта .fla. Весь body обёрнут в
 * try/finally { flaBusy = false }.
 */
internal suspend fun WorkspaceViewModel.finishFlaExportWork(notes: String, appCtx: Context, title: String, uri: Uri) {
    try {
        val result = withContext(Dispatchers.IO) {
            writeFlaExport(appCtx, title, uri)
        }
        // Экспорт удался — только теперь запоминаем заметки.
        if (notes.isNotEmpty()) flaNotes = notes
        exportDone = result to flaTarget
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled export propagates instead of being reported as a failure; the
        // finally block still clears flaBusy.
        throw ce
    } catch (e: Throwable) {
        // Любая ошибка экспорта — показываем сообщение.
        editor.showMessage(L(
            "Export failed: ${e.message ?: e.javaClass.simpleName}",
            "Экспорт не удался: ${e.message ?: e.javaClass.simpleName}",
        ))
    } finally {
        flaBusy = false
    }
}
