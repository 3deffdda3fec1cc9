/*
 * Round-trips a sample project through AnixFormat and checks that the document, media, preview and
 * import notes all come back. It also checks that the partial readers (info, preview, media refs)
 * read the same bytes from a file, and that cut or foreign bytes raise IOException. A symbol, a
 * particle effect and a light go through the personal stores into a pack built by PackBuilder and
 * read back by PackFormat. Each store's save, rename and delete are exercised, and brush libraries
 * round-trip through BrushCodec. sampleDocument gives one element of each kind, so that
 * assertEquals on the read document covers each kind.
 */
package app.dalririx.format

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.draw.StampPart
import app.dalririx.core.model.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

/** A document with one element of each kind, an image, a sound, a tween, a camera key and a symbol. */
fun sampleDocument(): Document {
    // The path mixes move, cubic, quadratic, line and close commands, so each command form is
    // written and read; the fill and the stroke share it.
    val path = PathData(listOf(PathCmd.Move(0.0, 0.0), PathCmd.Cubic(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), PathCmd.Quad(1.0, 1.0, 2.0, 0.0), PathCmd.Line(9.0, 9.0), PathCmd.Close))
    // The radial gradient, the stroke's width profile, the butt cap and the warp pin put these
    // optional parts into the round trip.
    val shape = ShapeElement("sh", Affine.translate(5.0, 6.0),
        fills = listOf(Fill("f", 0xFF112233.toInt(), path, gradient = Gradient(GradientKind.RADIAL, listOf(GradientStop(0.0, -1), GradientStop(1.0, 0))))),
        strokes = listOf(StrokePath("s", path, -16777216, 2.5, profile = listOf(Vec2(0.0, 1.0), Vec2(1.0, 0.5)), cap = LineCap.BUTT)),
        warp = Warp(listOf(Warp.Pin("p", Vec2(1.0, 1.0), Vec2(2.0, 2.0)))))
    // The symbol's own layer holds the same shape, so a nested timeline is saved too; its id "sy"
    // is what the instance and the particle sprite point at.
    val symbol = Symbol("sy", "Star", listOf(Layer("sl", "L", keyframes = listOf(Keyframe(0, 4, listOf(shape))))), SymbolType.MOVIECLIP, "Folder")
    // The text's line break and double quotes must come back unchanged for the document to compare
    // equal.
    val elements = listOf(
        shape,
        TextElement("tx", Affine.IDENTITY, "Hello\n\"world\"", TextStyle(bold = true, align = TextAlign.CENTER), boxWidth = 120.0),
        BitmapElement("bm", Affine.scale(0.5), "md1"),
        InstanceElement("in", Affine.rotate(0.3), "sy", filters = listOf(Filter(FilterKind.GLOW)), pivot = Vec2(1.0, 2.0)),
        ParticleElement.single("pe", Affine.IDENTITY, ParticleSettings(look = ParticleLook.SPRITE, spriteSymbol = "sy"), "rain"),
        LightElement("li", kind = LightKind.SPOT, targets = listOf(LightTarget("ly", LightTargetKind.LAYER, LightPart.FILL))),
    )
    // Besides the overall ease, the tween gives SCALE a custom ease of its own, so a per-property
    // ease map is part of the round trip.
    val tween = Tween(TweenType.CLASSIC, Ease.EASE_IN_OUT, mapOf(TweenProp.SCALE to Ease(EasePreset.CUSTOM, listOf(0.1, 0.2, 0.3, 0.4, 1.0, 1.0))), Rotation.CW, 2)
    // The art layer's second keyframe begins at frame 10, where the first one's 10 frames end; the
    // audio and camera layers each hold one keyframe carrying a sound or a camera state.
    val layers = listOf(
        Layer("ly", "Art", keyframes = listOf(Keyframe(0, 10, elements, tween = tween), Keyframe(10, 5, emptyList()))),
        Layer("au", "Sound", LayerType.AUDIO, listOf(Keyframe(0, 15, emptyList(), sound = Sound("md2", 0.8)))),
        Layer("cam", "Camera", LayerType.CAMERA, listOf(Keyframe(0, 15, emptyList(), camera = CameraState(zoom = 2.0, id = "cam")))),
    )
    // Media item md3 is used by no element and has no bytes in the test's media map, yet the read
    // document must still equal this one.
    return Document.new("Test", 640, 480, 30).copy(
        scenes = listOf(Scene("sc", "Scene", layers, listOf(FrameLabel(3, "go")))),
        library = Library(listOf(symbol), listOf(
            MediaItem("md1", MediaKind.IMAGE, "media/md1.png", "pic", 2, 2),
            MediaItem("md2", MediaKind.AUDIO, "media/md2.wav", "snd", durationMs = 1000),
            MediaItem("md3", MediaKind.IMAGE, "media/md3.png", "unused", 1, 1))),
        lightening = 2, guides = listOf(Guide(true, 12.5)), tour = listOf(TourStep("Look", tool = "BRUSH", frame = 3)),
    )
}

