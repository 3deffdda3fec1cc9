/*
 * Drives HomeScreen under a Compose test rule, with its callbacks launching the root-package
 * create, rename, delete and duplicate routines against a real ProjectRepository. These routines
 * run in coroutines and update the state holders later, so tests click in the UI and then
 * waitUntil a holder changes. Other tests cover the settings (language, palette, exact particles),
 * the help section, and the plain helpers sizeFor and reportRows.
 */
package app.dalririx.ui.home

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.dalririx.DeleteProjectAndRefresh
import app.dalririx.DuplicateProjectAndRefresh
import app.dalririx.createAndOpen
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.render.RenderOptions
import app.dalririx.data.AppSettings
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import app.dalririx.renameProject
import app.dalririx.ui.ReportRow
import app.dalririx.ui.reportRows
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.HINTS
import app.dalririx.ui.workspace.HOME_HINTS
import app.dalririx.ui.workspace.HintsState
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home as AnixApp wires it: the same repository and the same root-package bodies behind each callback. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = ProjectRepository(ctx)
    private val projects = mutableStateOf<List<ProjectInfo>>(emptyList())
    private val open = mutableStateListOf<File>()
    /**
     * The active index starts at -1; creating a project must set it to 0.
     */
    private val active = mutableIntStateOf(-1)
    private val error = mutableStateOf<String?>(null)

    /**
     * HomeNav is reset because its section outlives a test; the home tips are finished before the
     * screen is composed.
     */
    @Before fun home() {
        AppSettings.init(ctx)
        HomeNav.section = HomeSection.PROJECTS
        val tips = HintsState.homeTips(ctx).apply { finish() }
        rule.setContent {
            val scope = rememberCoroutineScope()
            // Arguments are positional; the callbacks these tests do not use are empty lambdas,
            // and createAndOpen gets a fresh holder that nothing reads.
            HomeScreen(
                projects.value,
                { n, w, h, f -> scope.launch { createAndOpen(repo, n, w, h, f, scope, projects, open, active, mutableStateOf(null), error) } },
                {}, {},
                { p, n -> scope.launch { renameProject(repo, p, n, scope, projects) } },
                { p -> scope.launch { DeleteProjectAndRefresh(repo, p, scope, projects).run() } },
                { p -> scope.launch { DuplicateProjectAndRefresh(repo, p, scope, projects).run() } },
                { repo.preview(it) }, {}, tips, {}, { repo.storage() }, null, { _, _ -> }, { false }, { null },
            )
        }
    }

    /** The settings are process-wide: a failed language check must not leave later tests in Russian. */
    @After fun systemLanguage() = AppSettings.chooseLanguage("")

    /**
     * With several cards this always opens the first card's menu.
     */
    private fun menu(item: String) {
        rule.onAllNodesWithContentDescription("Project menu").onFirst().performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test fun theCardMenuRenamesDuplicatesAndDeletes() {
        repo.create("Alpha", 320, 180, 12)
        projects.value = repo.list()
        rule.onNodeWithText("Alpha").assertExists()
        rule.onNodeWithText("320×180 · 12 fps").assertExists()

        menu("Rename")
        // The dialog's only text field is replaced, and its button, also labelled "Rename",
        // confirms.
        rule.onNode(hasSetTextAction()).performTextReplacement("Beta")
        rule.onNodeWithText("Rename").performClick()
        rule.waitUntil(5_000) { projects.value.map { it.name } == listOf("Beta") }
        rule.onNodeWithText("Beta").assertExists()

        menu("Duplicate")
        rule.waitUntil(5_000) { projects.value.size == 2 }
        // A duplicate is named after its source plus " copy".
        rule.onNodeWithText("Beta copy").assertExists()

        // The first project is deleted; its file must be gone from disk as well as from the list.
        val gone = projects.value.first().file
        menu("Delete")
        rule.waitUntil(5_000) { projects.value.size == 1 }
        assertFalse(gone.exists())
        assertEquals(1, repo.list().size)
    }

    @Test fun theFormCreatesAProjectAndOpensIt() {
        rule.onNodeWithText("New project").performClick()
        rule.onNodeWithText("1:1 Square").performClick()
        rule.onNodeWithText("HD 720×720").performClick()
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(5_000) { open.size == 1 && projects.value.isNotEmpty() }
        val p = projects.value.single { it.file.path == open[0].path }
        // "1:1 Square" with "HD 720×720" gives 720×720 at the default fps; the opened file is
        // matched to its list entry by path.
        assertEquals(listOf(720, 720, AppSettings.defaultFps), listOf(p.width, p.height, p.fps))
        assertEquals(0, active.intValue)
    }

    @Test fun settingsRecolourAndRelabel() {
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        rule.onNodeWithText("Language").assertExists()
        rule.onNodeWithText("Русский").performClick()
        // Choosing Russian must relabel the screen, so the test waits for the Russian word for
        // Language to appear.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Язык").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Language").assertExists()

        // The palette seen at start must equal the one Dark gives back, so the screen begins dark.
        val dark = Ui.palette
        rule.onNodeWithText("Light").performClick()
        assertFalse(Ui.palette.dark)
        assertTrue(Ui.palette.bg != dark.bg)
        rule.onNodeWithText("Dark").performClick()
        assertEquals(dark, Ui.palette)
        // exact particles on reaches the render options as on
        rule.onNodeWithText("Exact particles (slower)").performScrollTo().performClick()
        assertTrue(AppSettings.particles(RenderOptions()).exactParticles)
        // The second click turns exact particles off again, so the process-wide setting does not
        // carry into later tests.
        rule.onNodeWithText("Exact particles (slower)").performClick()
    }

    @Test fun helpHoldsTheGuideOfBothToursAndPro() {
        HomeNav.section = HomeSection.HELP
        rule.onNodeWithText("Show the Home tips again").assertExists()
        // Help must show the first Home hint, the last workspace hint, the Free and Pro part and
        // the import feature's text.
        listOf(HOME_HINTS.first().text, HINTS.last().text, "Free and Pro", ProFeature.IMPORT.text.get())
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun presetSizesAndReportRows() {
        val p = PRESETS
        // At height 720 the first preset gives 1280×720 and the second its portrait 720×1280; the
        // fourth at 1080 gives 1440×1080, and the last is square.
        assertEquals(1280 to 720, sizeFor(p[0], 720))
        assertEquals(720 to 1280, sizeFor(p[1], 720))
        assertEquals(1440 to 1080, sizeFor(p[3], 1080))
        assertEquals(720 to 720, sizeFor(p.last(), 720))
        // Two identical tab-separated warning lines merge into one row with count 2, while a line
        // without tabs becomes an info row with no layer.
        val rows = reportRows("warning\tMask dropped\tSky\t3\nwarning\tMask dropped\tSky\t3\nPlain note\n")
        assertEquals(listOf("warning" to 2, "info" to 1), rows.map(ReportRow::level).zip(rows.map(ReportRow::count)))
        assertEquals(listOf("Sky", null), rows.map { it.layer })
    }
}
