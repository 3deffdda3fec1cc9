/*
 * Sets up the app's single screen: it captures the URI from a VIEW intent into observable state,
 * hides the system bars, initializes app-wide singletons, then hands a repository and the pending
 * URI to the Compose UI. The UI clears the URI through a callback once handled. A new intent
 * arriving while the activity runs replaces it.
 *
 * AnixApp builds the app's root screen, which switches between the project list and a tabbed editor
 * workspace and hosts every dialog for progress, errors, import reports, pack previews and crash
 * recovery. Remembered Compose state is shared by all the local functions: openFiles holds the
 * tabs, activeIndex picks one or shows Home when it matches no tab, and activeModel follows the
 * visible WorkspaceViewModel so a lifecycle pause can save it. Files from the document picker or
 * an incoming intent go through openUri, which sorts them by name into pack preview, the external
 * bridge app or the repository importer. Those paths end in openProject, which adds or activates a
 * tab. Blocking repository work runs on Dispatchers.IO inside the composition's coroutine scope,
 * while busy shows a progress dialog that cannot be dismissed.
 */
package app.dalririx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.dalririx.core.bridge.BridgeProtocol
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.data.AppSettings
import app.dalririx.data.BrushLibrary
import app.dalririx.data.CrashGuard
import app.dalririx.data.FontLibrary
import app.dalririx.data.MyLights
import app.dalririx.data.MyPacks
import app.dalririx.data.MyParticles
import app.dalririx.data.MySprites
import app.dalririx.data.NewsFeed
import app.dalririx.data.PackImport
import app.dalririx.data.ProjectRepository
import app.dalririx.format.PackFormat
import app.dalririx.license.License
import app.dalririx.license.LicenseManager
import app.dalririx.render.TextRender
import app.dalririx.ui.ImportReportDialog
import app.dalririx.ui.home.HomeScreen
import app.dalririx.ui.theme.AnixTheme
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.HintsState
import app.dalririx.ui.workspace.PackPreviewDialog
import app.dalririx.ui.workspace.WorkspaceScreen
import app.dalririx.ui.workspace.WorkspaceViewModel
import app.dalririx.ui.workspace.tools.ToolbarPrefs
import app.dalririx.ui.workspace.tools.ToolbarState
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /** URI z VIEW intentu, který má aplikace otevřít. */
    private val incoming = mutableStateOf<Uri?>(null)

    /**
     * Only ACTION_VIEW intents with a non-null data URI overwrite the pending value. Any other
     * intent leaves it unchanged.
     */
    private fun take(i: Intent?) {
        if (i?.action == Intent.ACTION_VIEW) i.data?.let { incoming.value = it }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() pointing at the latest intent rather than the launching one.
        setIntent(intent)
        take(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent is read only on first creation, so a recreated activity does not
        // take it again.
        if (savedInstanceState == null) take(intent)
        enableEdgeToEdge()
        // „Immersive“ — skrýt systémové lišty; potažení je ukáže dočasně.
        WindowCompat.getInsetsController(window, window.decorView).run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        CrashGuard.install(applicationContext)
        AppSettings.init(applicationContext)
        LicenseManager.init(applicationContext)
        LicenseManager.startAutoSync(lifecycleScope)
        NewsFeed.init(applicationContext)
        NewsFeed.refresh()
        // A lambda is passed instead of a value, so License.isFull() runs whenever ProLimits
        // invokes it rather than once here.
        ProLimits.setPro { License.isFull() } // Free × Pro přepínač
        AppSettings.refreshLanguage()
        BrushLibrary.init(applicationContext)
        MyParticles.init(applicationContext)
        MySprites.init(applicationContext)
        MyPacks.init(applicationContext)
        MyLights.init(applicationContext)
        FontLibrary.init(applicationContext)
        TextRender.install()
        // Created once per onCreate, outside setContent, so recompositions reuse the same
        // instance.
        val repo = ProjectRepository(applicationContext)
        setContent {
            // Pozadí okna a ikonky systémových lišt sledují paletu tématu.
            val palette = Ui.palette
            // Keyed on the palette, so it reruns on every palette change. Bars get light
            // appearance (dark icons) only when the palette is not dark.
            LaunchedEffect(palette) {
                window.setBackgroundDrawable(ColorDrawable(palette.bg))
                WindowCompat.getInsetsController(window, window.decorView).run {
                    isAppearanceLightStatusBars = !palette.dark
                    isAppearanceLightNavigationBars = !palette.dark
                }
            }
            AnixTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Reading incoming.value during composition subscribes to it, so a new URI
                    // recomposes AnixApp.
                    AnixApp(repo, incoming.value) { incoming.value = null }
                }
            }
        }
    }
}