class FormatTest {
    /**
     * TemporaryFolder gives each test its own directory for written files and stores, and removes
     * it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The keys are MediaItem file paths; md3 has no entry.
     */
    private val media = mapOf("media/md1.png" to byteArrayOf(1, 2, 3), "media/md2.wav" to byteArrayOf(4, 5))
    private val preview = byteArrayOf(9, 8, 7)

    /**
     * Writes to memory; the optional cache is passed straight to write, so two writes can share
     * it.
     */
    private fun bytes(p: AnixFormat.Project, cache: AnixFormat.WriteCache? = null) =
        ByteArrayOutputStream().also { AnixFormat.write(p, it, cache) }.toByteArray()

    @Test fun projectRoundTripAndPartialReads() {
        val doc = sampleDocument()
        // The first write has already used the cache when the second write, whose bytes are read
        // back, goes through it, so a reused cache must still give a correct file.
        val cache = AnixFormat.WriteCache()
        bytes(AnixFormat.Project(doc), cache)
        // Besides the document this project carries media, a preview, the import notes "notes" and
        // a map of media refs, each checked below.
        val b = bytes(AnixFormat.Project(doc, media, preview, "notes", mapOf("media/x.png" to "abc.png")), cache)
        val p = AnixFormat.read(ByteArrayInputStream(b))
        assertEquals(doc, p.document)
        assertEquals(media.keys, p.media.keys)
        media.forEach { (k, v) -> assertArrayEquals(v, p.media[k]) }
        assertArrayEquals(preview, p.preview)
        assertEquals("notes", p.importReport)
        // The file gets the .stoon extension, the one isProjectExt accepts.
        val f = tmp.newFile("a.stoon").apply { writeBytes(b) }
        val info = AnixFormat.readInfo(f)
        // importedFromFla is expected true for this project, which was written with import notes.
        assertEquals(listOf("Test", 640, 480, 30, true), listOf(info.name, info.width, info.height, info.fps, info.importedFromFla))
        assertArrayEquals(preview, AnixFormat.readPreview(f))
        assertEquals(mapOf("media/x.png" to "abc.png"), AnixFormat.readMediaRefs(f))
        assertTrue(AnixFormat.isProjectExt("stoon") && !AnixFormat.isProjectExt("png"))
    }

    @Test fun examplesAreSavedAndReadBack() {
        // Every built-in example must have a tour and must survive a save and a load unchanged.
        for (ex in app.dalririx.core.learn.Examples.ALL) {
            val doc = ex.build()
            assertTrue(doc.tour.isNotEmpty())
            assertEquals(doc, AnixFormat.read(ByteArrayInputStream(bytes(AnixFormat.Project(doc)))).document)
        }
    }

    @Test fun damagedProjectIsRefused() {
        val b = bytes(AnixFormat.Project(sampleDocument(), media, preview))
        // The three bad inputs are the first half, all but the last 30 bytes, and plain text; both
        // the full reader and readInfo must refuse each one with IOException.
        for (bad in listOf(b.copyOf(b.size / 2), b.copyOf(b.size - 30), "not a project".toByteArray())) {
            assertThrows(IOException::class.java) { AnixFormat.read(ByteArrayInputStream(bad)) }
            val f = tmp.newFile().apply { writeBytes(bad) }
            assertThrows(IOException::class.java) { AnixFormat.readInfo(f) }
        }
    }

