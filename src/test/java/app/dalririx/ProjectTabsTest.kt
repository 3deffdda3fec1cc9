/*
 * Calls importAndOpen and openProject directly, handing them plain Compose state holders for the
 * project list, open tabs, active index, busy text, error and import report, then checks those
 * holders. runBlocking supplies the scope the calls launch their work in.
 */
package app.dalririx

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.model.Document
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import app.dalririx.format.AnixFormat
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bodies AnixApp's import and open callbacks run: a file comes in, is copied, listed and opened as a tab. */
@RunWith(RobolectricTestRunner::class)
class ProjectTabsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val repo = ProjectRepository(ctx)
    private val projects = mutableStateOf<List<ProjectInfo>>(emptyList())
    private val open = mutableStateListOf<File>()
    /**
     * -1 means no tab is active.
     */
    private val active = mutableIntStateOf(-1)
    /**
     * Starts non-null, so the later assertNull shows that each call clears the busy text.
     */
    private val busy = mutableStateOf<String?>("Opening file…")
    private val error = mutableStateOf<String?>(null)
    private val report = mutableStateOf<String?>(null)

    /**
     * Writes the file into the cache first, then returns its file Uri as an incoming document.
     */
    private fun incoming(name: String, write: (File) -> Unit) = Uri.fromFile(File(ctx.cacheDir, name).also(write))

    /**
     * The incoming project carries an import report, which must end up in report after the import.
     */
    @Test fun anIncomingProjectIsCopiedListedAndOpened() = runBlocking {
        val uri = incoming("Shared.stoon") { f ->
            f.outputStream().use { AnixFormat.write(AnixFormat.Project(Document.new("Shared", 64, 48, 12), importReport = "warning\tMask dropped"), it) }
        }
        // coroutineScope returns once the reload and the opening it started have finished.
        coroutineScope { importAndOpen(repo, uri, this, projects, open, active, busy, error, report) }
        assertEquals(listOf("Shared"), projects.value.map { it.name })
        assertEquals(listOf(projects.value[0].file.path), open.map { it.path })
        assertEquals(0, active.intValue)
        assertEquals("warning\tMask dropped", report.value)
        assertNull(busy.value)

        // The same file again only selects its tab; a damaged file adds none and says why.
        active.intValue = -1
        openProject(open, this, active, busy, repo, error, open[0])
        assertEquals(0, active.intValue)
        // Text that is not a project must leave the tabs as they were and set error.
        coroutineScope { importAndOpen(repo, incoming("Bad.stoon") { it.writeText("not a project") }, this, projects, open, active, busy, error, report) }
        assertEquals(1, open.size)
        assertTrue(error.value != null)
        assertNull(busy.value)
    }
}
