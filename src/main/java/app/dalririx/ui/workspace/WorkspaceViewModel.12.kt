/*
 * Runs the workspace's exports and project saves on viewModelScope and reports their progress
 * through Compose state fields the screen observes. A regular export takes a snapshot of the
 * document and settings, runs Exporter on the default dispatcher while publishing progress, and
 * passes the result with its target to exportDone. FLA export works in two steps: startFlaExport
 * builds a request intent for the screen to launch, and finishFlaExport handles the answer and
 * saves the returned uri. exportJob and flaBusy stop a second start of each flow, and saving
 * reuses the last preview while media is still loading.
 */
package app.dalririx.ui.workspace

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.data.AppSettings
import app.dalririx.data.ProjectRepository
import app.dalririx.export.ExportResult
import app.dalririx.format.AnixFormat
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The export and FLA export flows, delivery of work results, and the autosave and save
// routines. Members used here but declared in other parts of the class:
//   val file: File
//   val state: EditorState
//   val importReport: String
//   fun previewPng(doc: Document): ByteArray
class WorkspaceViewModel(app: Application) : ViewModel() {

    /**
     * Held so that a second startExport is ignored while one runs, and so that cancelExport can
     * stop the running export.
     */
    private var exportJob: Job? = null
    /**
     * Each scheduleSave cancels the pending job, so a burst of edits within the autosave interval
     * ends in a single saveNow.
     */
    private var saveJob: Job? = null

    internal val repo = ProjectRepository(app)
    val editor = Editor(Document())

    /**
     * Image bytes by key, sent along with the document to every export and save.
     */
    internal var media: Map<String, ByteArray> = emptyMap()

    /**
     * While this job is active, saveNow skips rendering and stores lastPreview instead.
     */
    private val imagesJob: Job = Job()

    var exportDialog: Boolean by mutableStateOf(false)
    var proNeeded: ProFeature? by mutableStateOf(null)

    var exportSettings: ExportSettings by mutableStateOf(ExportSettings())
    /**
     * Set to 0f at start and moved by the exporter's callback, then reset to null in finally after
     * success, failure or cancellation, so null means no export is running.
     */
    var exportProgress: Float? by mutableStateOf(null)
        private set

    var exportDone: Pair<ExportResult, ExportTarget>? by mutableStateOf(null)

    var flaRequest: Intent? by mutableStateOf(null)
    /**
     * Recorded before the request is built, so the target outlasts the round trip through the
     * launched intent.
     */
    internal var flaTarget: ExportTarget? = null
    var flaMissing: Boolean by mutableStateOf(false)
    var flaNotes: String? by mutableStateOf(null)
    var flaBusy: Boolean by mutableStateOf(false)

    private var lastPreview: ByteArray? = null

    fun startExport(cacheDir: File, target: ExportTarget) {
        if (exportJob?.isActive == true) return
        val settings = exportSettings
        // Copies state on the calling thread, so edits made during the export do not change what
        // gets exported.
        val state = state
        exportProgress = 0f
        exportJob = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.Default) {
                    renderExport(cacheDir, state.doc, state, settings)
                }
                // Reached only when the export completes; on cancellation or an exception
                // exportDone keeps its previous value.
                exportDone = result to target
            } finally {
                exportProgress = null
            }
        }
    }

    fun cancelExport() {
        exportJob?.cancel()
    }

    fun startFlaExport(context: Context, target: ExportTarget) {
        if (flaBusy) return
        // Without pro, only the ProLimits callback runs, and flaBusy stays false.
        if (!ProLimits.pro) {
            ProLimits.onProNeeded(ProFeature.EXPORT_FLA)
            return
        }
        flaBusy = true
        flaTarget = target
        // Uses the application context, so the coroutine never holds the caller's context.
        val appCtx = context.applicationContext
        viewModelScope.launch {
            try {
                val doc = editor.state.doc
                val media = media
                val request = withContext(Dispatchers.IO) {
                    FlaBridge.exportRequest(appCtx, doc, media)
                }
                // Stays busy until the bridge answers in [finishFlaExport].
                flaRequest = request
            } catch (e: CancellationException) {
                // Clears busy and rethrows so cancellation still spreads; any other failure
                // becomes a localized message.
                flaBusy = false
                throw e
            } catch (e: Throwable) {
                flaBusy = false
                editor.showMessage(L(
                    "Export failed: ${e.message ?: e.javaClass.simpleName}",
                    "Экспорт не удался: ${e.message ?: e.javaClass.simpleName}",
                ))
            }
        }
    }

    fun finishFlaExport(context: Context, ok: Boolean, data: Intent?) {
        flaRequest = null
        val uri = data?.data
        // A refusal or a missing uri ends the flow, and any error text sent back in the extra is
        // shown.
        if (!ok || uri == null) {
            flaBusy = false
            data?.getStringExtra("com.symo.toon.bridge.extra.ERROR")?.let(editor::showMessage)
            return
        }
        // Trimmed notes that come out empty become null at the save step, so flaNotes is set only
        // when the reply carried text.
        val notes = data?.getStringExtra("com.symo.toon.bridge.extra.NOTES").orEmpty().trim()
        val appCtx = context.applicationContext
        val name = state.doc.name
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    FlaBridge.saveResult(appCtx, uri, name)
                }
                flaNotes = notes.ifEmpty { null }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                editor.showMessage(L(
                    "Export failed: ${e.message ?: e.javaClass.simpleName}",
                    "Экспорт не удался: ${e.message ?: e.javaClass.simpleName}",
                ))
            } finally {
                // Clears busy after success, failure and cancellation alike.
                flaBusy = false
            }
        }
    }

    // ── work that belongs to the screen ───────────────────────────────────────────

    /**
     * Runs [work] off the main thread and shows the message it returns, or the failure.
     */
    fun deliver(context: Context, work: suspend (Context) -> String) {
        val app = context.applicationContext
        viewModelScope.launch {
            // runCatching also catches cancellation, which is why the failure branch rethrows
            // CancellationException before it shows an error.
            runCatching {
                val message = withContext(Dispatchers.IO) { work(app) }
                editor.showMessage(message)
            }.onFailure {
                if (it is CancellationException) throw it
                editor.showMessage(L(
                    "Couldn't save: ${it.message ?: it.javaClass.simpleName}",
                    "Не удалось сохранить: ${it.message ?: it.javaClass.simpleName}",
                ))
            }
        }
    }

    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            // The delay is where the debounce happens, because cancelling the job during the wait
            // drops this save.
            delay(AppSettings.autosaveMs)
            saveNow()
        }
    }

    suspend fun saveNow() {
        val doc = state.doc
        if (imagesJob.isActive) {
            // Media is still loading: save with the last preview instead of rendering a new one.
            withContext(Dispatchers.IO) {
                repo.save(file, AnixFormat.Project(doc, media, lastPreview, importReport))
            }
        } else {
            // Renders on the default dispatcher and caches the image, so saves made while media
            // loads keep the most recent preview.
            val preview = withContext(Dispatchers.Default) { previewPng(doc) }
            lastPreview = preview
            withContext(Dispatchers.IO) {
                repo.save(file, AnixFormat.Project(doc, media, preview, importReport))
            }
        }

        // Only mark saved if the document wasn't edited while saving.
        if (state.doc === doc) editor.markSaved()
    }
}