    @Test fun packOfSymbolEffectAndLight() {
        val doc = sampleDocument()
        val p = AnixFormat.Project(doc, media)
        val els = doc.scenes[0].layers[0].keyframes[0].elements
        // The lambda gives each media item's bytes by its file path; the second value of each pair
        // is expected to be empty for this document.
        val (sprite, sf) = PackFormat.symbolItem(p, "sy") { media[it.file] }
        val (fx, pf) = PackFormat.particlesItem(p, els.filterIsInstance<ParticleElement>()[0], "Rain") { media[it.file] }
        // The particle item carries the sprite symbol "sy" that its settings name.
        assertEquals(listOf("sy"), fx.symbols.map { it.id })
        assertTrue(sf.isEmpty() && pf.isEmpty())
        val light = PackFormat.Item.Light(els.filterIsInstance<LightElement>()[0], "Spot")
        val dir = tmp.newFolder()
        val sprites = MySpritesStore(java.io.File(dir, "s")).apply { save("Star", sprite, sf, byteArrayOf(1)) }
        val fxs = MyParticlesStore(java.io.File(dir, "p")).apply { save("Rain", fx, pf) }
        val lights = MyLightsStore(java.io.File(dir, "l")).apply { save("Spot", light.light) }
        // The pack is built from the stores' listings, not from the items directly, so this also
        // checks that the stores keep what was saved.
        val bytes = PackBuilder.build("Pack", "Me", PackFormat.License.ATTRIBUTION.id, "d", "", sprites.list(), fxs.list(), lights.list(), emptyMap(), byteArrayOf(5))
        val pack = PackFormat.read(ByteArrayInputStream(bytes))
        // The sprite comes back under its store name "Star"; the particle item and the light come
        // back as given.
        assertEquals(listOf(sprite.copy(name = "Star"), fx, light), pack.items)
        assertEquals(listOf("Pack", "Me", "by"), listOf(pack.name, pack.author, pack.license))
        // icons[0] is the one byte handed to sprites.save as the icon.
        assertArrayEquals(byteArrayOf(1), pack.icons[0])
        assertArrayEquals(byteArrayOf(5), pack.cover)
        // A pack cut to 40 bytes must be refused.
        assertThrows(IOException::class.java) { PackFormat.read(ByteArrayInputStream(bytes.copyOf(40))) }
    }

    @Test fun storesSaveListRenameDelete() {
        val dir = tmp.newFolder()
        val doc = sampleDocument()
        val (sprite, sf) = PackFormat.symbolItem(AnixFormat.Project(doc), "sy") { null }
        val s = MySpritesStore(java.io.File(dir, "s"))
        // Each store's save returns an id, and rename and delete act on that id, not on the name.
        val id = s.save("A", sprite, sf, null)
        s.rename(id, "B")
        assertEquals(listOf("B"), s.list().map { it.name })
        s.delete(id); assertEquals(0, s.count())

        val fx = PackFormat.particlesItem(AnixFormat.Project(doc), ParticleElement.single("pe", Affine.IDENTITY, ParticleSettings()), "X") { null }.first
        val ps = MyParticlesStore(java.io.File(dir, "p"))
        val pid = ps.save("A", fx, emptyMap())
        ps.rename(pid, "B")
        assertEquals(listOf("B"), ps.list().map { it.name })
        ps.delete(pid); assertTrue(ps.list().isEmpty())

        val ls = MyLightsStore(java.io.File(dir, "l"))
        // The lights store's save returns a nullable id, so the test asserts non-null here.
        val lid = ls.save("A", LightElement("li"))!!
        ls.rename(lid, "B")
        assertEquals(listOf("B" to LightElement("li")), ls.list().map { it.name to it.settings })
        ls.delete(lid); assertTrue(ls.list().isEmpty())

        val packs = MyPacksStore(java.io.File(dir, "k"))
        // The sprites store exports its pack as bytes, and the packs store takes them in; bytes
        // that are not a pack must throw.
        val kid = packs.add(s.exportPack(emptyList(), "P", "", "by"))
        packs.edit(kid, name = "Q")
        packs.setCover(kid, byteArrayOf(3))
        assertEquals(listOf("Q"), packs.list().map { it.name })
        packs.delete(kid); assertTrue(packs.list().isEmpty())
        assertThrows(IOException::class.java) { packs.add(byteArrayOf(1, 2, 3)) }
    }

    @Test fun brushRoundTrips() {
        // The built-in fill presets plus one custom stamp brush go through both forms: a whole
        // library and a single file. Reading "{}" as a file must fail.
        val brushes = BrushSettings.FILL_PRESETS + BrushSettings(id = "u1", name = "Mine", style = BrushStyle.STAMP,
            stampParts = listOf(StampPart(listOf(listOf(Vec2(0.0, 0.0), Vec2(0.5, 0.0), Vec2(0.0, 0.5))), 0xFF00FF00.toInt())))
        assertEquals(brushes, BrushCodec.readLibrary(BrushCodec.writeLibrary(brushes)))
        assertEquals(listOf(brushes.last()), BrushCodec.readFile(BrushCodec.writeFile(brushes.last())))
        assertThrows(IOException::class.java) { BrushCodec.readFile("{}") }
    }
}
