package app.dalririx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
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
        private lateinit var server: Process
        private var port = 0

        @BeforeClass @JvmStatic fun start() {
            port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/LicenseServerStandIn.java", "$port")
                .redirectErrorStream(true).redirectOutput(File("target/stand-in-app.log")).start()
            val until = System.currentTimeMillis() + 60_000
            while (runCatching { Socket("localhost", port).close() }.isFailure) {
                check(server.isAlive && System.currentTimeMillis() < until) { "the stand-in did not start" }
                Thread.sleep(200)
            }
        }

        @AfterClass @JvmStatic fun stop() { server.destroy() }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Before the activity starts: the stand-in as server, the walkthroughs already seen. */
    @Before fun setUp() {
        ctx.getSharedPreferences("symotoon_license", Context.MODE_PRIVATE).edit().putString("debug_server", "http://localhost:$port/").commit()
        ctx.getSharedPreferences("hints", Context.MODE_PRIVATE).edit().putBoolean("done2", true).putBoolean("home_tips1", true).commit()
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsOnHomeAndANewProjectOpensInATabThatBackKeeps() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Projects")
            waitFor("New project")
            rule.onNodeWithText("New project").performClick()
            rule.onNodeWithText("Create").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Projects").fetchSemanticsNodes().isEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Projects")
            waitFor("New project")
            rule.onNodeWithText("No projects yet.").assertDoesNotExist()
            // the tab stays open: the session still lists it
            assertTrue(ctx.getSharedPreferences("anix_session", 0).getString("open", "")!!.contains("New project"))
        }
    }

    @Test fun aViewIntentImportsACopyAndOpensIt() {
        app.dalririx.data.AppSettings.init(ctx)
        val made = app.dalririx.data.ProjectRepository(ctx).create("Shared", 320, 240, 12)
        val source = made.copyTo(File(ctx.cacheDir, made.name), overwrite = true)
        made.delete()
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(source)).setClass(ctx, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitUntil(20_000) { File(ctx.filesDir, "projects").listFiles().orEmpty().any { it.name.startsWith("Shared") } }
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Projects").fetchSemanticsNodes().isEmpty() }
            waitFor("Shared")
        }
    }

    @Test fun aRecordedCrashShowsTheRecoveryDialogOnTheNextStart() {
        app.dalririx.data.AppSettings.init(ctx)
        val open = app.dalririx.data.ProjectRepository(ctx).create("Orbit", 320, 240, 12)
        ctx.getSharedPreferences("anix_session", 0).edit().putString("open", open.path).commit()
        File(ctx.filesDir, "crash.txt").writeText("java.lang.IllegalStateException: boom")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Anix closed unexpectedly")
            rule.onNodeWithText("Send report").performClick()
            // the project open at the crash comes back in its tab
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Projects").fetchSemanticsNodes().isEmpty() }
            waitFor("Orbit")
            assertFalse(File(ctx.filesDir, "crash.txt").exists())
        }
    }
}
