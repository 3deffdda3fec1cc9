/*
 * Sprites (the entries of My sprites) made from a document: a symbol made of some layers, and a
 * small square document that shows a symbol, from which its icon is drawn.
 */
package app.dalririx.core.sprites

import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.Document
import app.dalririx.core.model.Element
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Vec2

object Sprites {
    /** Side of an icon document, in pixels. */
    const val ICON = 128

    /**
     * A transparent [ICON]-square document whose frame 0 shows symbol [symbolId] of [doc] fitted
     * with a margin; null when the symbol is missing or shows nothing at its first frame.
     */
    fun iconDoc(doc: Document, symbolId: String): Document? {
        val sym = doc.library.symbol(symbolId) ?: return null
        val box = bounds(sym.layers, doc.library, 0) ?: return null
        val k = ICON * 0.85 / maxOf(box.width, box.height, 1e-6)
        val fit = Affine.translate(ICON / 2.0, ICON / 2.0) * Affine.scale(k) *
            Affine.translate(-(box.left + box.right) / 2, -(box.top + box.bottom) / 2)
        val layer = Layer("icon", "icon", keyframes = listOf(Keyframe(0, 1, listOf(InstanceElement("icon", fit, symbolId)))))
        return Document.new("icon", ICON, ICON, doc.fps, 0).copy(scenes = listOf(Scene("icon", "icon", listOf(layer))), library = doc.library)
    }

    /**
     * [doc] with a new symbol [name] made of the layers [layerIds] of scene (or symbol)
     * [sceneId], with the layers inside chosen folders; only the keys at [frame] when it is
     * given, as a one-frame symbol. Gives the document and the symbol's id; null when those
     * layers hold nothing.
     */
    fun fromLayers(doc: Document, sceneId: String, layerIds: Set<String>, name: String, frame: Int?): Pair<Document, String>? {
        val all = doc.scenes.firstOrNull { it.id == sceneId }?.layers ?: doc.library.symbol(sceneId)?.layers ?: return null
        val ids = layerIds.toMutableSet()
        while (ids.addAll(all.filter { it.parent in ids }.map { it.id })) Unit
        val layers = all.filter { it.id in ids }.map { l ->
            if (frame == null) l
            else l.copy(keyframes = listOfNotNull(l.keyframes.firstOrNull { frame >= it.start && frame < it.end }?.let { Keyframe(0, 1, it.elements) }))
        }
        if (layers.none { l -> l.keyframes.any { it.elements.isNotEmpty() } }) return null
        val sym = Symbol(Ids.next("sy"), name, layers)
        return doc.copy(library = doc.library.copy(symbols = doc.library.symbols + sym)) to sym.id
    }

    /** Box of what [layers] show at [frame], in their own space. */
    private fun bounds(layers: List<Layer>, lib: Library, frame: Int, depth: Int = 0): Rect? =
        layers.flatMap { l -> l.keyframes.firstOrNull { frame >= it.start && frame < it.end }?.elements.orEmpty() }
            .mapNotNull { bounds(it, lib, depth) }.reduceOrNull(Rect::union)

    private fun bounds(e: Element, lib: Library, depth: Int): Rect? {
        val own = when (e) {
            is ShapeElement -> (e.fills.mapNotNull { it.path.bounds() } +
                e.strokes.mapNotNull { s -> s.path.bounds()?.inflate(s.width / 2) }).reduceOrNull(Rect::union)
            is TextElement -> TextMetrics.size(e).let { (w, h) -> Rect(0.0, 0.0, w, h) }
            is BitmapElement -> lib.media.firstOrNull { it.id == e.mediaId }?.let { Rect(0.0, 0.0, it.width.toDouble(), it.height.toDouble()) }
            is InstanceElement -> if (depth > 16) null else lib.symbol(e.symbolId)?.let { bounds(it.layers, lib, e.firstFrame, depth + 1) }
            else -> null
        } ?: return null
        val corners = listOf(Vec2(own.left, own.top), Vec2(own.right, own.top), Vec2(own.left, own.bottom), Vec2(own.right, own.bottom))
        return Rect.of(corners.map { e.transform.apply(it) })
    }
}
