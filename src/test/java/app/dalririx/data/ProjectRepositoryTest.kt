/*
 * Runs ProjectRepository against Robolectric's app storage to check the project file lifecycle. It
 * covers duplicate naming, the index read by a fresh repository, falling back to the .bak copy
 * when a project is damaged, and opening an external .stoon as a separate copy that keeps its
 * media.
 */
package app.dalririx.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.dalririx.format.AnixFormat
import app.dalririx.format.sampleDocument
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ProjectRepositoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo = ProjectRepository(ctx)

    @Test fun createListRenameDuplicateDelete() {
        val f = repo.create("Film", 640, 360, 12)
        assertEquals(listOf("Film" to 12), repo.list().map { it.name to it.fps })
        repo.rename(f, "Movie")
        val a = repo.duplicate(f)
        val b = repo.duplicate(f)
        // The first duplicate takes the name plus copy, and the next one adds 2.
        assertEquals(listOf("Movie copy.stoon", "Movie copy 2.stoon"), listOf(a.name, b.name))
        repo.delete(a)
        // A new repository shows the list from the index before scanning the files.
        assertEquals(setOf("Movie", "Movie copy"), ProjectRepository(ctx).cachedList().map { it.name }.toSet())
        assertEquals(setOf(f, b), repo.list().map { it.file }.toSet())
    }

    @Test fun damagedProjectFallsBackToItsBackup() {
        val f = repo.create("Film", 640, 360, 12)
        repo.rename(f, "Second")           // the save over an existing file keeps the first as .bak
        // Cutting the file to its first 100 bytes damages it, so open must use the backup, whose
        // document still has the old name.
        f.writeBytes(f.readBytes().copyOf(100))
        val opened = repo.open(f)
        assertTrue(opened.fromBackup)
        assertEquals("Film", opened.project.document.name)
        File(f.path + ".bak").delete()
        // With the backup gone too, open fails with IOException.
        assertThrows(IOException::class.java) { repo.open(f) }
    }

    @Test fun importingAProjectFileMakesACopy() {
        val src = File(ctx.cacheDir, "in.stoon")
        src.outputStream().use { repo.writePortable(AnixFormat.Project(sampleDocument(), mapOf("media/md1.png" to byteArrayOf(1, 2))), it) }
        val (f, report) = repo.openExternal(Uri.fromFile(src))
        assertNull(report)
        // openExternal returns a file other than the source, so later edits do not touch it.
        assertNotEquals(src, f)
        val p = repo.load(f)
        assertEquals(sampleDocument().scenes, p.document.scenes)
        assertArrayEquals(byteArrayOf(1, 2), p.media["media/md1.png"])
        // The copy still lists media references after import.
        assertTrue(AnixFormat.readMediaRefs(f).isNotEmpty())
    }
}
