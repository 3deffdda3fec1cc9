/*
 * Robolectric tests that launch MainActivity on a landscape 1280×800 dp configuration and drive it
 * through visible texts and content descriptions. The companion starts one StandInServer before
 * any test and closes it after the last. Before each launch, setUp writes the preferences the app
 * reads at start: the licence server address pointing at that server's port, and the hint flags.
 * Each test launches either plainly or with an ACTION_VIEW intent for a file, then polls the UI
 * for up to 20 seconds for a text to appear or vanish.
 */
package app.dalririx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.learn.Examples
import app.dalririx.data.AppSettings
import app.dalririx.data.ProjectRepository
import app.dalririx.format.PackFormat
import app.dalririx.license.StandInServer
import app.dalririx.ui.home.HomeNav
import app.dalririx.ui.home.HomeSection
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The whole app, started as a user starts it, against the licence server's stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MainActivityTest {
    companion object {
        private lateinit var server: StandInServer
        /**
         * A getter, so the port is read from the server that start() created, not at class load.
         */
        private val port get() = server.port

        /**
         * BeforeClass runs once for the class, so every test talks to the same server; the
         * argument names its log file.
         */
        @BeforeClass @JvmStatic fun start() { server = StandInServer("stand-in-app.log") }

        @AfterClass @JvmStatic fun stop() = server.close()
    }

    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario and the rule only finds the composed UI.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Before the activity starts: the stand-in as server, the walkthroughs already seen, Home on Projects. */
    @Before fun setUp() {
        // commit writes synchronously, so the address is stored before the activity launched later
        // reads it.
        ctx.getSharedPreferences("symotoon_license", Context.MODE_PRIVATE).edit().putString("debug_server", "http://localhost:$port/").commit()
        ctx.getSharedPreferences("hints", Context.MODE_PRIVATE).edit().putBoolean("done2", true).putBoolean("home_tips1", true).commit()
        // HomeNav.section outlives a single test, so it is reset to make every launch begin on the
        // Projects section.
        HomeNav.section = HomeSection.PROJECTS
        // Runs after the preferences are written, so init sees them.
        AppSettings.init(ctx)
    }

    /**
     * waitUntil fails the test after 20 000 ms; waitFor passes once any node shows exactly this
     * text.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The workspace counts as open once no node shows "Projects", meaning Home's section is gone.
     */
    private fun waitForWorkspace() = rule.waitUntil(20_000) { rule.onAllNodesWithText("Projects").fetchSemanticsNodes().isEmpty() }
    /**
     * setClass sends the view intent straight to MainActivity, with the file given as a file Uri.
     */
    private fun view(file: File) = Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(ctx, MainActivity::class.java)

    /**
     * Creates a project from Home, leaves it with Back, and checks that its tab persists: the
     * session's open entry is not empty and Duplicate is refused.
     */
    @Test fun startsOnHomeAndANewProjectOpensInATabThatBackKeeps() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("New project")
            rule.onNodeWithText("New project").performClick()
            rule.onNodeWithText("Create").performClick()
            waitForWorkspace()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("New project")
            // the tab stays open: the session still lists it, and its project can't be duplicated
            assertTrue(ctx.getSharedPreferences("anix_session", 0).getString("open", "")!!.isNotEmpty())
            rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Project menu").fetchSemanticsNodes().isNotEmpty() }
            // onFirst, as each listed project can have its own menu button.
            rule.onAllNodesWithContentDescription("Project menu").onFirst().performClick()
            rule.onNodeWithText("Duplicate").performClick()
            waitFor("Close the project first")
        }
    }

    /**
     * The project is made through the repository, copied into the cache and the original deleted.
     * Only the intent's copy can then produce a project under filesDir/projects, matched by its
     * name prefix.
     */
    @Test fun aViewIntentImportsACopyAndOpensIt() {
        val made = ProjectRepository(ctx).create("Shared", 320, 240, 12)
        val source = made.copyTo(File(ctx.cacheDir, made.name), overwrite = true)
        made.delete()
        ActivityScenario.launch<MainActivity>(view(source)).use {
            rule.waitUntil(20_000) { File(ctx.filesDir, "projects").listFiles().orEmpty().any { it.name.startsWith("Shared") } }
            waitForWorkspace()
            waitFor("Shared")
        }
    }

    /**
     * A pack with only a title and an author must open its preview showing both.
     */
    @Test fun aPackOpensItsPreviewAndABridgeFileAsksAFreeUserForPro() {
        val pack = File(ctx.cacheDir, "Forest.stoonpack")
        pack.writeBytes(PackFormat.write(PackFormat.Pack("Forest", "Ann", "", "", "", emptyList())))
        ActivityScenario.launch<MainActivity>(view(pack)).use {
            waitFor("Forest")
            waitFor("Author: Ann")
        }
        // Sixteen bytes behind a .fla name must lead to the import screen without the "One more
        // step" text appearing.
        val fla = File(ctx.cacheDir, "scene.fla").apply { writeBytes(ByteArray(16)) }
        ActivityScenario.launch<MainActivity>(view(fla)).use {
            waitFor("Import from other programs")
            rule.onNodeWithText("One more step").assertDoesNotExist()
        }
    }

    /**
     * Opening an example must create its learn copy keyed example-<id>. After Back, the "Open
     * copy" path must be refused while that copy is still open.
     */
    @Test fun anExampleOpensItsCopyAndStartingItOverWhileOpenIsRefused() {
        val example = Examples.ALL.first()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("New project")
            rule.onAllNodesWithText("Examples").onFirst().performClick()
            rule.onNodeWithText(example.title).performClick()
            waitForWorkspace()
            assertTrue(ProjectRepository(ctx).hasLearn("example-${example.id}"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Open copy")
            rule.onNodeWithText("Open copy").performClick()
            waitFor("Close it first, then start over")
        }
    }

    /**
     * A session entry naming an existing project plus a crash.txt file must bring up the recovery
     * dialog at start. After Send report, the project reopens and crash.txt is gone.
     */
    @Test fun aRecordedCrashShowsTheRecoveryDialogOnTheNextStart() {
        val open = ProjectRepository(ctx).create("Orbit", 320, 240, 12)
        ctx.getSharedPreferences("anix_session", 0).edit().putString("open", open.path).commit()
        File(ctx.filesDir, "crash.txt").writeText("java.lang.IllegalStateException: boom")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Anix closed unexpectedly")
            rule.onNodeWithText("Send report").performClick()
            // the project open at the crash comes back in its tab
            waitForWorkspace()
            waitFor("Orbit")
            assertFalse(File(ctx.filesDir, "crash.txt").exists())
        }
    }
}
