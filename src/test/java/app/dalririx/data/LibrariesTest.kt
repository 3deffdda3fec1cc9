/*
 * Runs under Robolectric to check free-user limits of the personal libraries. Importing a pack
 * keeps five sprites and no lights or particles, and the message names what was left out. A fourth
 * custom brush is refused. A cut-off brushes.json is moved to brushes.json.bak while saving still
 * works. The brush tests clear the shared custom list when done.
 */
package app.dalririx.data

import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.model.*
import app.dalririx.format.AnixFormat
import app.dalririx.format.PackBuilder
import app.dalririx.format.PackFormat
import app.dalririx.format.MyLightsStore
import app.dalririx.format.MyParticlesStore
import app.dalririx.format.MySpritesStore
import app.dalririx.format.sampleDocument
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibrariesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun freeUserPackImportStopsAtTheLimits() = runBlocking {
        val doc = sampleDocument()
        val p = AnixFormat.Project(doc)
        val dir = File(ctx.cacheDir, "src")
        val sprites = MySpritesStore(File(dir, "s"))
        val (sprite, files) = PackFormat.symbolItem(p, "sy") { null }
        // Seven sprites go into the pack, two more than the import keeps.
        repeat(7) { sprites.save("S$it", sprite, files, null) }
        val fx = PackFormat.particlesItem(p, ParticleElement.single("pe", Affine.IDENTITY, ParticleSettings()), "Fx") { null }
        val particles = MyParticlesStore(File(dir, "p")).apply { save("Fx", fx.first, fx.second) }
        val lights = MyLightsStore(File(dir, "l")).apply { save("Lamp", LightElement("li")) }
        // The pack is built from the source stores in cacheDir, apart from the libraries that init
        // sets up.
        val bytes = PackBuilder.build("P", "", "by", "", "", sprites.list(), particles.list(), lights.list(), emptyMap(), null)
        MySprites.init(ctx); MyLights.init(ctx); MyParticles.init(ctx)

        val msg = PackImport.add(bytes, PackFormat.read(ByteArrayInputStream(bytes)))
        assertEquals(listOf("S0", "S1", "S2", "S3", "S4"), MySprites.list().map { it.name })
        assertTrue(MyLights.list().isEmpty() && MyParticles.list().isEmpty())
        // The skipped sprites S5 and S6 and both Pro feature names must appear in the returned
        // message.
        assertTrue(msg, msg.contains(ProFeature.MY_LIGHTS.text.get()) && msg.contains(ProFeature.MY_PARTICLES.text.get()) && msg.contains("S5, S6"))
    }

    @Test fun customBrushOverTheFreeLimitIsRefused() {
        repeat(3) { assertNotNull(BrushLibrary.save(BrushSettings.INK)) }
        assertNull(BrushLibrary.save(BrushSettings.INK))
        assertEquals(3, BrushLibrary.custom.size)
        // custom is shared state, and clearing it keeps later tests from starting at the limit.
        BrushLibrary.custom.clear()
    }

    @Test fun unreadableBrushLibraryIsKeptAside() {
        File(ctx.filesDir, "brushes.json").writeText("{\"brushes\": [")
        // The private file field is nulled through reflection before init and again at the end, so
        // the next test finds it unset.
        val file = BrushLibrary::class.java.getDeclaredField("file").apply { isAccessible = true }
        file.set(BrushLibrary, null)
        BrushLibrary.init(ctx)
        assertNotNull(BrushLibrary.save(BrushSettings.INK))
        // The broken text is kept byte for byte in the .bak file.
        assertEquals("{\"brushes\": [", File(ctx.filesDir, "brushes.json.bak").readText())
        file.set(BrushLibrary, null)
        BrushLibrary.custom.clear()
    }
}
