/*
 * Connects the editor to the user's saved assets. It places symbols and sprites into the document
 * being edited, renders PNG icons for symbols and particle presets, saves symbols or layer
 * selections to My sprites, assembles and stores packs, and shares sprites and packs as files. Raw
 * media bytes are kept in media, keyed by file name, and decoded images in bitmaps, keyed by media
 * id; storeMedia keeps the two in step when a placed sprite brings new media. When a sprite's
 * symbols clash with the document's, placement waits in repeatAsk until the UI supplies a repeat
 * policy.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.MediaItem
import app.dalririx.core.model.MediaKind
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Vec2
import app.dalririx.core.ops.TimelineOps
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.core.sprites.Sprites
import app.dalririx.data.MyLights
import app.dalririx.data.MyPacks
import app.dalririx.data.MyParticles
import app.dalririx.data.MySprites
import app.dalririx.export.Deliver
import app.dalririx.format.AnixFormat
import app.dalririx.format.MyPacksStore
import app.dalririx.format.MyParticlesStore
import app.dalririx.format.MySpritesStore
import app.dalririx.format.PackBuilder
import app.dalririx.format.PackFormat
import app.dalririx.render.ComposeRenderer
import java.io.ByteArrayOutputStream
import java.io.File

class WorkspaceViewModel : ViewModel() {
    /**
     * Must be assigned before any method here runs, since nearly all of them call it; otherwise
     * Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var editor: Editor

    /**
     * Each addition replaces the whole map with a new one instead of mutating it; storeSprite
     * reads a symbol's file bytes from here.
     */
    var media: Map<String, ByteArray> = emptyMap()
    /**
     * Compose state, so the UI recomposes when a placement is waiting for a decision; calling the
     * stored function runs the deferred placement with the chosen policy.
     */
    var repeatAsk: ((Editor.RepeatPolicy) -> Unit)? by mutableStateOf<((Editor.RepeatPolicy) -> Unit)?>(null)

    /** Add the symbol as an instance in the centre of the canvas. */
    fun placeSymbol(symbolId: String) {
        val doc = state.doc
        // Placing the symbol that is the level currently open would make it contain itself.
        if (symbolId == state.sceneId) {
            editor.showMessage(
                L("A symbol can't be placed inside itself", "Нельзя поставить символ внутрь самого себя"),
            )
            return
        }
        // A symbol anywhere up the chain of levels being edited isn't allowed: that would be a cycle.
        if (state.editStack.any { it.sceneId == symbolId }) {
            editor.showMessage(
                L("A symbol can't be placed inside itself", "Нельзя поставить символ внутрь самого себя"),
            )
            return
        }
        // Half the document size is the canvas centre, for example (960, 540) for a 1920×1080
        // document.
        val sw = doc.width / 2.0
        val sh = doc.height / 2.0
        // Canvas centre mapped into the local coordinates of the level being edited.
        val center = state.editMatrix.inverse().apply(Vec2(sw, sh))
        // The new instance's transform is a pure translation to that point, with no scale or
        // rotation.
        val element = InstanceElement(
            Ids.next("in"), Affine.translate(center.x, center.y), symbolId,
        )
        // The instance is appended after the existing elements at the current frame of the active
        // layer.
        editor.updateLayer(state.layerId) { layer ->
            TimelineOps.editElements(layer, state.frame) { l -> l + element }
        }
    }

    /** Render a symbol to an icon PNG. It looks the same as on the canvas. */
    private fun spriteIconPng(doc: Document, symbolId: String): ByteArray? {
        // No icon when iconDoc returns null; the icon document is square, so its width sets both
        // sides.
        val icon = Sprites.iconDoc(doc, symbolId) ?: return null
        val s = icon.width
        val bmp = ImageBitmap(s, s)
        // Renders frame 0 of the icon document's first scene, drawing image media from the view
        // model's decoded bitmaps.
        val plan = RenderPlan.build(icon, icon.scenes.first(), 0, RenderOptions(false, false))
        ComposeRenderer.renderInto(bmp, 0, 1f, plan, bitmaps)
        val baos = ByteArrayOutputStream()
        // For PNG, which is lossless, Android ignores the quality argument.
        bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    /** Save a symbol with its icon to My sprites; false if the Pro limit is reached. */
    private fun storeSprite(doc: Document, symbolId: String, name: String): Boolean {
        // The limit is checked against the current count before anything is built, so nothing is
        // written when this returns false.
        if (!ProLimits.canAddSprite(MySprites.count())) return false
        // The lambda looks up each media item's bytes in media by file name; a file missing from
        // the map yields null.
        val (symbols, files) = PackFormat.symbolItem(AnixFormat.Project(doc, media), symbolId) { media[it.file] }
        // The icon may be null and is passed on as is.
        MySprites.save(name, symbols, files, spriteIconPng(doc, symbolId))
        editor.showMessage(L("Saved to My sprites (Library tab)", "Сохранено в «Мои спрайты» (вкладка «Библиотека»)"))
        return true
    }

    /**
     * Save a symbol as a sprite. A blank name falls back to the symbol's name.
     */
    fun saveSpriteOfSymbol(symbolId: String, name: String): Boolean = storeSprite(
        state.doc,
        symbolId,
        name.trim().ifEmpty {
            // Used when the trimmed name is empty: the symbol's library name, or the localised
            // word "Sprite" if the symbol isn't found.
            state.doc.library.symbol(symbolId)?.name ?: L("Sprite", "Спрайт")
        },
    )

    /** Layers the sprite is defaulted to picking: the range's multi-selection, or the active layer. */
    fun spriteLayerIds(): Set<String> =
        state.range?.layerIds?.takeIf { it.isNotEmpty() } ?: setOf(state.layerId)

    /** Build a sprite from layers on the current level and save it. */
    fun saveSpriteFromLayers(layerIds: Set<String>, name: String, frameOnly: Boolean): Boolean {
        val nm = name.trim().ifEmpty { L("Sprite", "Спрайт") }
        // Yields a pair of a document and the new symbol's id, or null when the layers hold
        // nothing. With frameOnly the current frame is passed, otherwise null.
        val built = Sprites.fromLayers(
            state.doc,
            state.sceneId,
            layerIds,
            nm,
            if (frameOnly) state.frame else null,
        ) ?: run {
            editor.showMessage(L("Nothing to save: the layers are empty at this frame", "Сохранять нечего: слои пусты"))
            return false
        }
        // Can still return false if the Pro sprite limit has been reached.
        return storeSprite(built.first, built.second, nm)
    }

    /** Import a sprite's symbols and media into the document, as a symbol instance or as layers. */
    fun placeSprite(e: MySpritesStore.Entry, asSymbol: Boolean = false) {
        // In as a symbol instance or as separate layers; both follow the chosen repeat policy.
        fun go(p: Editor.RepeatPolicy) {
            if (asSymbol) {
                // Returns the id of the placed root symbol and the added media items paired with
                // their file names in the sprite; the media is stored before placeSymbol centres
                // an instance of that id.
                val (id, items) = editor.addSpriteItems(e.item.rootId, e.item.symbols, e.item.media, p, spriteFolder(e))
                storeMedia(items, e.files)
                placeSymbol(id)
            } else {
                // Here the sprite's content goes in as layers, and only the media needs storing
                // afterwards.
                val items = editor.placeSpriteLayers(e.name, e.item.rootId, e.item.symbols, e.item.media, p, spriteFolder(e))
                storeMedia(items, e.files)
            }
        }
        // Without conflicts, placement runs at once with REUSE. With conflicts, the continuation
        // is parked in repeatAsk and nothing changes until it is invoked.
        if (editor.hasConflicts(e.item.symbols)) repeatAsk = { go(it) } else go(Editor.RepeatPolicy.REUSE)
    }

    /** Library folder that holds the copies made when a sprite is placed. */
    private fun spriteFolder(e: MySpritesStore.Entry): String = L("Copies: ", "Копии: ") + e.name

    /** Keep the bytes of media added on placement and decode the images into bitmaps. */
    private fun storeMedia(items: List<Pair<MediaItem, String>>, files: Map<String, ByteArray>) {
        for ((item, file) in items) {
            // Files absent from the sprite's map are skipped. Bytes are keyed by the item's file
            // and the bitmap by its id, so non-image media, which BitmapFactory returns null for,
            // get bytes but no bitmap.
            val bytes = files[file] ?: continue
            media = media + (item.file to bytes)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmaps = bitmaps + (item.id to it.asImageBitmap()) }
        }
    }

    /** Send a sprite from My sprites as a .stoonpack to any app. */
    fun shareSprite(context: Context, e: MySpritesStore.Entry) {
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        // Characters not allowed in file names become underscores, so "a/b:c" turns into "a_b_c";
        // a blank name falls back to "sprite".
        val safe = e.name.replace(Regex("""[\/:*?"<>|]"""), "_").ifBlank { "sprite" }
        val file = File(dir, "$safe.stoonpack")
        // A previous export with the same name in the cache folder is overwritten.
        e.file.copyTo(file, overwrite = true)
        Deliver.share(context, file, "application/x-stoon-pack", e.name)
    }

    /**
     * Render a particle preset to a still PNG icon: one emitter at half scale, placed below
     * the centre. Null if rendering fails.
     */
    private fun particleIconPng(e: MyParticlesStore.Entry): ByteArray? {
        return try {
            // With sz 192 and scale 0.5, the affine puts the emitter at (96, 119.04): centred
            // horizontally and a little below the middle.
            val sz = 192
            val pAspect = 0.5                              // half scale
            val base = e.item.effect
            val inst = base.copy(
                affine = Affine(
                    pAspect,
                    0.0,
                    0.0,
                    pAspect,
                    sz / 2.0,
                    sz * 0.62,
                ),
            )
            // One keyframe spanning 120 frames holds the emitter.
            val kf = Keyframe(0, 120, listOf(inst))
            val layer = Layer("pl", "pl", keyframes = listOf(kf))
            // A throwaway document whose only scene holds the emitter layer, with the preset's
            // symbols and media as its library.
            val doc = Document.new("icon", sz, sz, 24).copy(
                scenes = listOf(Scene("pv", "pv", listOf(layer))),
                library = Library(e.item.symbols, e.item.media),
            )
            val images = HashMap<String, ImageBitmap>()
            // Only image media are decoded, into a local map keyed by media id, separate from the
            // view model's bitmaps.
            for (it in e.item.media) if (it.kind == MediaKind.IMAGE) {
                e.files[it.file]?.let { b ->
                    BitmapFactory.decodeByteArray(b, 0, b.size)?.let { bm -> images[it.id] = bm.asImageBitmap() }
                }
            }
            val bmp = ImageBitmap(sz, sz)
            // The plan is built at frame 20 of the 120-frame keyframe, not at frame 0.
            val plan =
                RenderPlan.build(
                    doc,
                    doc.scenes.first(),
                    20,
                    RenderOptions(false, false),
                )
            ComposeRenderer.renderInto(bmp, 0, 1f, plan, images)
            val baos = ByteArrayOutputStream()
            bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.toByteArray()
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Assemble (but don't store) a pack from the given assets. Null if nothing is selected.
     */
    fun buildPackBytes(
        spriteIds: List<String>,
        particleIds: List<String>,
        lightIds: List<String>,
        name: String,
        author: String,
        license: String,
        description: String = "",
        cover: ByteArray? = null,
    ): ByteArray? {
        // Null only when all three lists are empty; ids that match no stored entry are dropped
        // silently by the filters below.
        if (spriteIds.isEmpty() && particleIds.isEmpty() && lightIds.isEmpty()) return null
        val sprites = MySprites.list().filter { it.id in spriteIds }
        val particles = MyParticles.list().filter { it.id in particleIds }
        val lights = MyLights.list().filter { it.id in lightIds }
        // Maps each particle preset's id to its PNG icon; presets whose icon couldn't be rendered
        // get no entry.
        val icons = particles.mapNotNull { p -> particleIconPng(p)?.let { p.id to it } }.toMap()
        return PackBuilder.build(
            name, author, license, description, "",
            sprites, particles, lights, icons, cover,
        )
    }

    /** Build a pack from the Library tab's selections and store it in My packs. */
    fun createPack(
        spriteIds: List<String>,
        particleIds: List<String>,
        lightIds: List<String>,
        name: String,
        author: String,
        license: String,
        description: String = "",
        cover: ByteArray? = null,
    ): String? {
        val bytes = buildPackBytes(
            spriteIds, particleIds, lightIds, name, author, license, description, cover,
        ) ?: return null
        // The pack is written to My packs, and MyPacks.add's result is returned unchanged.
        return MyPacks.add(bytes)
    }

    // ── My packs: import / export / add to library ────────────────────────

    private fun shareBytes(context: Context, bytes: ByteArray, name: String) {
        // Same file-name cleanup as shareSprite, but with "pack" as the fallback, and the bytes
        // are written out instead of copying a file.
        val dir = File(context.cacheDir, "export").apply { mkdirs() }
        val safe = name.replace(Regex("""[\/:*?"<>|]"""), "_").ifBlank { "pack" }
        val file = File(dir, "$safe.stoonpack").apply { writeBytes(bytes) }
        Deliver.share(context, file, "application/x-stoon-pack", name)
    }

    /** Send a pack from My packs to any app as a .stoonpack. */
    fun sharePack(context: Context, e: MyPacksStore.Entry) =
        shareBytes(context, e.file.readBytes(), e.name)

    /** Add a pack's sprites to My sprites and return a summary message. */
    fun packToSprites(e: MyPacksStore.Entry): String {
        // For example, 3 added and skipped entries A and B give "Added to My sprites: 3. Skipped:
        // A, B"; with nothing skipped the message ends after the count.
        val (added, skipped) = MySprites.importPack(e.file.readBytes())
        var msg = L("Added to My sprites: $added", "Добавлено в «Мои спрайты»: $added")
        if (skipped.isNotEmpty()) msg += L(". Skipped: ", ". Пропущено: ") + skipped.joinToString(", ")
        return msg
    }

}
