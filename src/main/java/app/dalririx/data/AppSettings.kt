/*
 * Holds the app's user settings as Compose-observable state, backed by a private SharedPreferences
 * file named "settings". init must run once before anything is persisted: it loads every key with
 * its default, then applies the saved theme and language. Each setter assigns the observable
 * property first and then writes the matching key through prefs?.edit, so calls made before init
 * change only the in-memory value. Workspace layouts are stored as encoded strings under "ws" and
 * "wsSaved", and section open/closed flags are stored as one comma-joined key=0/1 string.
 */
package app.dalririx.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.VideoQuality
import app.dalririx.core.i18n.I18n
import app.dalririx.core.i18n.Lang
import app.dalririx.core.model.Lightening
import app.dalririx.core.theme.ThemeKind
import app.dalririx.core.theme.ThemePalette
import app.dalririx.core.theme.paletteFor
import app.dalririx.core.workspace.Dock
import app.dalririx.core.workspace.WorkspaceLayout
import app.dalririx.format.PackFormat
import app.dalririx.ui.theme.Ui

/** Global, persisted user settings. */
object AppSettings {
    /**
     * Null until init runs. Every write goes through prefs?, so setters called earlier persist
     * nothing, and init's null check makes repeated init calls do nothing.
     */
    private var prefs: SharedPreferences? = null

    var autosaveMs by mutableIntStateOf(1500); private set
    var defaultFps by mutableIntStateOf(24); private set
    var newBackground by mutableIntStateOf(-1); private set
    var onionBefore by mutableIntStateOf(2); private set
    var onionAfter by mutableIntStateOf(2); private set
    var exportFormat by mutableStateOf(ExportFormat.MP4); private set
    var exportQuality by mutableStateOf(VideoQuality.HIGH); private set
    /**
     * Zero is the stored default; exportDefaults turns any value at or below zero into a null
     * height.
     */
    var exportHeight by mutableIntStateOf(0); private set
    var mixColors by mutableStateOf(true); private set
    var handleScale by mutableFloatStateOf(1f); private set

    /** Built-in theme family + the accent/base colours the pickers chose. */
    var themeKind by mutableStateOf(ThemeKind.DARK); private set
    /**
     * setTheme forces this and themeAccent to full alpha before storing them.
     */
    var themeBase by mutableIntStateOf(ThemePalette.DARK.bg); private set      // ARGB
    var themeAccent by mutableIntStateOf(ThemePalette.DARK.accent); private set      // ARGB

    /** The active workspace layout (persisted). */
    var workspace by mutableStateOf(WorkspaceLayout.STANDARD); private set

    /** User-saved named workspace layouts. */
    val savedWorkspaces = mutableStateListOf<WorkspaceLayout>()

    /** Where the tools rail lives while visible, so hide→show returns it to the same side (not a default). */
    private var lastToolsSide: Dock = Dock.LEFT

    var authorName by mutableStateOf(""); private set
    var packLicense by mutableStateOf("by"); private set
    var lightening by mutableIntStateOf(0); private set
    var snap by mutableStateOf(true); private set
    var softBend by mutableStateOf(false); private set
    var angularBend by mutableStateOf(false); private set
    var keepCorners by mutableStateOf(false); private set
    var tapGestures by mutableStateOf(false); private set
    var rulers by mutableStateOf(false); private set
    var longPressMenu by mutableStateOf(true); private set
    /**
     * These two are plain fields, not Compose state, so changing them triggers no recomposition;
     * rememberLine writes them together with lineWidth.
     */
    var lineCap = "ROUND"; private set     // stroke cap name
    var lineJoin = "ROUND"; private set    // stroke join name
    var paletteCollapsed by mutableStateOf(false); private set
    var showMetrics by mutableStateOf(false); private set
    var frameTime by mutableStateOf(false); private set
    var language by mutableStateOf(""); private set       // "" = follow system, else a Lang code
    /**
     * This is the resolved language, set only by refreshLanguage. init hands it to I18n.observer
     * so that reads of translations depend on it.
     */
    var lang by mutableStateOf(Lang.EN); private set
    // ── expandable section open/closed state (persisted across launches) ──
    private val sections = mutableStateMapOf<String, Boolean>()
    /** Sections that start collapsed by default (open them to expand). */
    private val closedByDefault = setOf("color", "filters")

