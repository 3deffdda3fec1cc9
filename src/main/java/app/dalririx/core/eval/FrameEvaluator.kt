/*
 * What the timeline shows at a frame: the elements of each layer's keyframe span, moved or
 * morphed by tweens towards the next keyframe, the frame a placed symbol shows, and the camera.
 */
package app.dalririx.core.eval

import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.SymbolType
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.core.model.Vec2
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object FrameEvaluator {
    /**
     * The elements [layer] shows at [frame]: those of the keyframe whose span holds the frame
     * (none in a gap or past the last span), tweened towards the next keyframe when the key has a
     * tween.
     */
    fun elementsAt(layer: Layer, frame: Int): List<Element> {
        val i = keyIndex(layer, frame)
        if (i < 0) return emptyList()
        val kf = layer.keyframes[i]
        val next = layer.keyframes.getOrNull(i + 1)
        val tw = kf.tween ?: return kf.elements
        if (next == null || next.start <= kf.start) return kf.elements
        val t = (frame - kf.start).toDouble() / (next.start - kf.start)
        return match(kf.elements, next.elements).map { (a, b) -> if (b == null) a else tweened(a, b, tw, t) }
    }

    /**
     * The frame of [sym] that [inst], on [layer], shows at the layer's [frame]. A GRAPHIC counts
     * from its first frame since the key began and loops or stops on its last frame; a MOVIECLIP
     * plays in a loop from the key's start.
     */
    fun symbolFrame(inst: InstanceElement, sym: Symbol, layer: Layer, frame: Int): Int {
        val since = layer.keyframes.getOrNull(keyIndex(layer, frame))?.let { frame - it.start } ?: 0
        val len = sym.length
        return if (sym.type == SymbolType.MOVIECLIP) since % len
        else (inst.firstFrame + since).let { f -> if (inst.loop) f.mod(len) else f.coerceIn(0, len - 1) }
    }

    /**
     * The camera at [frame] from the scene's first CAMERA layer; null without one or outside its
     * key spans. Camera keys glide into the next one: along the key's tween curves, else evenly.
     */
    fun cameraAt(scene: Scene, frame: Int): CameraState? {
        val layer = scene.layers.firstOrNull { it.type == LayerType.CAMERA } ?: return null
        val i = keyIndex(layer, frame)
        if (i < 0) return null
        val kf = layer.keyframes[i]
        val a = kf.camera ?: return null
        val b = layer.keyframes.getOrNull(i + 1)?.camera
        val tw = kf.tween ?: Tween()
        if (b == null) return a.copy(id = layer.id)
        val t = (frame - kf.start).toDouble() / (layer.keyframes[i + 1].start - kf.start)
        val p = tw.eased(TweenProp.POSITION, t); val s = tw.eased(TweenProp.SCALE, t)
        val r = tw.eased(TweenProp.ROTATION, t); val c = tw.eased(TweenProp.COLOR, t)
        return CameraState(
            lerp(a.cx, b.cx, p), lerp(a.cy, b.cy, p), lerp(a.zoom, b.zoom, s), lerp(a.rotation, b.rotation, r),
            lerp(a.blur, b.blur, c), lerp(a.brightness, b.brightness, c), Colors.mix(a.tintColor, b.tintColor, c),
            lerp(a.tintAmount, b.tintAmount, c), lerp(a.vignette, b.vignette, c), Colors.mix(a.vignetteColor, b.vignetteColor, c),
            layer.id,
        )
    }

    /** A warning about the tween on [kf], or null when it runs as asked (or has no next key yet). */
    fun tweenProblem(layer: Layer, kf: Keyframe): String? {
        val tw = kf.tween ?: return null
        val next = layer.keyframes.firstOrNull { it.start > kf.start } ?: return null
        val pairs = match(kf.elements, next.elements)
        if (tw.type == TweenType.SHAPE) {
            if (pairs.any { (a, b) -> a !is ShapeElement || b != null && b !is ShapeElement })
                return L("A shape tween changes drawings only; other objects jump at the next key",
                    "Твин формы меняет только рисунки; прочие объекты перескочат на следующем ключе")
            if (pairs.any { (a, b) -> b != null && !morphable(a as ShapeElement, b as ShapeElement) })
                return L("The drawings in the two keys are built differently: they change at once at the next key",
                    "Рисунки в двух ключах устроены по-разному: они сменятся сразу на следующем ключе")
        }
        return when {
            pairs.isNotEmpty() && pairs.all { it.second == null } ->
                L("The next key has none of these objects: nothing moves", "В следующем ключе нет этих объектов: ничего не движется")
            pairs.any { it.second == null } ->
                L("Some objects are missing from the next key and stay still", "Некоторых объектов нет в следующем ключе, они стоят на месте")
            else -> null
        }
    }

    private fun keyIndex(layer: Layer, frame: Int): Int {
        val i = layer.keyframes.indexOfLast { it.start <= frame }
        return if (i >= 0 && frame < layer.keyframes[i].end) i else -1
    }

    private fun Tween.eased(p: TweenProp, t: Double) = Easing.ease(easeOf(p), t)

    private fun lerp(a: Double, b: Double, t: Double) = a + (b - a) * t

    /** Each element of [a] with its partner in [b]: the same id, else the same place among elements of its class. */
    private fun match(a: List<Element>, b: List<Element>): List<Pair<Element, Element?>> = a.map { e ->
        e to (b.firstOrNull { it.id == e.id }
            ?: b.filter { it.javaClass == e.javaClass }.getOrNull(a.filter { it.javaClass == e.javaClass }.indexOf(e))
                ?.takeIf { o -> a.none { it.id == o.id } })
    }

    private fun tweened(a: Element, b: Element, tw: Tween, t: Double): Element {
        if (a.javaClass != b.javaClass) return a
        val moved = a.withTransform(transformAt(a, a.transform, b.transform, tw, t))
        val c = tw.eased(TweenProp.COLOR, t)
        return when (moved) {
            is InstanceElement -> { b as InstanceElement
                moved.copy(alpha = lerp(moved.alpha, b.alpha, c), tint = Colors.mix(moved.tint, b.tint, c),
                    tintAmount = lerp(moved.tintAmount, b.tintAmount, c)) }
            is TextElement -> moved.copy(style = moved.style.copy(color = Colors.mix(moved.style.color, (b as TextElement).style.color, c)))
            is LightElement -> { b as LightElement
                moved.copy(color = Colors.mix(moved.color, b.color, c), intensity = lerp(moved.intensity, b.intensity, c)) }
            is ShapeElement -> shapeAt(moved, b as ShapeElement, tw.type == TweenType.SHAPE, c, tw.eased(TweenProp.POSITION, t))
            else -> moved
        }
    }

    /**
     * The transform between [ma] and [mb]: the pivot's path, rotation, scale and skew, each with
     * its own curve. The linear part is split as rotation × [[sx, skew], [0, sy]].
     */
    private fun transformAt(e: Element, ma: Affine, mb: Affine, tw: Tween, t: Double): Affine {
        val pv = e.pivot ?: centre(e)
        val ra = atan2(ma.b, ma.a); val rb = atan2(mb.b, mb.a)
        fun parts(m: Affine, r: Double) = Triple(hypot(m.a, m.b), -sin(r) * m.c + cos(r) * m.d, cos(r) * m.c + sin(r) * m.d)
        val (sxa, sya, ka) = parts(ma, ra); val (sxb, syb, kb) = parts(mb, rb)
        val full = 2 * PI
        val turn = when (tw.rotate) {
            Rotation.AUTO -> (rb - ra).let { d -> d - full * Math.round(d / full) }
            Rotation.NONE -> 0.0
            Rotation.CW -> (rb - ra).mod(full) + tw.turns * full
            Rotation.CCW -> -(ra - rb).mod(full) - tw.turns * full
        }
        val r = ra + turn * tw.eased(TweenProp.ROTATION, t)
        val s = tw.eased(TweenProp.SCALE, t)
        val sx = lerp(sxa, sxb, s); val sy = lerp(sya, syb, s)
        val k = lerp(ka, kb, tw.eased(TweenProp.SKEW, t))
        val co = cos(r); val si = sin(r)
        val lin = Affine(co * sx, si * sx, co * k - si * sy, si * k + co * sy, 0.0, 0.0)
        val pa = ma.apply(pv); val pb = mb.apply(pv)
        val p = tw.eased(TweenProp.POSITION, t)
        val at = lin.apply(pv)
        return lin.copy(tx = lerp(pa.x, pb.x, p) - at.x, ty = lerp(pa.y, pb.y, p) - at.y)
    }

    /** The centre of a drawing's or text's own bounds; the origin for other elements. */
    private fun centre(e: Element): Vec2 = when (e) {
        is ShapeElement -> (e.fills.mapNotNull { it.path.bounds() } + e.strokes.mapNotNull { it.path.bounds() })
            .reduceOrNull(Rect::union)?.let { Vec2((it.left + it.right) / 2, (it.top + it.bottom) / 2) } ?: Vec2.ZERO
        is TextElement -> TextMetrics.size(e).let { Vec2(it.first / 2, it.second / 2) }
        else -> Vec2.ZERO
    }

    /** Colours of fills and lines mixed by [c]; with [morph], their paths too (by [p]) when the drawings match. */
    private fun shapeAt(a: ShapeElement, b: ShapeElement, morph: Boolean, c: Double, p: Double): ShapeElement {
        if (a.fills.size != b.fills.size || a.strokes.size != b.strokes.size) return a
        val m = morph && morphable(a, b)
        fun path(x: PathData, y: PathData) = if (m) lerpPath(x, y, p) else x
        return a.copy(
            fills = a.fills.zip(b.fills) { f, g -> fillAt(f, g, c, path(f.path, g.path)) },
            strokes = a.strokes.zip(b.strokes) { s, u -> strokeAt(s, u, c, p, path(s.path, u.path)) },
        )
    }

    private fun fillAt(f: Fill, g: Fill, c: Double, path: PathData) =
        f.copy(color = Colors.mix(f.color, g.color, c), opacity = lerp(f.opacity, g.opacity, c), path = path)

    private fun strokeAt(s: StrokePath, u: StrokePath, c: Double, p: Double, path: PathData) =
        s.copy(color = Colors.mix(s.color, u.color, c), width = lerp(s.width, u.width, p), path = path)

    /** Two drawings morph when their fills and lines pair up with paths of the same commands. */
    private fun morphable(a: ShapeElement, b: ShapeElement) =
        a.fills.size == b.fills.size && a.strokes.size == b.strokes.size &&
            a.fills.zip(b.fills).all { (f, g) -> sameCmds(f.path, g.path) } &&
            a.strokes.zip(b.strokes).all { (s, u) -> sameCmds(s.path, u.path) }

    private fun sameCmds(a: PathData, b: PathData) =
        a.cmds.size == b.cmds.size && a.cmds.zip(b.cmds).all { (x, y) -> x.javaClass == y.javaClass }

    private fun lerpPath(a: PathData, b: PathData, t: Double) = PathData(a.cmds.zip(b.cmds) { x, y ->
        fun l(u: Double, v: Double) = lerp(u, v, t)
        when (x) {
            is PathCmd.Move -> { y as PathCmd.Move; PathCmd.Move(l(x.x, y.x), l(x.y, y.y)) }
            is PathCmd.Line -> { y as PathCmd.Line; PathCmd.Line(l(x.x, y.x), l(x.y, y.y)) }
            is PathCmd.Quad -> { y as PathCmd.Quad; PathCmd.Quad(l(x.cx, y.cx), l(x.cy, y.cy), l(x.x, y.x), l(x.y, y.y)) }
            is PathCmd.Cubic -> { y as PathCmd.Cubic
                PathCmd.Cubic(l(x.c1x, y.c1x), l(x.c1y, y.c1y), l(x.c2x, y.c2x), l(x.c2y, y.c2y), l(x.x, y.x), l(x.y, y.y)) }
            PathCmd.Close -> PathCmd.Close
        }
    })
}
