/*
 * Holds the workspace screen state for one open project. It takes the opened project from the
 * repository, wraps its document in an Editor and mirrors the editor's state into Compose state
 * that the UI reads. Edits come back only through the editor listener set in the second init
 * block. That listener replaces state, schedules a save when the state is dirty, flashes a locked
 * layer and stores the current brush in AppSettings. Image media are decoded off the main thread
 * into bitmaps while imagesLoading counts down. Most other fields are Compose state for dialogs,
 * gestures and export.
 */
package app.dalririx.ui.workspace

import android.graphics.BitmapFactory
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.dalririx.audio.AudioEngine
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.LightGesture
import app.dalririx.core.editor.ParticleGesture
import app.dalririx.core.editor.SelectGesture
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Element
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp
import app.dalririx.core.workspace.Dock
import app.dalririx.data.AppSettings
import app.dalririx.data.ProjectRepository
import java.io.File
import java.util.IdentityHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkspaceViewModel(
    private val repo: ProjectRepository,
    val file: File,
) : ViewModel() {
    /**
     * Called once at construction; opened supplies both the project used below and the fromBackup
     * flag reported in the second init block.
     */
    private val opened = repo.takeOpened(file)
    private val project = opened.project

    val editor = Editor(project.document)

    /**
     * Maps media id to raw bytes; the image loader below looks items up here by id, and an id with
     * no bytes is skipped.
     */
    var media: Map<String, ByteArray> = project.media
    /** Отчёт об импорте проекта. */
    val importReport = project.importReport

    /**
     * The private setter keeps all writes inside this class. In the shown code only the editor
     * listener assigns it, starting from the editor's initial snapshot.
     */
    var state: EditorState by mutableStateOf(editor.state)
        private set

    var view by mutableStateOf<Any?>(null)

    // Открытые панели рабочей области.
    var openPanels by mutableStateOf(
        AppSettings.workspace.open.entries.map { it.key to it.value }
    )
    var floating by mutableStateOf<app.dalririx.core.workspace.Floating?>(null)
    /**
     * Plain fields, not Compose state, so changing them triggers no recomposition.
     */
    private var lastTimelineRows = 3
    private var lastTimelineDock = Dock.BOTTOM

    var stripCollapsed by mutableStateOf(false)

    var propsTab by mutableStateOf(PropsTab.OBJECT)

    var layerDeleteAsk by mutableStateOf<String?>(null)

    /** Слой, у которого открыт диалог маски. */
    var maskDialogFor by mutableStateOf<String?>(null)

    var fillTarget by mutableStateOf(true)

    var liveTick by mutableIntStateOf(0)

    var pendingStroke by mutableStateOf<app.dalririx.core.model.StrokePath?>(null)

    var pendingShape by mutableStateOf<app.dalririx.core.editor.ShapeGesture.Draft?>(null)

    enum class SelectDrag { NONE, MOVE, BEND, NODE, MARQUEE }
    private var selectDrag = SelectDrag.NONE

    var previewDoc by mutableStateOf<app.dalririx.core.model.Document?>(null)

    /**
     * Plain field: changing it triggers no recomposition.
     */
    private var density = 2.5f

    var busyAt by mutableStateOf<androidx.compose.ui.geometry.Offset?>(null)

    var pendingErase by mutableStateOf<List<Vec2>?>(null)

    /**
     * NonZero fill means overlapping subpaths of the stamp are filled rather than cut out where
     * they cross.
     */
    private val stampPath = Path().apply {
        fillType = PathFillType.NonZero
    }

    /**
     * nanoTime is monotonic, so this is meaningful only as a difference from another nanoTime
     * reading.
     */
    val createdAt = System.nanoTime()

    /**
     * Initialisers and init blocks run in declaration order, so editor and state already exist
     * here. The listener is not set yet, so state still holds editor.state.
     */
    init {
        // Настройки редактора из сохранённых параметров.
        editor.snap = app.dalririx.data.AppSettings.snap
        if (app.dalririx.data.AppSettings.softBend)
            editor.selectSettings = state.select.copy(
                bendMode = app.dalririx.core.editor.BendMode.SOFT,
            )
        if (app.dalririx.data.AppSettings.angularBend)
            editor.selectSettings = state.select.copy(
                bendLook = app.dalririx.core.editor.BendLook.ANGULAR,
            )
        if (app.dalririx.data.AppSettings.keepCorners)
            editor.selectSettings = state.select.copy(keepCorners = true)

        // Последняя кисть; нераспознанные окончание и стык линии — ROUND.
        app.dalririx.data.AppSettings.lineWidth?.let { w ->
            val cap = runCatching {
                app.dalririx.core.model.LineCap.valueOf(app.dalririx.data.AppSettings.lineCap)
            }.getOrDefault(app.dalririx.core.model.LineCap.ROUND)
            val join = runCatching {
                app.dalririx.core.model.LineJoin.valueOf(app.dalririx.data.AppSettings.lineJoin)
            }.getOrDefault(app.dalririx.core.model.LineJoin.ROUND)
            // Runs only when a width was saved; otherwise the editor keeps its own line defaults.
            editor.setLineProps(w, cap, join)
        }
    }

    /** Картинки медиатеки. Ключ — id медиа. */
    var bitmaps by mutableStateOf<Map<String, Any>>(emptyMap())
        private set

    // Сколько картинок ещё загружается.
    var imagesLoading by mutableIntStateOf(0)
    /**
     * Declared after bitmaps and imagesLoading so both exist before this runs. The counter starts
     * at the full image count and drops once per item, whether or not bytes exist or decoding
     * succeeds. Example: with 3 images, one without bytes, it goes 3, 2, 1, 0 while bitmaps gains
     * at most 2 entries.
     */
    private val imagesJob: Job = run {
        val images = project.document.library.media.filter { it.kind == MediaKind.IMAGE }
        imagesLoading = images.size
        viewModelScope.launch {
            for (item in images) {
                val bytes = media[item.id]
                if (bytes != null) {
                    // Only the decoding runs on Dispatchers.Default. The map update and the
                    // decrement resume on the viewModelScope dispatcher.
                    val bitmap = withContext(Dispatchers.Default) {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    // decodeByteArray returns null for bytes it cannot decode, and such items get
                    // no entry. The map is replaced rather than mutated, so readers of the state
                    // see a new value.
                    if (bitmap != null) bitmaps = bitmaps + (item.id to bitmap.asImageBitmap())
                }
                imagesLoading--
            }
        }
    }

    private var fps by mutableIntStateOf(0)
    private val scrolls = hashMapOf<String, ScrollState>()

    private val audio = AudioEngine(repo.cacheDir)
    var audioVersion by mutableIntStateOf(0)
    var pickMedia by mutableStateOf<app.dalririx.core.model.MediaKind?>(null)

    var bigImage by mutableStateOf<String?>(null)
    var audioLoading by mutableStateOf<String?>(null)
    var lockFlash by mutableStateOf<String?>(null)
    private var flashJob: kotlinx.coroutines.Job? = null

    init {
        // Следим за настройкой смешивания цветов.
        viewModelScope.launch {
            // snapshotFlow emits the current value and then each change seen through snapshot
            // reads. Collection stops when viewModelScope is cancelled.
            androidx.compose.runtime.snapshotFlow { app.dalririx.data.AppSettings.mixColors }
                .collect { editor.setMixColors(it) }
        }
        warmUp()
        loadAudio()
        editor.listener = { s ->
            // Правка заблокированного слоя — коротко подсвечиваем его.
            if (s.message == app.dalririx.core.editor.Editor.MSG_LOCKED) {
                lockFlash = s.layerId
                // Cancelling the previous job restarts the 400 ms window. A repeated locked edit
                // keeps the flash on, and an older job cannot clear a newer flash early.
                flashJob?.cancel()
                flashJob = viewModelScope.launch {
                    kotlinx.coroutines.delay(400)
                    lockFlash = null
                }
            }
            state = s
            if (s.dirty) scheduleSave()
            // Запоминаем текущую кисть.
            app.dalririx.data.AppSettings.rememberLine(s.line.width, s.lineCap.name, s.lineJoin.name)
        }

        // Сообщаем о недостающих шрифтах.
        val missing = missingFonts()
        // The check runs once, when the workspace opens.
        if (missing.isNotEmpty())
            editor.showMessage(
                L("Missing fonts: ${missing.joinToString()}. The text is shown in similar fonts; " +
                    "load the fonts in the text settings.",
                  "Нет шрифтов: ${missing.joinToString()}. Текст показан похожими; " +
                    "загрузите шрифты в настройках текста."),
            )

        // Открыта резервная копия — сообщаем об этом.
        if (opened.fromBackup)
            editor.showMessage(
                L("The project file was damaged, so the backup was opened. Save to replace the file with it.",
                  "Файл проекта был повреждён, поэтому открыта резервная копия. Сохраните, чтобы заменить им файл."),
            )
    }

    var cameraView by mutableStateOf(false)
    var tourStep by mutableIntStateOf(-1)
    private var camMerge: String = ""

    var textEdit by mutableStateOf<String?>(null)

    private var textMerge: String = ""

    var constructor by mutableStateOf<String?>(null)

    var askSaveToMy by mutableStateOf(false)

    /**
     * lazy: the gesture is created on first use, with the same editor instance.
     */
    val particleGesture by lazy { ParticleGesture(editor) }

    val lightGesture by lazy { LightGesture(editor) }

    var gradTarget by mutableStateOf<String?>(null)
    /** Какую ручку градиента тянут; -1 — никакую. */
    private var gradHandle = -1
    private var gradMerge: String = ""

    var bonePose by mutableStateOf(false)
    var boneFk by mutableStateOf(false)

    var selectedBone by mutableStateOf<Int?>(null)
    private var poseEls: List<Element> = emptyList()
    private var poseGrab = Vec2(0.0, 0.0)
    private var poseStart = Vec2(0.0, 0.0)
    private var poseMerge: String = ""

    var equalHeld by mutableStateOf(false)
    var equalLocked by mutableStateOf(false)
    var centerHeld by mutableStateOf(false)
    var centerLocked by mutableStateOf(false)
    var anchorPick by mutableStateOf<String?>(null)

    var snapHint by mutableStateOf<SnapTarget?>(null)
    private val joinPts = ArrayList<Vec2>()
    private var moveSnapPts: List<Vec2> = emptyList()
    val selectGesture by lazy { SelectGesture(editor) }
    var pendingLine by mutableStateOf<String?>(null)

    private val plans = ArrayList<Pair<PlanKey, List<DrawOp>>>()

    private var boundsFrame = -1

    /**
     * Keys compare by identity, so two equal Element values get separate entries. A replacement
     * element object never hits an entry cached for the old one.
     */
    private val boundsCache = IdentityHashMap<Element, Rect>()

    var selectedStop by mutableIntStateOf(0)

    var eyedropper by mutableStateOf(false)

    var eyeAt by mutableStateOf<androidx.compose.ui.geometry.Offset?>(null)
    var eyeColor by mutableStateOf<Int?>(null)

    var pinTarget by mutableStateOf<String?>(null)

    var guideDrag by mutableStateOf<Boolean?>(null)

    var menuAt by mutableStateOf<androidx.compose.ui.geometry.Offset?>(null)

    var pasteAsk by mutableStateOf<String?>(null)

    var repeatAsk by mutableStateOf<String?>(null)

    var exportDialog by mutableStateOf(false)
    var proNeeded by mutableStateOf<String?>(null)
    var exportSettings by mutableStateOf(app.dalririx.data.AppSettings.exportDefaults())

    var exportProgress by mutableStateOf<Float?>(null)

    var exportDone by mutableStateOf<app.dalririx.format.ExportResult?>(null)

    var flaRequest by mutableStateOf<FlaExport?>(null)
    /**
     * Plain var, unlike its neighbours, so setting it alone does not recompose readers.
     */
    var flaTarget = ExportTarget.FILE
    var flaMissing by mutableStateOf(false)
    var flaNotes by mutableStateOf<String?>(null)
    var flaBusy by mutableStateOf(false)

    /**
     * Starts from the preview bytes stored with the project; null when the project has none.
     */
    private var lastPreview: ByteArray? = project.preview
}