    /** Folds the particle setting into the given render options. */
    var exactParticles by mutableStateOf(false); private set   // off = particle cap; on = exact
    fun particles(o: app.dalririx.core.render.RenderOptions) = o.copy(exactParticles = exactParticles)

    fun init(context: Context) {
        // A second call keeps the already loaded state and does not reread the preferences.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        prefs!!.apply {
            autosaveMs = getInt("autosaveMs", 1500)
            defaultFps = getInt("fps", 24)
            newBackground = getInt("bg", -1)
            onionBefore = getInt("onionBefore", 2)
            onionAfter = getInt("onionAfter", 2)
            // A missing key gives a null string, so the !! throws, and an unknown name makes
            // valueOf throw; runCatching turns either case into the default.
            exportFormat = runCatching { ExportFormat.valueOf(getString("exFormat", null)!!) }.getOrDefault(ExportFormat.MP4)
            exportQuality = runCatching { VideoQuality.valueOf(getString("exQuality", null)!!) }.getOrDefault(VideoQuality.HIGH)
            exportHeight = getInt("exHeight", 0)
            mixColors = getBoolean("mix", true)
            handleScale = getFloat("handles", 1f)
            themeKind = ThemeKind.of(getString("theme", null))
            themeBase = getInt("themeBase", ThemePalette.DARK.bg)
            themeAccent = getInt("themeAccent", ThemePalette.DARK.accent)
            // This runs after the kind, base and accent have been read, so the palette is built
            // from the saved values rather than the initial ones.
            applyTheme()        // restore the saved colours
            (getString("sections", "") ?: "").split(',').filter { '=' in it }
                .forEach { sections[it.substringBefore('=')] = it.endsWith("=1") }
        }
        // workspace layout — restored as one unit; migrate from the old toolbar-visibility prefs when none is saved
        workspace = WorkspaceLayout.parse(prefs!!.getString("ws", null)) ?: run {
            // This runs only when "ws" is missing or does not parse. It builds STANDARD from the
            // separate "toolbar" file: rail=false hides the tools rail, otherwise the rail docks
            // LEFT, and strip is copied as stored.
            val tb = context.applicationContext.getSharedPreferences("toolbar", Context.MODE_PRIVATE)
            WorkspaceLayout.STANDARD.copy(
                tools = if (tb.getBoolean("rail", true)) Dock.LEFT else Dock.HIDDEN,
                strip = tb.getBoolean("strip", true))
        }
        // The list is cleared first so that it ends up holding exactly the stored entries.
        savedWorkspaces.clear()
        savedWorkspaces += WorkspaceLayout.parseList(prefs!!.getString("wsSaved", null))
        showMetrics = prefs!!.getBoolean("metrics", false)
        frameTime = prefs!!.getBoolean("frameTime", false)
        paletteCollapsed = prefs!!.getBoolean("paletteCollapsed", false)
        exactParticles = prefs!!.getBoolean("exactParticles", false)
        snap = prefs!!.getBoolean("snap", true)
        softBend = prefs!!.getBoolean("softBend", false)
        angularBend = prefs!!.getBoolean("angularBend", false)
        keepCorners = prefs!!.getBoolean("keepCorners", false)
        tapGestures = prefs!!.getBoolean("tapGestures", false)
        rulers = prefs!!.getBoolean("rulers", false)
        longPressMenu = prefs!!.getBoolean("longPressMenu", true)
        // Because of the contains check, lineWidth stays null when no width was ever saved;
        // without it, getFloat would report its 2f default as a real choice. The width is stored
        // as a Float, so it returns with Float precision.
        lineWidth = if (prefs!!.contains("lineWidth")) prefs!!.getFloat("lineWidth", 2f).toDouble() else null  // null until a width is remembered
        lineCap = prefs!!.getString("lineCap", "ROUND") ?: "ROUND"
        lineJoin = prefs!!.getString("lineJoin", "ROUND") ?: "ROUND"
        lightening = Lightening.clamp(prefs!!.getInt("lightening", 0))
        authorName = prefs!!.getString("authorName", "") ?: ""
        packLicense = prefs!!.getString("packLicense", PackFormat.License.ATTRIBUTION.id) ?: PackFormat.License.ATTRIBUTION.id
        language = prefs!!.getString("lang", "") ?: ""
        // This needs language to be loaded already, because refreshLanguage resolves from it and
        // also refreshes NewsFeed.
        refreshLanguage()
        // Reading the observable language lets translations be tracked as state.
        I18n.observer = { lang }
    }

    /** Applies the current theme selection app-wide. */
    private fun applyTheme() {
        // paletteFor combines the kind with the two ARGB colours, and assigning Ui.palette makes
        // the result the app-wide palette.
        Ui.palette = paletteFor(themeKind, themeBase, themeAccent)
    }

    /** Sets the theme kind + palette colours (colours stored opaque) and persists. */
    fun setTheme(kind: ThemeKind = themeKind, base: Int = themeBase, accent: Int = themeAccent) {
        // OR-ing with 0xFF000000 sets the alpha byte, so 0x00123456 is stored as 0xFF123456.
        // Opaque colours stay unchanged.
        themeKind = kind; themeBase = base or 0xFF000000.toInt(); themeAccent = accent or 0xFF000000.toInt()
        // The kind is saved by its code, and init reads it back through ThemeKind.of.
        prefs?.edit { putString("theme", kind.code); putInt("themeBase", themeBase); putInt("themeAccent", themeAccent) }
        applyTheme()
    }

    /**
     * kind falls back to its default argument, so the current theme family is kept and only the
     * two colours are reset.
     */
    fun resetThemeColors() = setTheme(base = ThemePalette.DARK.bg, accent = ThemePalette.DARK.accent)

    /** Returns true the first time a tour id is taken (and marks it seen); true when no storage is set up. */
    fun takeTour(docId: String): Boolean {
        val p = prefs ?: return true
        // seen + docId builds a new set for the write, so the set returned by getStringSet is
        // never modified in place.
        val seen = p.getStringSet("toursSeen", emptySet()) ?: emptySet()
        if (docId in seen) return false
        p.edit { putStringSet("toursSeen", seen + docId) }
        return true
    }

    /** One-time hint about the workspace. Returns true only the first time;
     *  false once shown or when no storage is set up. */
    fun takeWorkspaceHint(): Boolean {
        // Without storage this returns false, the opposite of takeTour, so the hint is never shown
        // before init.
        val p = prefs ?: return false
        if (p.getBoolean("wsHint", false)) return false
        p.edit { putBoolean("wsHint", true) }
        return true
    }

    /** Replaces the whole layout. Persisted so the workspace rehydrates on next launch. */
    fun useWorkspace(l: WorkspaceLayout) {
        // Remember the last concrete rail side as the hide→show target.
        if (workspace.tools != Dock.HIDDEN) lastToolsSide = workspace.tools
        // The normalized layout is both the active one and the one persisted, so the reload and
        // the current state match.
        workspace = l.normalized()
        prefs?.edit { putString("ws", workspace.toJson().encode()) }
    }

    /**
     * Applies f to the current layout and hands the result to useWorkspace. For toggleToolsRail,
     * useWorkspace records the side in use before replacing the layout. Example: tools at RIGHT,
     * toggle → RIGHT is remembered and the rail becomes HIDDEN; toggle again → the rail returns to
     * RIGHT. Clearing preset marks the result as a custom layout.
     */
    fun updateWorkspace(f: (WorkspaceLayout) -> WorkspaceLayout) { useWorkspace(f(workspace)) }

    /** Shows/hides the tools rail, returning it to its last docked side. */
    fun toggleToolsRail() = updateWorkspace { l ->
        l.copy(tools = if (l.tools == Dock.HIDDEN) lastToolsSide else Dock.HIDDEN, preset = null)
    }

    /** Saves the current workspace under a name, replacing a saved one with the same name. */
    fun saveWorkspaceAs(name: String) {
        // The trimmed name is used both for matching and for storing, so saving " Draw "
        // overwrites an existing "Draw" instead of adding a second entry.
        val n = name.trim()
        val l = workspace.copy(name = n, preset = null)
        val i = savedWorkspaces.indexOfFirst { it.name == n }
        if (i >= 0) savedWorkspaces[i] = l else savedWorkspaces += l
        // The saved copy also becomes the active layout, and both keys are written together.
        workspace = l; persistWorkspaces()
    }

    fun renameWorkspace(old: String, new: String) {
        // old is matched exactly, without trimming. A blank new name leaves everything unchanged.
        val i = savedWorkspaces.indexOfFirst { it.name == old }
        if (i >= 0 && new.isNotBlank()) {
            savedWorkspaces[i] = savedWorkspaces[i].copy(name = new.trim())
            // The active layout is renamed only when it carries the old name and is not a preset,
            // so it stays linked to its saved entry.
            if (workspace.name == old && workspace.preset == null) workspace = workspace.copy(name = new.trim())
            persistWorkspaces()
        }
    }

    fun deleteWorkspace(name: String) {
        // Every entry with that name is removed. The active layout keeps its name and settings
        // even when it matched.
        savedWorkspaces.removeAll { it.name == name }; persistWorkspaces()
    }

    /** Persists the saved list and the active layout. */
    private fun persistWorkspaces() {
        // Both keys are written in a single edit, so the saved list and the active layout are
        // stored together.
        prefs?.edit {
            putString("wsSaved", WorkspaceLayout.encodeList(savedWorkspaces))
            putString("ws", workspace.toJson().encode())
        }
    }

    fun chooseAuthor(name: String, license: String) {
        // Both values are assigned and persisted as given, with no trimming or validation.
        authorName = name; packLicense = license
        prefs?.edit { putString("authorName", name); putString("packLicense", license) }
    }

    /**
     * Unlike init, this stores v without passing it through Lightening.clamp.
     */
    fun chooseLightening(v: Int) { lightening = v; prefs?.edit { putInt("lightening", v) } }

    fun chooseSnap(on: Boolean) { snap = on; prefs?.edit { putBoolean("snap", on) } }
    fun chooseSoftBend(on: Boolean) { softBend = on; prefs?.edit { putBoolean("softBend", on) } }
    fun chooseAngularBend(on: Boolean) { angularBend = on; prefs?.edit { putBoolean("angularBend", on) } }
    fun chooseKeepCorners(on: Boolean) { keepCorners = on; prefs?.edit { putBoolean("keepCorners", on) } }
    fun chooseTapGestures(on: Boolean) { tapGestures = on; prefs?.edit { putBoolean("tapGestures", on) } }
    fun chooseRulers(on: Boolean) { rulers = on; prefs?.edit { putBoolean("rulers", on) } }
    fun chooseLongPressMenu(on: Boolean) { longPressMenu = on; prefs?.edit { putBoolean("longPressMenu", on) } }

    var lineWidth: Double? = null; private set   // last-used stroke width
    fun rememberLine(width: Double, cap: String, join: String) {
        // The write is skipped when width, cap and join all equal the remembered ones, so repeated
        // identical calls cause no preference writes.
        if (width != lineWidth || cap != lineCap || join != lineJoin) {
            lineWidth = width; lineCap = cap; lineJoin = join
            prefs?.edit {
                putFloat("lineWidth", width.toFloat())
                putString("lineCap", cap); putString("lineJoin", join)
            }
        }
    }

    fun choosePaletteCollapsed(on: Boolean) { paletteCollapsed = on; prefs?.edit { putBoolean("paletteCollapsed", on) } }
    fun setMetrics(on: Boolean) { showMetrics = on; prefs?.edit { putBoolean("metrics", on) } }
    fun chooseFrameTime(on: Boolean) { frameTime = on; prefs?.edit { putBoolean("frameTime", on) } }
    fun chooseExactParticles(on: Boolean) { exactParticles = on; prefs?.edit { putBoolean("exactParticles", on) } }

    /** Whether an expandable section is open — sections default OPEN unless `closedByDefault` opts them in to starting collapsed. */
    fun sectionOpen(key: String): Boolean = sections[key] ?: (key !in closedByDefault)
    /**
     * The whole map is rewritten on every change. Example: color opened and filters closed is
     * saved as "color=1,filters=0". init keeps only entries that contain '=' and treats an entry
     * as open only when it ends in "=1". Keys with no entry fall back to closedByDefault in
     * sectionOpen.
     */
    fun setSectionOpen(key: String, open: Boolean) {
        sections[key] = open
        prefs?.edit { putString("sections", sections.entries.joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" }) }
    }

    /** Persists an explicit language code (or "" for system). */
    fun chooseLanguage(code: String) { language = code; prefs?.edit { putString("lang", code) }; refreshLanguage() }

    /** Re-resolves the active language (saved code, else the system locale) and refreshes the news feed. */
    fun refreshLanguage() {
        // An empty or unknown code makes fromCode return null, so the language is taken from the
        // system locale tag.
        val l = Lang.fromCode(language) ?: Lang.fromSystem(java.util.Locale.getDefault().toLanguageTag())
        // Both the I18n language and the observable copy are set, so text and anything reading
        // lang update together.
        I18n.lang = l; lang = l
        NewsFeed.refresh()
    }

    fun setMix(on: Boolean) { mixColors = on; prefs?.edit { putBoolean("mix", on) } }
    fun setHandles(k: Float) { handleScale = k; prefs?.edit { putFloat("handles", k) } }

    /**
     * Persist-only helpers: they write the key and leave the state properties alone, so callers
     * assign the property themselves.
     */
    private fun put(k: String, v: Int) { prefs?.edit { putInt(k, v) } }
    private fun put(k: String, v: String) { prefs?.edit { putString(k, v) } }

    fun setAutosave(ms: Int) { autosaveMs = ms; put("autosaveMs", ms) }
    fun setFps(v: Int) { defaultFps = v; put("fps", v) }
    fun setBackground(v: Int) { newBackground = v; put("bg", v) }
    fun setOnion(before: Int, after: Int) {
        // The two counts are stored as given; nothing here bounds them.
        onionBefore = before; onionAfter = after
        put("onionBefore", before); put("onionAfter", after)
    }
    /**
     * Omitted arguments keep the current values, so a single field can change while the other two
     * are rewritten unchanged.
     */
    fun setExport(format: ExportFormat = exportFormat, quality: VideoQuality = exportQuality, height: Int = exportHeight) {
        exportFormat = format; exportQuality = quality; exportHeight = height
        // The enums are stored by name, which is what the valueOf calls in init expect when
        // reading them back.
        put("exFormat", format.name); put("exQuality", quality.name); put("exHeight", height)
    }

    /** Defaults used (prefilled, still overridable) at export time. */
    fun exportDefaults() = app.dalririx.core.export.ExportSettings(
        format = exportFormat,
        videoHeight = if (exportHeight <= 0) null else exportHeight,
        quality = exportQuality,
    )
}