/**
 * Root composable. incoming is a URI to open, and onIncomingHandled is called right after openUri
 * has been started for it, not after the file has finished opening.
 */
@Composable
fun AnixApp(
    repo: ProjectRepository,
    incoming: Uri? = null,
    onIncomingHandled: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the repository's cached list so Home can draw at once; refresh later replaces it
    // with a fresh list.
    val projectsState = remember { mutableStateOf(repo.cachedList()) }
    val projects by projectsState
    // Open tabs; each keeps its own WorkspaceViewModel, keyed by file path.
    val openFiles = remember { mutableStateListOf<File>() }
    // -1 selects no tab, so Home is shown; any index inside openFiles shows that tab's workspace.
    val activeState = remember { mutableIntStateOf(-1) }
    var activeIndex by activeState
    // Index of the tab waiting for close confirmation; null hides that dialog.
    val closeConfirmState = remember { mutableStateOf<Int?>(null) }
    var closeConfirm by closeConfirmState
    // The visible workspace, so it can be saved when the app is paused.
    val activeModelState = remember { mutableStateOf<WorkspaceViewModel?>(null) }
    var activeModel by activeModelState
    // One ViewModelStore per open file: a closed tab's model is cleared, so reopening reads the file again.
    val tabStores: TabStores = viewModel()
    // Text from an import; a non-null value shows ImportReportDialog until it is dismissed.
    val importReportState = remember { mutableStateOf<String?>(null) }
    var importReport by importReportState
    // Feature whose gate dialog is showing; set when a free user tries a bridge import.
    var proGate by remember { mutableStateOf<ProFeature?>(null) }
    // Set when launching the bridge activity throws ActivityNotFoundException.
    var sdbridgeMissing by remember { mutableStateOf(false) }
    // Raw pack bytes kept next to the parsed pack, so the preview's save and add actions can reuse
    // them without reading the file again.
    var importedPack by remember { mutableStateOf<Pair<ByteArray, PackFormat.Pack>?>(null) }
    // Message for the generic error dialog; null hides it.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Title of the progress dialog; null hides it.
    val busyState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    /** Shared by Home and the workspace. */
    val hints = remember { HintsState(context) }
    val homeHints = remember { HintsState.homeTips(context) }
    /** Owns the toolbar preferences independently of any open editor. */
    val toolbarState = remember { ToolbarState(ToolbarPrefs(context)) }
    // Reading the project list is kept off the main thread; both bodies are in ProjectTabs.kt.
    fun refresh(): Job = app.dalririx.refresh(scope, repo, projectsState)
    /** Opens a project as another tab, or just activates it if it is
     *  already open. */
    fun openProject(file: File) = app.dalririx.openProject(openFiles, scope, activeState, busyState, repo, errorState, file)
    /** Opens a Learn project; starting over is refused while it is open. */
    fun openLearn(id: String, restart: Boolean, build: () -> Document) {
        // The id maps to a fixed file, so the open-tab check can run before any document is built.
        val file = repo.learnFile(id)
        if (restart && openFiles.any { it.path == file.path }) {
            error = L(
                "Close it first, then start over",
                "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u043a\u0440\u043e\u0439\u0442\u0435 \u0435\u0433\u043e, \u043f\u043e\u0442\u043e\u043c \u043d\u0430\u0447\u043d\u0438\u0442\u0435 \u0437\u0430\u043d\u043e\u0432\u043e"
            )
            return
        }
        // The open-tab check above runs only for a restart; without one, a Learn file that is
        // already open just gets its tab selected by openProject.
        scope.launch {
            val target = withContext(Dispatchers.IO) {
                // build is handed to the repository, which creates the document on the IO
                // dispatcher when it needs one.
                openLearnFile(repo, id, restart, build)
            }
            openProject(target)
        }
    }

    // Loads the list once when the composable first enters the composition; after that, resume
    // events refresh it.
    LaunchedEffect(Unit) { refresh() }
    // Refresh the list on resume; save the open workspace on pause.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner registers a fresh observer and onDispose
    // removes the old one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Reloads the list on resume, since project files may have changed while the app
                // was in the background.
                refresh()
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Only the visible tab's model is saved on pause; the other tabs were saved when
                // the user switched away from them.
                activeModel?.saveIfDirty()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposer(lifecycleOwner, observer)
    }
    // A crash from the previous run, reported on this launch.
    var lastCrash by remember { mutableStateOf(CrashGuard.pending(context)) }
    // Computed during the first composition, so it is read before the tracking effect below makes
    // its first call.
    val crashSession = remember { CrashGuard.session(context) }
    // Keeps CrashGuard's record of the open tabs current.
    LaunchedEffect(Unit) {
        // snapshotFlow emits again only when the list of paths differs from the last one, so
        // adding or closing a tab triggers one track call.
        snapshotFlow { openFiles.map { it.path } }
            .collect(SessionSaver(context))
    }
    val launcherImport = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val pick = result.data?.data
        // Only an OK result that carries a URI is imported; anything else goes to the else branch.
        if (result.resultCode == Activity.RESULT_OK && pick != null) {
            busy = L("Opening file\u2026", "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e \u0444\u0430\u0439\u043b\u2026")
            // The answer is a project file like any imported one: it is copied, listed and opened.
            scope.launch {
                importAndOpen(repo, pick, scope, projectsState, openFiles, activeState, busyState, errorState, importReportState)
            }
        } else {
            // A cancelled import is not an error; only the bridge's own
            // error message is shown.
            result.data?.getStringExtra("com.symo.toon.bridge.extra.ERROR")?.let { error = it }
        }
    }
    // Runs PackImport.add in the composition scope and shows whatever message it returns as a long
    // toast.
    fun addPack(bytes: ByteArray, pack: PackFormat.Pack) {
        scope.launch {
            val message = PackImport.add(bytes, pack)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    fun savePack(bytes: ByteArray) {
        // Free users get the MY_PACKS feature text as a toast and nothing is saved.
        if (!ProLimits.pro) {
            Toast.makeText(context, ProFeature.MY_PACKS.text.get(), Toast.LENGTH_LONG).show()
            return
        }
        scope.launch {
            // The confirmation toast appears only after the save on the IO dispatcher has
            // finished.
            withContext(Dispatchers.IO) { savePackBytes(bytes) }
            Toast.makeText(context, L("Saved to My packs (Sprites tab)", "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e \u0432 \u00ab\u041c\u043e\u0438 \u043f\u0430\u043a\u0438\u00bb (\u0432\u043a\u043b\u0430\u0434\u043a\u0430 \u00ab\u0421\u043f\u0440\u0430\u0439\u0442\u044b\u00bb)"), Toast.LENGTH_LONG).show()
        }
    }
    // Opens any URI by its file name. The name comes from the provider, then from the last path
    // segment, then falls back to the fixed default. A picked content URI ending in
    // docs/a.stoonpack with no display name becomes "a.stoonpack".
    fun openUri(uri: Uri) {
        busy = L("Opening file\u2026", "\u041e\u0442\u043a\u0440\u044b\u0432\u0430\u044e \u0444\u0430\u0439\u043b\u2026")
        scope.launch {
            try {
                val name = displayName(context, uri)
                    ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file.stoon"
                // The suffix test ignores case, so "Art.STOONPACK" also opens as a pack.
                if (name.endsWith(".stoonpack", ignoreCase = true)) {
                    val bytes = withContext(Dispatchers.IO) {
                        // The whole pack is read into memory because the bytes are kept for the
                        // preview and for a later save or add.
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            ?: throw IllegalStateException(L("Could not read the file", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0444\u0430\u0439\u043b"))
                    }
                    // A parse failure is caught here and shown as a toast, not as the error
                    // dialog, using the exception message or the fixed fallback text.
                    val read = runCatching { PackFormat.read(ByteArrayInputStream(bytes)) }
                    val pack = read.getOrNull()
                    if (pack == null) {
                        Toast.makeText(context, read.exceptionOrNull()?.message ?: L("Could not open the pack", "Не удалось открыть пакет"), Toast.LENGTH_LONG).show()
                        // Returning from launch still runs the finally block below, so busy is
                        // cleared.
                        return@launch
                    }
                    // Setting importedPack shows the PackPreviewDialog near the end of this
                    // function.
                    importedPack = bytes to pack
                } else if (BridgeProtocol.isBridgeFile(name)) {
                    // Bridge files need ProLimits.pro; otherwise the gate dialog for IMPORT is
                    // shown and nothing is copied.
                    if (!ProLimits.pro) {
                        proGate = ProFeature.IMPORT
                        return@launch
                    }
                    // The copy runs on the IO dispatcher; the bridge's answer comes back to
                    // launcherImport's callback.
                    val intent = withContext(Dispatchers.IO) { requestBridge(context, uri, name) }
                    try {
                        launcherImport.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        // This exception means no activity answers the explicit component, so the
                        // install dialog is shown.
                        sdbridgeMissing = true
                    }
                } else {
                    // Any other name, including the default used when no name was found, goes to
                    // the repository's importer.
                    importAndOpen(repo, uri, scope, projectsState, openFiles, activeState, busyState, errorState, importReportState)
                }
            } catch (e: Exception) {
                // Every failure on these paths shows its message, or the exception's class name
                // when it has no message.
                error = e.message ?: e.javaClass.simpleName
            } finally {
                busy = null
            }
        }
    }
    // Picked files take the same path as an incoming "open with" intent.
    val launcherPickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { picked ->
        if (picked != null) openUri(picked)
    }
    // Keyed on incoming, so each new URI runs again, while recomposing with the same URI does not.
    LaunchedEffect(incoming) {
        incoming?.let {
            openUri(it)
            onIncomingHandled()
        }
    }
    // getOrNull turns -1, or an index past the last tab, into null, which shows Home.
    val open = openFiles.getOrNull(activeIndex)
    if (open != null) {
        // The key is the file path, so switching back to a tab returns the same WorkspaceViewModel
        // with its editing state intact.
        val workspaceViewModel = viewModel(remember(open.path) { tabStores.owner(open.path) }, open.path) {
            WorkspaceViewModel(repo, open)
        }
        // SideEffect runs after each successful composition, so activeModel always points to the
        // tab on screen.
        SideEffect { activeModel = workspaceViewModel }
        // Leaving for Home keeps the tab in openFiles; only activeIndex becomes -1.
        val goHome: () -> Unit = {
            // Home shows only after the save has finished, so the workspace stays on screen until
            // then.
            scope.launch { saveAndGoHome(workspaceViewModel, scope, repo, projectsState, activeState) }
        }
        // System back leaves the workspace the same way as the in-app back.
        BackHandler(onBack = goHome)
        // Arguments in order: the model, tab titles, back action, tab selection, export request,
        // toolbar state, hints, and a close request that sets closeConfirm.
        WorkspaceScreen(
            workspaceViewModel,
            openFiles.map { it.nameWithoutExtension },
            goHome,
            { index ->
                scope.launch { SaveWorkspaceAction(workspaceViewModel).run() }
                // The save of the tab being left is started but not awaited; the new tab shows at
                // once.
                activeIndex = index
            },
            { workspaceViewModel.exportDialog = true },
            toolbarState,
            hints,
            { closeConfirm = it },
        )
    } else {
        // Callbacks in order: create, open, pick a file, rename, delete, duplicate, preview,
        // restart hints, home hints, storage, starter project, Learn examples, Learn check and
        // portable bytes.
        HomeScreen(
            projects,
            { name, w, h, frames ->
                scope.launch {
                    // A failure shows the error dialog and opens no tab.
                    try {
                        createAndOpen(repo, name, w, h, frames, scope, projectsState, openFiles, activeState, busyState, errorState)
                    } catch (e: Exception) {
                        error = e.message ?: e.javaClass.simpleName
                    }
                }
            },
            { project -> openProject(project.file) },
            { launcherPickFile.launch(arrayOf("*/*")) },
            { project, title -> scope.launch { renameProject(repo, project, title, scope, projectsState) } },
            { project -> scope.launch { DeleteProjectAndRefresh(repo, project, scope, projectsState).run() } },
            { project ->
                if (openFiles.any { it.path == project.file.path }) {
                    // Duplicating is refused while the project is open in any tab, not just the
                    // visible one.
                    error = L(
                        "Close the project first",
                        "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u043a\u0440\u043e\u0439\u0442\u0435 \u043f\u0440\u043e\u0435\u043a\u0442"
                    )
                } else scope.launch { DuplicateProjectAndRefresh(repo, project, scope, projectsState).run() }
            },
            { repo.preview(it) },
            { hints.restart() },
            homeHints,
            { homeHints.restart() },
            { repo.storage() },
            if (openFiles.isEmpty()) ({
                // Passed only while no tabs are open; otherwise HomeScreen gets null for this
                // callback.
                // The list is reloaded so that the new project shows.
                withContext(Dispatchers.IO) { repo.createStarterProject() }.also { refresh() }
            }) else null,
            { example, restart ->
                openLearn("example-${example.id}", restart) {
                    // The id gets the "example-" prefix, and the built document's name is
                    // prefixed before it is saved.
                    example.build().copy(name = L("Example. ", "Пример. ") + example.title)
                }
            },
            { repo.hasLearn(it) },
            // An unreadable project gives null.
            { project ->
                try {
                    // Any exception from reading the project turns into null for HomeScreen.
                    repo.portableBytes(project.file)
                } catch (e: Exception) {
                    null
                }
            },
            onClearCache = { ClearCacheAction(repo).run() },
        )
    }

    // Close dialog for the tab at index closeConfirm.
    closeConfirm?.let { tab ->
        val closingFile = openFiles.getOrNull(tab)
        // A stale index that no longer matches a tab is dropped without showing the dialog.
        if (closingFile == null) {
            closeConfirm = null
        } else {
            AlertDialog(
                onDismissRequest = { closeConfirm = null },
                // Saves the tab if it is active, drops its write cache, removes it and keeps the
                // focus on the same file (CloseTabButton.kt).
                confirmButton = {
                    CloseTabButton(scope, tab, repo, tabStores, closeConfirmState, openFiles, activeState, activeModelState, projectsState).Content()
                },
                dismissButton = {
                    TextButton(onClick = { closeConfirm = null }) { Text(L("Cancel", "Отмена")) }
                },
                title = { Text(L("Close file?", "Закрыть файл?")) },
                text = {
                    Text(
                        L(
                            "Close “${closingFile.nameWithoutExtension}”? Your changes are saved and the file stays in the project list.",
                            "Вы уверены, что хотите закрыть «${closingFile.nameWithoutExtension}»? Изменения сохранятся, файл останется в списке проектов."
                        )
                    )
                }
            )
        }
    }

    lastCrash?.let { reason ->
        val reopen = crashSession.filter { p -> openFiles.none { it.path == p.path } }
        // Every way out of this dialog clears lastCrash and calls CrashGuard.clear.
        AlertDialog(
            onDismissRequest = {
                lastCrash = null
                CrashGuard.clear(context)
            },
            confirmButton = {
                TextButton(onClick = {
                    lastCrash = null
                    CrashGuard.clear(context)
                    CrashGuard.report(context, reason)
                    reopen.forEach { file -> openProject(file) }
                }) { Text(L("Send report", "Отправить отчёт")) }
            },
            dismissButton = { TextButton(onClick = { lastCrash = null; CrashGuard.clear(context) }) { Text(L("Dismiss", "Скрыть")) } },
            title = { Text(L("Anix closed unexpectedly", "Anix аварийно завершилась")) },
            text = {
                Text(
                    L("Changes are saved automatically, so at most a couple of seconds of work were lost. ", "Изменения сохраняются автоматически, поэтому потеряно не больше пары секунд работы. ") +
                        L("An error report will help fix it.", "Отчёт об ошибке поможет её исправить.") +
                        (if (reopen.isNotEmpty()) {
                            // The reopen question is added only when at least one file is left to
                            // reopen.
                            L("\n\nReopen projects: ${reopen.joinToString { it.nameWithoutExtension }}?", "\n\nОткрыть проекты снова: ${reopen.joinToString { it.nameWithoutExtension }}?")
                        } else "")
                )
            }
        )
    }

    // Shown until its callback clears importReport.
    importReport?.let { report ->
        ImportReportDialog(report) { importReport = null }
    }

    // Each preview action clears importedPack first, so the dialog closes before the save or add
    // starts.
    importedPack?.let { (bytes, pack) ->
        PackPreviewDialog(
            pack,
            { importedPack = null },
            {
                importedPack = null
                savePack(bytes)
            },
            {
                importedPack = null
                addPack(bytes, pack)
            },
        )
    }

    // Shows the gated feature's title and text; OK only closes the dialog.
    proGate?.let { feature ->
        AlertDialog(
            onDismissRequest = { proGate = null },
            confirmButton = {
                TextButton(onClick = { proGate = null }) { Text(L("OK", "Хорошо")) }
            },
            title = { Text(feature.title.get()) },
            text = { Text(feature.text.get()) }
        )
    }
    // runCatching keeps the app from crashing if no activity can open the download page.
    if (sdbridgeMissing) {
        AlertDialog(
            onDismissRequest = { sdbridgeMissing = false },
            confirmButton = {
                TextButton(onClick = {
                    sdbridgeMissing = false
                    runCatching {
                        // The dialog is closed before the page is opened.
                        context.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://downloads.example/bridge")))
                    }
                }) { Text(L("Open the download page", "Открыть страницу загрузки")) }
            },
            dismissButton = {
                TextButton(onClick = { sdbridgeMissing = false }) { Text(L("OK", "Хорошо")) }
            },
            title = { Text(L("One more step", "Остался один шаг")) },
            text = { Text(
                L(
                    "SDBridge opens Anix's paid bridges — it is installed separately so the editor stays open source end to end.",
                    "SDBridge открывает платные мосты Anix — он устанавливается отдельно, чтобы редактор оставался открытым целиком."
                )
            ) }
        )
    }

    // Generic error dialog used by all the catch blocks above.
    error?.let {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) { Text(L("OK", "Хорошо")) }
            },
            title = { Text(L("Something went wrong", "Что-то пошло не так")) },
            text = { Text(it) }
        )
    }
    // Has no buttons and ignores outside taps, so only clearing busy closes it.
    busy?.let { message ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(message) },
            text = {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        )
    }
}

