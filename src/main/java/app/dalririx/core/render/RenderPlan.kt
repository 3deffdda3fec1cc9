/*
 * Builds the render plan of one frame: the scene's layers from the bottom row up (the first
 * layer is the top row, drawn last), each element as draw ops in document units. Hidden layers
 * and layers in hidden folders draw nothing, guide layers only as dashed guides when editor aids
 * are shown, mask layers clip the layers they mask, symbol instances draw their own timelines
 * with their colour effect, blend and filters, lights brighten and shade what they target,
 * particle emitters draw their simulated particles, and the camera, when asked, moves the whole
 * frame and adds its effects. Pure: every call works on its own builder.
 */
package app.dalririx.core.render

import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BitmapElement
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Document
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterKind
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightTargetKind
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.model.Warp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object RenderPlan {
    /** Frame [frame] of [scene] as draw ops in document units. */
    fun build(doc: Document, scene: Scene, frame: Int, opts: RenderOptions): List<DrawOp> {
        val b = Builder(doc, opts)
        val cam = FrameEvaluator.cameraAt(scene, frame)
        val through = if (opts.camera) cam else null
        val view = through?.let { viewOf(doc, it) } ?: Affine.IDENTITY
        val fx = through?.takeIf { it.hasEffects }
        if (fx != null) b.out += cameraGroup(fx)
        b.timeline(scene.layers, frame, view, emptyList(), 0)
        if (fx != null) {
            b.out += DrawOp.GroupPop
            if (fx.vignette > 0) b.out += vignette(doc, fx)
        }
        if (opts.showAnnotations && through == null && cam != null) {
            // where the camera looks: the document frame seen through it
            val r = rectPath(Rect(0.0, 0.0, doc.width.toDouble(), doc.height.toDouble())).mapped(viewOf(doc, cam).inverse())
            b.out += DrawOp.StrokeOp(r, 1.0, AID, guide = true, hairline = true)
        }
        return b.out
    }

    private const val AID = 0xFF3080E0.toInt()

    /** Most particles one part shows at once unless exact. */
    private const val CAP = 400

    /** Camera centre to the document's centre, then zoom and turn about it. */
    private fun viewOf(doc: Document, c: CameraState) = Affine.translate(doc.width / 2.0, doc.height / 2.0) *
        Affine.rotate(-c.rotation) * Affine.scale(c.zoom) * Affine.translate(-c.cx, -c.cy)

    /** The camera's blur, brightness and tint over the whole frame. */
    private fun cameraGroup(c: CameraState): DrawOp.GroupPush {
        val m = if (c.brightness >= 0) 1.0 else 1 + c.brightness
        val o = if (c.brightness > 0) c.brightness * 255 else 0.0
        val t = c.tintAmount.coerceIn(0.0, 1.0)
        fun off(sh: Int) = o * (1 - t) + ((c.tintColor shr sh) and 0xFF) * t
        val color = listOf(m * (1 - t), m * (1 - t), m * (1 - t), 1.0, off(16), off(8), off(0), 0.0)
        return DrawOp.GroupPush(
            filters = if (c.blur > 0) listOf(Filter(FilterKind.BLUR, c.blur, c.blur)) else emptyList(),
            color = color.takeIf { c.brightness != 0.0 || t > 0 },
        )
    }

    /** A radial darkening towards the frame's corners. */
    private fun vignette(doc: Document, c: CameraState): DrawOp.FillOp {
        val w = doc.width / 2.0; val h = doc.height / 2.0
        val g = Gradient(GradientKind.RADIAL, listOf(
            GradientStop((1 - c.vignette).coerceIn(0.0, 0.99), c.vignetteColor and 0xFFFFFF),
            GradientStop(1.0, c.vignetteColor)), Affine(w * 1.42, 0.0, 0.0, h * 1.42, w, h))
        return DrawOp.FillOp(rectPath(Rect(0.0, 0.0, 2 * w, 2 * h)), c.vignetteColor, g)
    }

    /** A light as the plan sees it: its element and where it stands. */
    private class Lit(val light: LightElement, val at: Affine)

    private class Builder(val doc: Document, val opts: RenderOptions) {
        val out = ArrayList<DrawOp>()

        /**
         * [layers] of one timeline at [frame], placed by [m]. [inherited] are the lights that
         * fall on this whole timeline (an instance they target). [depth] stops a symbol that
         * holds itself.
         */
        fun timeline(layers: List<Layer>, frame: Int, m: Affine, inherited: List<Lit>, depth: Int) {
            if (depth > 16) return
            val byId = layers.associateBy { it.id }
            fun shown(l: Layer): Boolean {
                var p: Layer? = l
                var n = 0
                while (p != null && n++ < 64) { if (!p.visible) return false; p = p.parent?.let { byId[it] } }
                return true
            }
            val lights = if (!opts.lights) emptyList() else layers.filter { it.type == LayerType.NORMAL && shown(it) }.flatMap { l ->
                FrameEvaluator.elementsAt(l, frame).filterIsInstance<LightElement>().map { Lit(it, m * it.transform) }
            }
            for (l in layers.asReversed()) {
                if (!shown(l)) continue
                when (l.type) {
                    LayerType.NORMAL -> {
                        val mask = l.maskedBy?.let { byId[it] }?.takeIf { it.type == LayerType.MASK }
                        val clip = mask?.let { maskPaths(it, frame, m, depth) }
                        if (clip != null) out += DrawOp.ClipPush(clip)
                        layer(l, frame, m, inherited + lights.filter { lit -> falls(lit, l.id, null) }, lights, depth)
                        if (clip != null) out += DrawOp.ClipPop
                    }
                    LayerType.GUIDE -> if (opts.showEditorAids) guides(l, frame, m)
                    else -> {}
                }
            }
        }

        /** Whether [lit] falls on layer [layerId] (element [elementId] when not null). */
        fun falls(lit: Lit, layerId: String, elementId: String?): Boolean {
            val l = lit.light
            if (layerId in l.exclude || elementId != null && elementId in l.exclude) return false
            if (l.targets.isEmpty()) return elementId == null
            return l.targets.any { t ->
                if (elementId == null) t.kind == LightTargetKind.LAYER && t.id == layerId
                else t.kind == LightTargetKind.ELEMENT && t.id == elementId
            }
        }

        /** The part of a target [lit] falls on. */
        fun part(lit: Lit, layerId: String, elementId: String): LightPart =
            lit.light.targets.firstOrNull { it.id == elementId || it.id == layerId }?.part ?: LightPart.ALL

        /** The fill paths of a mask layer's frame, in the plan. */
        fun maskPaths(mask: Layer, frame: Int, m: Affine, depth: Int): List<PathData> {
            val sub = Builder(doc, opts.copy(lights = false))
            sub.layer(mask, frame, m, emptyList(), emptyList(), depth)
            return sub.out.filterIsInstance<DrawOp.FillOp>().map { it.path }
        }

        /** A guide layer's lines and outlines as dashed guides. */
        fun guides(l: Layer, frame: Int, m: Affine) {
            val sub = Builder(doc, opts.copy(lights = false))
            sub.layer(l, frame, m, emptyList(), emptyList(), 0)
            for (op in sub.out) when (op) {
                is DrawOp.FillOp -> out += DrawOp.StrokeOp(op.path, 1.0, op.color, guide = true, hairline = true)
                is DrawOp.StrokeOp -> out += op.copy(guide = true)
                else -> {}
            }
        }

        /** One layer's elements at [frame]; [layerLights] light it whole, [all] by element target. */
        fun layer(l: Layer, frame: Int, m: Affine, layerLights: List<Lit>, all: List<Lit>, depth: Int) {
            for (e in FrameEvaluator.elementsAt(l, frame)) {
                val lit = layerLights.filter { e.id !in it.light.exclude } + all.filter { falls(it, l.id, e.id) }
                val w = m * e.transform
                when (e) {
                    is ShapeElement -> warped(e.warp, shapeBounds(e), w) { shape(e, w, lit, l.id) }
                    is BitmapElement -> bitmap(e, w)
                    is TextElement -> out += DrawOp.TextOp(e.text, e.style, e.boxWidth, w)
                    is InstanceElement -> instance(e, l, frame, w, lit, depth)
                    is ParticleElement -> {
                        if (opts.showAnnotations) marker(w.apply(Vec2.ZERO))
                        val start = l.keyframes.lastOrNull { it.start <= frame }?.start ?: 0
                        ParticleSim.particles(e, frame - start, doc.fps).forEachIndexed { i, ps ->
                            particles(e.id, e.partSettings(i), ps, frame - start, w)
                        }
                    }
                    is LightElement -> if (opts.showAnnotations) marker(w.apply(Vec2.ZERO))
                }
            }
        }

        fun shape(e: ShapeElement, w: Affine, lit: List<Lit>, layerId: String) {
            val s = sqrt(abs(w.a * w.d - w.b * w.c))
            for (f in e.fills) {
                val path = f.path.mapped(w)
                out += DrawOp.FillOp(path, f.color, f.gradient?.let { it.copy(matrix = w * it.matrix) },
                    nonZero = f.nonZero, opacity = f.opacity, elementId = e.id)
                for (li in lit) if (part(li, layerId, e.id) != LightPart.STROKE) light(li, path, f.nonZero)
            }
            for (st in e.strokes) {
                val path = st.path.mapped(w)
                val k = when (st.scale) {
                    StrokeScale.NORMAL -> s
                    StrokeScale.NONE -> 1.0
                    StrokeScale.HORIZONTAL -> hypot(w.a, w.b)
                    StrokeScale.VERTICAL -> hypot(w.c, w.d)
                }
                val width = st.width * k
                val profile = st.profile
                if (profile != null && profile.size > 1 && width > 0) {
                    val outline = profileOutline(path, width, profile)
                    out += DrawOp.FillOp(outline, st.color, nonZero = true, elementId = e.id)
                    for (li in lit) if (part(li, layerId, e.id) != LightPart.FILL) light(li, outline, true)
                    continue
                }
                out += DrawOp.StrokeOp(path, width, st.color, hairline = width <= 0.0, cap = st.cap, join = st.join,
                    dash = when (st.style) {
                        LineStyle.SOLID -> null
                        LineStyle.DASHED -> listOf(st.dash * s, st.gap * s)
                        LineStyle.DOTTED -> listOf(0.01, (st.gap * s).coerceAtLeast(width * 1.5))
                    })
                for (li in lit) if (part(li, layerId, e.id) != LightPart.FILL)
                    out += DrawOp.StrokeOp(path, width, lightColor(li.light), cap = st.cap, join = st.join,
                        blend = BlendMode.SCREEN, opacity = li.light.intensity)
            }
        }

        fun lightColor(l: LightElement) = l.color or (0xFF shl 24)

        /**
         * [li] on a filled region: its glow (a radial falloff for a lamp, an elongated one for a
         * spot, an even wash for the sun) screened over the region, and with shade the side away
         * from the light multiplied towards the shade colour.
         */
        fun light(li: Lit, path: PathData, nonZero: Boolean) {
            val l = li.light
            val o = li.at.apply(Vec2.ZERO)
            val s = sqrt(abs(li.at.a * li.at.d - li.at.b * li.at.c)).coerceAtLeast(1e-6)
            val ang = atan2(li.at.b, li.at.a)
            val c = lightColor(l)
            val fade = listOf(GradientStop(0.0, c), GradientStop((1 - l.softness).coerceIn(0.0, 0.99), c), GradientStop(1.0, c and 0xFFFFFF))
            val glow = when (l.kind) {
                LightKind.POINT -> Gradient(GradientKind.RADIAL, fade, Affine(l.radius * s, 0.0, 0.0, l.radius * s, o.x, o.y))
                LightKind.SPOT -> {
                    val half = l.radius * s / 2
                    val wide = (l.radius * s * tan(Math.toRadians(l.cone.coerceIn(2.0, 170.0) / 2))).coerceAtMost(l.radius * s * 4)
                    Gradient(GradientKind.RADIAL, fade, Affine.translate(o.x + cos(ang) * half, o.y + sin(ang) * half) *
                        Affine.rotate(ang) * Affine(half, 0.0, 0.0, wide, 0.0, 0.0))
                }
                LightKind.SUN -> null
            }
            out += DrawOp.FillOp(path, c, glow, BlendMode.SCREEN, nonZero, opacity = l.intensity)
            if (!l.shade) return
            val b = path.bounds() ?: return
            val cx = (b.left + b.right) / 2; val cy = (b.top + b.bottom) / 2
            val dir = if (l.kind == LightKind.SUN) ang else atan2(cy - o.y, cx - o.x)
            val h = hypot(b.width, b.height) / 2
            val g = Gradient(GradientKind.LINEAR, listOf(GradientStop(0.3, l.shadeColor and 0xFFFFFF), GradientStop(1.0, l.shadeColor)),
                Affine(cos(dir) * h, sin(dir) * h, -sin(dir) * h, cos(dir) * h, cx, cy))
            out += DrawOp.FillOp(path, l.shadeColor, g, BlendMode.MULTIPLY, nonZero, opacity = l.shadeStrength)
        }

        fun bitmap(e: BitmapElement, w: Affine) {
            val item = doc.library.media.firstOrNull { it.id == e.mediaId }
            val warp = e.warp
            val mesh = if (warp != null && item != null && warp.pins.isNotEmpty())
                mesh(Rect(0.0, 0.0, item.width.toDouble(), item.height.toDouble()), warp, Affine.IDENTITY, Affine.IDENTITY) else null
            out += DrawOp.BitmapOp(e.mediaId, w, mesh)
        }

        /** A symbol's timeline at the instance's frame, grouped when it has a colour effect, blend or filters. */
        fun instance(e: InstanceElement, l: Layer, frame: Int, w: Affine, lit: List<Lit>, depth: Int) {
            val sym = doc.library.symbol(e.symbolId) ?: return
            val t = e.tintAmount.coerceIn(0.0, 1.0)
            val s = sqrt(abs(w.a * w.d - w.b * w.c))
            val group = e.alpha < 1 || t > 0 || e.blend != BlendMode.NORMAL || e.filters.isNotEmpty()
            if (group) out += DrawOp.GroupPush(e.alpha.coerceIn(0.0, 1.0), e.blend,
                e.filters.map { it.copy(blurX = it.blurX * s, blurY = it.blurY * s, distance = it.distance * s) },
                if (t > 0) listOf(1 - t, 1 - t, 1 - t, 1.0, ((e.tint shr 16) and 0xFF) * t, ((e.tint shr 8) and 0xFF) * t, (e.tint and 0xFF) * t, 0.0) else null)
            timeline(sym.layers, FrameEvaluator.symbolFrame(e, sym, l, frame), w, lit, depth + 1)
            if (group) out += DrawOp.GroupPop
        }

        /**
         * One part's live particles (emitter space, placed by [w]): a batch, or without batching
         * one soft round fill per particle. Sprites always go in a batch; they show the sprite
         * symbol's frame [local], white where tinted so the particle colour multiplies them. Unless
         * exact, a part shows at most [CAP] particles.
         */
        fun particles(id: String, s: ParticleSettings, all: List<ParticleSim.Particle>, local: Int, w: Affine) {
            val ps = if (opts.exactParticles) all else all.take(CAP)
            if (ps.isEmpty()) return
            val sprite = if (s.look == ParticleLook.SPRITE) s.spriteSymbol?.let { doc.library.symbol(it) }?.let { sprite(it) } else null
            if (s.look == ParticleLook.SPRITE && sprite == null) return
            val k = sqrt(abs(w.a * w.d - w.b * w.c))
            if (sprite == null && !opts.batchParticles) {
                for (p in ps) {
                    val c = w.apply(Vec2(p.x, p.y)); val r = p.size / 2 * k
                    val g = Gradient(GradientKind.RADIAL, listOf(GradientStop(0.0, p.color),
                        GradientStop(0.45, Colors.withAlpha(p.color, 0.59f * Colors.alpha(p.color).toFloat())),
                        GradientStop(1.0, p.color and 0xFFFFFF)), Affine(r, 0.0, 0.0, r, c.x, c.y))
                    out += DrawOp.FillOp(rectPath(Rect(c.x - r, c.y - r, c.x + r, c.y + r)), p.color, g, s.blend, opacity = p.alpha, elementId = id)
                }
                return
            }
            val n = ps.size
            val mats = DoubleArray(n * 6)
            ps.forEachIndexed { i, p ->
                var pm = w * Affine.translate(p.x, p.y) * Affine.rotate(p.angle)
                pm = if (sprite == null) pm * Affine.scale(p.size / 2)
                    else pm * Affine.scale(p.size / maxOf(sprite.width, sprite.height, 1e-6)) * Affine.translate(-sprite.width / 2, -sprite.height / 2)
                val j = i * 6
                mats[j] = pm.a; mats[j + 1] = pm.b; mats[j + 2] = pm.c; mats[j + 3] = pm.d; mats[j + 4] = pm.tx; mats[j + 5] = pm.ty
            }
            val tinted = s.colors.any { (it.color and 0xFFFFFF) != 0xFFFFFF }
            out += DrawOp.ParticleBatch(n, mats, IntArray(n) { ps[it].color }, FloatArray(n) { ps[it].alpha.toFloat() },
                soft = sprite == null, gradient = true, blend = s.blend, sprite = sprite,
                frames = IntArray(n) { local }, tinted = BooleanArray(n) { tinted })
        }

        /** A symbol as a particle sprite: its frame-0 drawing's box, every frame's ops from that box's corner. */
        fun sprite(sym: Symbol): DrawOp.SpriteSource? {
            val plain = opts.copy(showAnnotations = false, showEditorAids = false, lights = false)
            fun frame(f: Int, m: Affine) = Builder(doc, plain).also { it.timeline(sym.layers, f, m, emptyList(), 1) }.out
            val box = frame(0, Affine.IDENTITY).mapNotNull { op ->
                when (op) {
                    is DrawOp.FillOp -> op.path.bounds()
                    is DrawOp.StrokeOp -> op.path.bounds()?.inflate(op.width / 2)
                    else -> null
                }
            }.reduceOrNull { a, b -> a.union(b) } ?: return null
            val at = Affine.translate(-box.left, -box.top)
            return DrawOp.SpriteSource(sym, box.width, box.height, sym.length) { f, tinted ->
                frame(f, at).map { op ->
                    if (!tinted) op else when (op) {
                        is DrawOp.FillOp -> op.copy(color = op.color or 0xFFFFFF, gradient = null)
                        is DrawOp.StrokeOp -> op.copy(color = op.color or 0xFFFFFF, gradient = null)
                        else -> op
                    }
                }
            }
        }

        /** A cross where an element the user cannot otherwise see stands (a light, an emitter). */
        fun marker(p: Vec2) {
            val d = 8.0
            out += DrawOp.StrokeOp(PathData(listOf(PathCmd.Move(p.x - d, p.y), PathCmd.Line(p.x + d, p.y),
                PathCmd.Move(p.x, p.y - d), PathCmd.Line(p.x, p.y + d))), 1.0, AID, hairline = true)
        }

        /** Pins bend what [draw] adds: the ops are grouped and drawn through a warped mesh. */
        fun warped(warp: Warp?, bounds: Rect?, w: Affine, draw: () -> Unit) {
            if (warp == null || warp.pins.isEmpty() || bounds == null) return draw()
            out += DrawOp.GroupPush(mesh = mesh(bounds, warp, w, w))
            draw()
            out += DrawOp.GroupPop
        }

        fun shapeBounds(e: ShapeElement): Rect? =
            (e.fills.mapNotNull { it.path.bounds() } + e.strokes.mapNotNull { s -> s.path.bounds()?.inflate(s.width / 2 + 1) })
                .reduceOrNull { a, b -> a.union(b) }
    }

    /**
     * A 9 × 9 grid over [r] (own space) with each point moved by the pins, the nearer pins
     * weighing more: positions through [pos], texture points through [tex].
     */
    internal fun mesh(r: Rect, warp: Warp, pos: Affine, tex: Affine): DrawOp.Mesh {
        val n = 8
        val p = FloatArray((n + 1) * (n + 1) * 2); val t = FloatArray(p.size)
        for (j in 0..n) for (i in 0..n) {
            val q = Vec2(r.left + r.width * i / n, r.top + r.height * j / n)
            var wx = 0.0; var wy = 0.0; var ws = 0.0
            for (pin in warp.pins) {
                val d2 = (q.x - pin.at.x).let { it * it } + (q.y - pin.at.y).let { it * it }
                val wt = 1 / (d2 + 1e-6)
                wx += (pin.to.x - pin.at.x) * wt; wy += (pin.to.y - pin.at.y) * wt; ws += wt
            }
            val a = pos.apply(Vec2(q.x + wx / ws, q.y + wy / ws)); val b = tex.apply(q)
            val k = (j * (n + 1) + i) * 2
            p[k] = a.x.toFloat(); p[k + 1] = a.y.toFloat(); t[k] = b.x.toFloat(); t[k + 1] = b.y.toFloat()
        }
        val idx = ShortArray(n * n * 6)
        var k = 0
        for (j in 0 until n) for (i in 0 until n) {
            val a = j * (n + 1) + i; val b = a + 1; val c = a + n + 1; val d = c + 1
            for (v in intArrayOf(a, b, c, b, d, c)) idx[k++] = v.toShort()
        }
        return DrawOp.Mesh(p, t, idx)
    }

    internal fun rectPath(r: Rect) = PathData(listOf(PathCmd.Move(r.left, r.top), PathCmd.Line(r.right, r.top),
        PathCmd.Line(r.right, r.bottom), PathCmd.Line(r.left, r.bottom), PathCmd.Close))

    /** A line of varying width as a closed outline: [profile] gives (position 0..1, width factor). */
    internal fun profileOutline(path: PathData, width: Double, profile: List<Vec2>): PathData {
        val cmds = ArrayList<PathCmd>()
        val sorted = profile.sortedBy { it.x }
        fun factor(x: Double): Double {
            val i = sorted.indexOfLast { it.x <= x }
            if (i < 0) return sorted.first().y
            if (i == sorted.size - 1) return sorted.last().y
            val a = sorted[i]; val b = sorted[i + 1]
            return if (b.x > a.x) a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x) else b.y
        }
        for (line in path.rings()) {
            val lens = DoubleArray(line.size)
            for (i in 1 until line.size) lens[i] = lens[i - 1] + line[i].dist(line[i - 1])
            val total = lens.last().coerceAtLeast(1e-9)
            val left = ArrayList<Vec2>(); val right = ArrayList<Vec2>()
            for (i in line.indices) {
                val a = line[maxOf(0, i - 1)]; val b = line[minOf(line.size - 1, i + 1)]
                val d = hypot(b.x - a.x, b.y - a.y).coerceAtLeast(1e-9)
                val nx = -(b.y - a.y) / d; val ny = (b.x - a.x) / d
                val h = width * factor(lens[i] / total) / 2
                left += Vec2(line[i].x + nx * h, line[i].y + ny * h); right += Vec2(line[i].x - nx * h, line[i].y - ny * h)
            }
            val ring = left + right.asReversed()
            ring.forEachIndexed { i, p -> cmds += if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y) }
            cmds += PathCmd.Close
        }
        return PathData(cmds)
    }
}