/** Copies the source into the cache dir and builds the bridge's import request. */
internal fun bridgeRequest(context: Context, uri: Uri, name: String): Intent {
    // The bridge subdirectory is wiped on every call, so only the latest copy, input.bin, is kept.
    val cache = File(context.cacheDir, "bridge")
    cache.deleteRecursively()
    cache.mkdirs()
    val copied = File(cache, "input.bin")
    // A null stream throws here; openUri's catch block then shows the message in the error dialog.
    val input = context.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException(L("Could not read the file", "Не удалось прочитать файл"))
    // Streamed to a file rather than read into memory.
    input.use { stream ->
        FileOutputStream(copied).use { out -> stream.copyTo(out) }
    }
    // The authority must match a FileProvider the app declares for this path, or getUriForFile
    // throws.
    val source = FileProvider.getUriForFile(
        context, "${context.packageName}.files", copied
    )
    // Explicit component with the original name and protocol version 1 as extras; the read grant
    // lets the bridge open the content URI.
    return Intent().setClassName(
        "com.symo.toon.bridge", "com.symo.toon.bridge.ImportActivity"
    ).setData(source)
        .putExtra("com.symo.toon.bridge.extra.NAME", name)
        .putExtra("com.symo.toon.bridge.extra.PROTOCOL", 1)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/**
 * Returns null when the provider gives no cursor or no rows; openUri then falls back to the URI
 * path.
 */
internal fun displayName(context: Context, uri: Uri): String? =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
