/*
 * Turns a flat DrawOp plan into pixels on a Compose DrawScope. drawPlan walks the list once and
 * pairs each GroupPush with its GroupPop by depth. It hands the enclosed slice to drawGroup, which
 * either composites it through a saved layer or rasterizes it offscreen in filteredGroup, runs
 * PixelFilters and draws the result back as an image or a mesh texture. Converted paths are cached
 * on each PathData, and filtered rasters live in a shared LRU cache read and written under a lock.
 * The render* entry points wrap a bitmap in a CanvasDrawScope, scale by k and call drawPlan with
 * pxScale = k so nested rasters and particles know the device scale.
 */
package app.dalririx.render

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Filter
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.PixelFilters
import kotlin.math.abs

/**
 * Compose-side rasterizer for a [DrawOp] plan.
 *
 * Filtered groups are rasterized offscreen and run through [PixelFilters].
 */
object ComposeRenderer {
    /**
     * Builds a fresh Path on every call, replaying the commands in order with coordinates narrowed
     * to Float and the fill rule fixed to EvenOdd; androidPath is the cached entry point.
     */
    fun PathData.toPath(): Path {
        val p = Path()
        p.fillType = PathFillType.EvenOdd
        for (c in cmds) when (c) {
            is PathCmd.Move -> p.moveTo(c.x.toFloat(), c.y.toFloat())
            is PathCmd.Line -> p.lineTo(c.x.toFloat(), c.y.toFloat())
            is PathCmd.Quad -> p.quadraticTo(c.cx.toFloat(), c.cy.toFloat(), c.x.toFloat(), c.y.toFloat())
            is PathCmd.Cubic -> p.cubicTo(
                c.c1x.toFloat(), c.c1y.toFloat(), c.c2x.toFloat(), c.c2y.toFloat(), c.x.toFloat(), c.y.toFloat()
            )
            PathCmd.Close -> p.close()
        }
        return p
    }

    /** Converted paths cached per [PathData], one per fill rule. */
    private class Paths {
        /**
         * Both slots are volatile so a path stored by one thread is seen by others reading the
         * same PathData. Two threads may still each build and store a path, and the last write
         * stays.
         */
        @Volatile var evenOdd: Path? = null
        @Volatile var nonZero: Path? = null
    }

    /** Cached path for drawing, stored in [PathData.platform]. */
    fun PathData.androidPath(nonZero: Boolean = false): Path {
        // If platform holds anything other than a Paths, it is replaced by a new empty one.
        var paths = platform as? Paths
        if (paths == null) { paths = Paths(); platform = paths }
        return if (nonZero) {
            // The non-zero variant is converted separately and has its fill type switched after
            // conversion. The two rules therefore never share a Path object, and changing one
            // cannot alter the other.
            paths.nonZero ?: toPath().apply { fillType = PathFillType.NonZero }.also { paths.nonZero = it }
        } else {
            paths.evenOdd ?: toPath().also { paths.evenOdd = it }
        }
    }

    /**
     * Places a and b in the first column, c and d in the second, and tx, ty in the translation
     * slots, so (x, y) maps to (a·x + c·y + tx, b·x + d·y + ty); with a=2, d=1, tx=5 the point (1,
     * 1) becomes (7, 1).
     */
    fun Affine.toMatrix(): Matrix {
        val m = Matrix().values // [scaleX, skewY, 0, 0, skewX, scaleY, 0, 0, 0, 0, 1, 0, transX, transY, 0, 1]
        m[0] = a.toFloat(); m[1] = b.toFloat(); m[4] = c.toFloat(); m[5] = d.toFloat()
        m[12] = tx.toFloat(); m[13] = ty.toFloat()
        return Matrix(m)
    }

    /**
     * Maps each model blend mode to its Compose equivalent; ADD becomes Plus and NORMAL becomes
     * plain SrcOver.
     */
    private fun blendOf(b: app.dalririx.core.model.BlendMode): androidx.compose.ui.graphics.BlendMode = when (b) {
        app.dalririx.core.model.BlendMode.MULTIPLY -> androidx.compose.ui.graphics.BlendMode.Multiply
        app.dalririx.core.model.BlendMode.SCREEN -> androidx.compose.ui.graphics.BlendMode.Screen
        app.dalririx.core.model.BlendMode.OVERLAY -> androidx.compose.ui.graphics.BlendMode.Overlay
        app.dalririx.core.model.BlendMode.DARKEN -> androidx.compose.ui.graphics.BlendMode.Darken
        app.dalririx.core.model.BlendMode.LIGHTEN -> androidx.compose.ui.graphics.BlendMode.Lighten
        app.dalririx.core.model.BlendMode.HARDLIGHT -> androidx.compose.ui.graphics.BlendMode.Hardlight
        app.dalririx.core.model.BlendMode.ADD -> androidx.compose.ui.graphics.BlendMode.Plus
        app.dalririx.core.model.BlendMode.DIFFERENCE -> androidx.compose.ui.graphics.BlendMode.Difference
        app.dalririx.core.model.BlendMode.NORMAL -> androidx.compose.ui.graphics.BlendMode.SrcOver
    }

    /**
     * Reads t as four per-channel multipliers (R, G, B, A) followed by four offsets, with no
     * cross-channel terms; t needs at least 8 entries. For example [1,1,1,0.5,0,0,0,0] halves
     * alpha and leaves color unchanged.
     */
    private fun colorMatrixOf(t: List<Double>): ColorMatrix = ColorMatrix(
        floatArrayOf(
            t[0].toFloat(), 0f, 0f, 0f, t[4].toFloat(),
            0f, t[1].toFloat(), 0f, 0f, t[5].toFloat(),
            0f, 0f, t[2].toFloat(), 0f, t[6].toFloat(),
            0f, 0f, 0f, t[3].toFloat(), t[7].toFloat(),
        )
    )

    /** Outer bounds of a draw-op subtree (for sizing group layers); null if empty. */
    private fun opsBounds(ops: List<DrawOp>, bitmaps: Map<String, ImageBitmap>): Rect? {
        // acc stays null until some op contributes, which is how an empty or unmeasurable subtree
        // yields null.
        var acc: Rect? = null
        fun add(r: Rect?) { if (r != null) acc = acc?.union(r) ?: r }
        // GroupPush, GroupPop and clip ops fall through and add nothing, but nested group contents
        // sit in the same flat list and are still measured. Strokes are padded by half their width
        // plus one unit.
        ops.forEach { op ->
            when (op) {
                is DrawOp.FillOp -> add(op.path.bounds())
                is DrawOp.StrokeOp -> add(op.path.bounds()?.inflate(op.width / 2 + 1))
                is DrawOp.ParticleBatch -> add(op.bounds())
                is DrawOp.BitmapOp -> op.mesh?.let { m ->
                    val mb = m.bounds()
                    // Mesh bounds are in the op's local space, so the four corners are mapped
                    // through op.transform and re-boxed. Without a mesh, the bitmap's full pixel
                    // rectangle is used instead. If the bitmap is absent from the map, the op adds
                    // nothing.
                    listOf(
                        Vec2(mb.left, mb.top), Vec2(mb.right, mb.top),
                        Vec2(mb.left, mb.bottom), Vec2(mb.right, mb.bottom),
                    ).map { op.transform.apply(it) }.let { add(Rect.of(it)) }
                } ?: bitmaps[op.mediaId]?.let { bmp ->
                    listOf(
                        Vec2(0.0, 0.0), Vec2(bmp.width.toDouble(), 0.0),
                        Vec2(0.0, bmp.height.toDouble()), Vec2(bmp.width.toDouble(), bmp.height.toDouble()),
                    ).map { op.transform.apply(it) }.let { add(Rect.of(it)) }
                }
                is DrawOp.TextOp -> {
                    // Text is laid out again only to measure it; the resulting box corners are
                    // transformed like a bitmap's.
                    val tl = TextRender.layout(op.text, op.style, op.boxWidth)
                    val w = tl.width.toDouble(); val h = tl.height.toDouble()
                    listOf(Vec2(0.0, 0.0), Vec2(w, 0.0), Vec2(0.0, h), Vec2(w, h)).map { p -> op.transform.apply(p) }.let { add(Rect.of(it)) }
                }
                else -> {}
            }
        }
        return acc
    }

    /**
     * The shader is defined in a unit space, running from x = -1 to 1 for linear or as a radius-1
     * circle at the origin for radial. The gradient matrix is then set as the local matrix,
     * mapping that unit space into plan space.
     */
    fun gradientBrush(g: Gradient): ShaderBrush? {
        // A degenerate gradient matrix draws nothing.
        val m = g.matrix
        // A zero determinant means the matrix collapses the plane; for example a=2, b=0, c=0, d=0
        // gives 0, and the result is null.
        if (abs(m.a * m.d - m.b * m.c) < 1e-9) return null
        val stops = g.sortedStops
        if (stops.isEmpty()) return null
        // A single stop is duplicated at position 1, giving a flat fill.
        val resolved = if (stops.size == 1) listOf(stops[0], stops[0].copy(pos = 1.0)) else stops
        val colors = IntArray(resolved.size) { resolved[it].color }
        // Positions are clamped to [0, 1] before the monotonic pass below.
        val pos = FloatArray(resolved.size) { resolved[it].pos.toFloat().coerceIn(0f, 1f) }
        // Keep stop positions non-decreasing.
        for (i in 1 until pos.size) if (pos[i] < pos[i - 1]) pos[i] = pos[i - 1]
        val shader = if (g.kind == GradientKind.LINEAR) {
            LinearGradient(-1f, 0f, 1f, 0f, colors, pos, Shader.TileMode.CLAMP)
        } else {
            RadialGradient(0f, 0f, 1f, colors, pos, Shader.TileMode.CLAMP)
        }
        val local = android.graphics.Matrix()
        // Android Matrix takes row-major 3×3 values, so the rows are [a c tx], [b d ty], [0 0 1],
        // matching toMatrix's mapping.
        local.setValues(floatArrayOf(
            m.a.toFloat(), m.c.toFloat(), m.tx.toFloat(),
            m.b.toFloat(), m.d.toFloat(), m.ty.toFloat(),
            0f, 0f, 1f))
        shader.setLocalMatrix(local)
        return ShaderBrush(shader)
    }

    /** Rasterized group with its origin in plan space and its pixel scale. */
    private class GroupImage(val img: ImageBitmap, val left: Float, val top: Float, val k: Float)
    /** Cache key for a filtered group raster. */
    private data class GroupKey(val ops: List<DrawOp>, val filters: List<Filter>, val color: List<Double>?, val k: Float)
    /**
     * Access order is true, so each lookup moves its entry to the end, and removeEldestEntry drops
     * the least recently used raster once more than 24 are held. Because get also reorders, reads
     * are locked too. A hit requires equal ops lists, so it depends on DrawOp equality.
     */
    private val groupCache = object : LinkedHashMap<GroupKey, GroupImage>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GroupKey, GroupImage>?) = size > 24
    }

    /**
     * Returns null when the subtree has no bounds or zero area; otherwise returns a raster
     * covering the content plus the filter margin.
     */
    private fun filteredGroup(g: DrawOp.GroupPush, sub: List<DrawOp>, bitmaps: Map<String, ImageBitmap>,
                              guideColor: Color, pxScale: Float): GroupImage? {
        val b = opsBounds(sub, bitmaps) ?: return null
        // Pads the content box by the filters' reach so blurred or offset pixels have room beyond
        // the content edges.
        val margin = PixelFilters.margin(g.filters, 1.0)
        val ox = (b.left - margin).toFloat(); val oy = (b.top - margin).toFloat()
        val ow = (b.width + 2 * margin).toFloat(); val oh = (b.height + 2 * margin).toFloat()
        if (ow <= 0 || oh <= 0) return null
        var k = pxScale.coerceIn(0.05f, 8f)
        val maxPx = 2_000_000f
        // Caps the raster at about 2 million pixels; a 2000×2000 region at k=1 is 4M, so k becomes
        // sqrt(0.5) ≈ 0.707.
        if (ow * oh * k * k > maxPx) k = kotlin.math.sqrt(maxPx / (ow * oh))
        // Limit the largest blur radius to 48 px at raster scale.
        val maxBlurPx = 48f
        var maxRadius: Double? = null
        // Finds the largest blur radius across all filters in plan units, or null when there are
        // no filters.
        for (f in g.filters) maxRadius = if (maxRadius == null) maxOf(f.blurX, f.blurY) else maxOf(maxRadius, maxOf(f.blurX, f.blurY))
        val needsCap = (maxRadius?.toFloat() ?: 0f) * k > maxBlurPx
        // This simplifies to k = 48 / maxRadius, so the largest blur is exactly 48 raster pixels.
        // With radius 100 and k=1, k drops to 0.48. It only ever lowers k.
        if (needsCap) k *= maxBlurPx / ((maxRadius ?: 0.0).toFloat() * k)
        // Quantize K to 1/64 steps so near-equal scales share one cache key.
        k = ((kotlin.math.round(k * 64f) / 64f).coerceAtLeast(1f / 64f))
        // sub is a subList view of the caller's list, so it is copied before being stored as a map
        // key.
        val key = GroupKey(sub.toList(), g.filters, g.color, k)
        synchronized(groupCache) { groupCache[key] }?.let { return it }
        // Rounds up so the raster fully covers the padded region at scale k.
        val iw = kotlin.math.ceil(ow * k).toInt().coerceAtLeast(1)
        val ih = kotlin.math.ceil(oh * k).toInt().coerceAtLeast(1)
        val img = ImageBitmap(iw, ih); val ic = Canvas(img)
        val s = CanvasDrawScope()
        // Scale-then-translate puts plan point (ox, oy) at raster pixel (0, 0) and one plan unit
        // at k pixels.
        s.draw(Density(1f), LayoutDirection.Ltr, ic, Size(iw.toFloat(), ih.toFloat())) {
            scale(k, k, Offset.Zero) {
                translate(-ox, -oy) {
                    val m = g.color
                    if (m != null) {
                        // The color matrix is applied by a layer around the content, so the
                        // filters below see recolored pixels. Nested drawing receives k as pxScale
                        // so inner groups and particles size their rasters to this one.
                        drawContext.canvas.saveLayer(
                            androidx.compose.ui.geometry.Rect(ox, oy, ox + ow, oy + oh),
                            Paint().apply { colorFilter = ColorFilter.colorMatrix(colorMatrixOf(m)) },
                        )
                        drawPlan(sub, bitmaps, guideColor, pxScale = k)
                        drawContext.canvas.restore()
                    } else drawPlan(sub, bitmaps, guideColor, pxScale = k)
                }
            }
        }
        val n = iw * ih
        val px = IntArray(n)
        // Pixels are read as ARGB ints in straight alpha.
        img.readPixels(px)
        // Premultiply alpha for the filter pass.
        for (i in 0 until n) {
            val v = px[i]; val a = v ushr 24
            // Only partially transparent pixels change; for example 0x80FF0000 (a=128, r=255)
            // becomes 0x80800000, since 255·128/255 = 128.
            if (a != 255) px[i] = (a shl 24) or (((v shr 16) and 0xFF) * a / 255 shl 16) or (((v shr 8) and 0xFF) * a / 255 shl 8) or ((v and 0xFF) * a / 255)
        }
        // PixelFilters receives the premultiplied buffer and the raster scale, and returns a
        // buffer of the same dimensions.
        val out = PixelFilters.apply(px, iw, ih, g.filters, k)
        // Back to straight alpha; fully transparent pixels become 0.
        for (i in out.indices) {
            val v = out[i]; val a = v ushr 24
            if (a == 0) { out[i] = 0; continue }
            if (a == 255) continue
            // Divides each channel by alpha, capping at 255 because filtering can leave a channel
            // above its alpha; 0x80800000 returns to 0x80FF0000.
            val r = minOf(255, ((v shr 16) and 0xFF) * 255 / a)
            val gg = minOf(255, ((v shr 8) and 0xFF) * 255 / a)
            val bb = minOf(255, (v and 0xFF) * 255 / a)
            out[i] = (a shl 24) or (r shl 16) or (gg shl 8) or bb
        }
        // The origin and k are stored with the bitmap so drawGroup can map raster pixels back to
        // plan space.
        val gi = GroupImage(Bitmap.createBitmap(out, iw, ih, Bitmap.Config.ARGB_8888).asImageBitmap(), ox, oy, k)
        // The lock is not held while rendering, so two threads may compute the same key; the later
        // store replaces the earlier one.
        synchronized(groupCache) { groupCache[key] = gi }
        return gi
    }

    /**
     * Filters or a mesh force the offscreen raster path; otherwise the subtree is drawn live
     * inside a saved layer that carries opacity, blend and color matrix.
     */
    private fun DrawScope.drawGroup(g: DrawOp.GroupPush, sub: List<DrawOp>, bitmaps: Map<String, ImageBitmap>, guideColor: Color, pxScale: Float) {
        // Opacity is clamped to [0, 1] once and applied at composite time, never per child op.
        val alpha = g.opacity.toFloat().coerceIn(0f, 1f)
        // A mesh forces rasterization even with no filters, because the mesh is drawn textured
        // with the group's raster.
        if (g.filters.isNotEmpty() || g.mesh != null) {
            val gi = filteredGroup(g, sub, bitmaps, guideColor, pxScale) ?: return
            g.mesh?.let { m ->
                val tex = FloatArray(m.tex.size) { i ->
                    if (i % 2 == 0) (m.tex[i] - gi.left) * gi.k else (m.tex[i] - gi.top) * gi.k
                }
                val bb = m.bounds()
                val paint = Paint().apply { this.alpha = alpha; blendMode = blendOf(g.blend) }
                // drawVertices's paint carries only the texture, so group alpha and blend come
                // from this layer, bounded by the mesh bounds padded by 2 units.
                drawContext.canvas.saveLayer(androidx.compose.ui.geometry.Rect(bb.left.toFloat() - 2, bb.top.toFloat() - 2, bb.right.toFloat() + 2, bb.bottom.toFloat() + 2), paint)
                val ap = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG).apply { shader = BitmapShader(gi.img.asAndroidBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
                // Android expects the vertex count as the number of floats in the position array,
                // which is why m.pos.size is passed directly. Positions are drawn in the current
                // plan coordinates.
                drawContext.canvas.nativeCanvas.drawVertices(android.graphics.Canvas.VertexMode.TRIANGLES, m.pos.size, m.pos, 0, tex, 0, null, 0, m.indices, 0, m.indices.size, ap)
                drawContext.canvas.restore()
                return
            }
            // Translating to the raster origin and scaling by 1/k maps one raster pixel back to
            // 1/k plan units.
            withTransform({
                translate(gi.left, gi.top)
                scale(1f / gi.k, 1f / gi.k, Offset.Zero)
            }) {
                drawImage(gi.img, alpha = alpha, blendMode = blendOf(g.blend))
            }
            return
        }
        // An empty subtree draws nothing; otherwise the layer spans the content bounds padded by 2
        // units.
        val b = opsBounds(sub, bitmaps) ?: return
        val paint = Paint().apply {
            this.alpha = alpha
            blendMode = blendOf(g.blend)
            g.color?.let { colorFilter = ColorFilter.colorMatrix(colorMatrixOf(it)) }
        }
        drawIntoCanvas { c ->
            c.saveLayer(
                androidx.compose.ui.geometry.Rect(
                    b.left.toFloat() - 2, b.top.toFloat() - 2,
                    b.right.toFloat() + 2, b.bottom.toFloat() + 2,
                ),
                paint,
            )
        }
        // Children render into the layer; restoring it composites them once with the paint's
        // alpha, blend and color filter.
        drawPlan(sub, bitmaps, guideColor, pxScale = pxScale)
        drawIntoCanvas { it.restore() }
    }

    /**
     * Consumes ops strictly in order, so ClipPush and ClipPop rely on canvas save and restore
     * nesting. A ClipPush without a matching ClipPop leaves its clip active for the rest of the
     * plan.
     */
    fun DrawScope.drawPlan(
        ops: List<DrawOp>,
        bitmaps: Map<String, ImageBitmap>,
        guideColor: Color = Color(0xFFE0303A),
        pxScale: Float = 1f,
    ) {
        // i is the single cursor; groups advance it past their whole slice.
        var i = 0
        fun paintFill(op: DrawOp.FillOp, alpha: Float) {
            val path = op.path.androidPath(op.nonZero)
            // A null brush, from no gradient or one gradientBrush rejects, falls back to the solid
            // op.color.
            val brush = op.gradient?.let { gradientBrush(it) }
            // Opaque, plain-colored fills also get a hairline outline.
            val anti = brush == null && alpha >= 0.999f && op.blend == BlendMode.NORMAL &&
                (op.color ushr 24) == 0xFF
            fun body(d: DrawScope) {
                if (brush != null) d.drawPath(path, brush, alpha, blendMode = blendOf(op.blend))
                else d.drawPath(path, Color(op.color), alpha, blendMode = blendOf(op.blend))
                if (anti) d.drawPath(path, Color(op.color), style = Stroke(0f))
            }
            // The fill's own clip applies only to this op.
            val clip = op.clip
            // A per-fill clip is intersected inside save/restore, in a try/finally, so the canvas
            // state is restored even if drawing throws.
            if (clip != null) {
                val clipPath = clip.androidPath()
                drawContext.canvas.save()
                try {
                    drawContext.transform.clipPath(clipPath, ClipOp.Intersect)
                    body(this)
                } finally { drawContext.canvas.restore() }
            } else body(this)
        }
        while (i < ops.size) {
            val op = ops[i]
            i++
            val opA = op.opacity.toFloat().coerceIn(0f, 1f)
            when (op) {
                is DrawOp.GroupPush -> {
                    // For example, with ops [Push, Fill, Push, Fill, Pop, Pop, Stroke] and i=1,
                    // depth reaches 2 at index 2 and returns to 0 at index 5. The slice is
                    // ops[1..5) and i resumes at 6.
                    var depth = 1
                    var j = i
                    while (j < ops.size) {
                        val c = ops[j]
                        if (c is DrawOp.GroupPush) depth++
                        else if (c is DrawOp.GroupPop && --depth == 0) break
                        j++
                    }
                    // With no matching pop, j ends at ops.size, the slice runs to the end and i
                    // passes the end, ending the loop.
                    drawGroup(op, ops.subList(i, minOf(j, ops.size)), bitmaps, guideColor, pxScale)
                    i = j + 1
                }
                is DrawOp.GroupPop -> {}
                is DrawOp.FillOp -> paintFill(op, opA)
                is DrawOp.StrokeOp -> {
                    // Guide strokes ignore any gradient and use guideColor instead of op.color.
                    val brush = if (op.guide) null else op.gradient?.let { gradientBrush(it) }
                    val style = Stroke(
                        width = if (op.hairline) 0f else op.width.toFloat(),
                        cap = when (op.cap) {
                            LineCap.ROUND -> StrokeCap.Round
                            LineCap.SQUARE -> StrokeCap.Square
                            LineCap.BUTT -> StrokeCap.Butt
                        },
                        join = when (op.join) {
                            LineJoin.ROUND -> StrokeJoin.Round
                            LineJoin.MITER -> StrokeJoin.Miter
                            LineJoin.BEVEL -> StrokeJoin.Bevel
                        },
                        pathEffect = when {
                            // Guides are always drawn dashed.
                            op.guide -> PathEffect.dashPathEffect(floatArrayOf(10f, 6f))
                            // Dash intervals are converted to Float as given; the dash phase is
                            // always 0.
                            op.dash != null -> PathEffect.dashPathEffect(
                                FloatArray(op.dash!!.size) { i -> op.dash!![i].toFloat() },
                            )
                            else -> null
                        },
                    )
                    if (brush != null) drawPath(op.path.androidPath(), brush, opA, style = style, blendMode = blendOf(op.blend))
                    else drawPath(op.path.androidPath(), if (op.guide) guideColor else Color(op.color), opA, style = style, blendMode = blendOf(op.blend))
                }
                is DrawOp.ClipPush -> {
                    // Each path is unioned into a new Path built from the running result, so
                    // several paths clip as their combined area.
                    var combined = Path()
                    for (p in op.paths) {
                        val kp = p.androidPath()
                        combined = Path().apply { op(combined, kp, PathOperation.Union) }
                    }
                    // The save here is undone only by a later ClipPop's restore.
                    drawContext.canvas.save()
                    drawContext.canvas.clipPath(combined)
                }
                is DrawOp.ClipPop -> drawContext.canvas.restore()
                is DrawOp.BitmapOp -> {
                    // A bitmap missing from the map is skipped; i has already advanced, so the
                    // loop moves on.
                    val img = bitmaps[op.mediaId] ?: continue
                    // op.transform maps image pixel space into plan space, covering both the plain
                    // image and the mesh positions.
                    withTransform({ transform(op.transform.toMatrix()) }) {
                        val mesh = op.mesh
                        if (mesh == null) drawImage(image = img, alpha = opA, blendMode = blendOf(op.blend))
                        else {
                            drawIntoCanvas { canvas ->
                                val ap = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG).apply {
                                    shader = BitmapShader(
                                        img.asAndroidBitmap(),
                                        Shader.TileMode.CLAMP,
                                        Shader.TileMode.CLAMP,
                                    )
                                    // In the mesh branch, opacity is applied through the native
                                    // paint's 0–255 alpha, so 0.5 becomes 127.
                                    this.alpha = (opA * 255f).toInt().coerceIn(0, 255)
                                    // The op's blend mode, taken from a Compose paint, which maps it
                                    // on every API level.
                                    xfermode = Paint().apply { blendMode = blendOf(op.blend) }.asFrameworkPaint().xfermode
                                }
                                canvas.nativeCanvas.drawVertices(
                                    android.graphics.Canvas.VertexMode.TRIANGLES,
                                    mesh.pos.size,
                                    mesh.pos,
                                    0,
                                    mesh.tex,
                                    0,
                                    null,
                                    0,
                                    mesh.indices,
                                    0,
                                    mesh.indices.size,
                                    ap,
                                )
                            }
                        }
                    }
                }
                is DrawOp.TextOp -> {
                    withTransform({ transform(op.transform.toMatrix()) }) {
                        // Text is drawn at the transformed origin, wrapped to boxWidth, with the
                        // op's opacity.
                        TextRender.draw(drawContext.canvas.nativeCanvas, op.text, op.style, op.boxWidth, opA)
                    }
                }
                is DrawOp.ParticleBatch -> with(ParticleRender) { drawBatch(op, bitmaps, pxScale) }
            }
        }
    }

    /** Rasterize [ops] into [img] at scale [k], clearing it first. */
    fun renderInto(img: ImageBitmap, background: Int, k: Float, ops: List<DrawOp>, bitmaps: Map<String, ImageBitmap>) {
        // Reuses the caller's bitmap. Clear-blending first resets every pixel to transparent, so
        // earlier frames never show through a translucent background.
        val ic = Canvas(img)
        val s = CanvasDrawScope()
        s.draw(Density(1f), LayoutDirection.Ltr, ic, Size(img.width.toFloat(), img.height.toFloat())) {
            drawRect(Color.Transparent, blendMode = androidx.compose.ui.graphics.BlendMode.Clear)
            // The background is painted only when its alpha is non-zero.
            if (background ushr 24 != 0) drawRect(Color(background))
            scale(k, k, Offset.Zero) {
                drawPlan(ops, bitmaps, pxScale = k)
            }
        }
    }

    /** Rasterize [ops] at scale [k] into a fresh ARGB bitmap of size (outW, outH). */
    fun renderToBitmap(outW: Int, outH: Int, background: Int, k: Float, ops: List<DrawOp>, bitmaps: Map<String, ImageBitmap>): ImageBitmap {
        // Unlike renderToImage, outW and outH are already the pixel size and are not multiplied by
        // k.
        val iw = outW.coerceAtLeast(1); val ih = outH.coerceAtLeast(1)
        val img = ImageBitmap(iw, ih); val ic = Canvas(img); val s = CanvasDrawScope()
        s.draw(Density(1f), LayoutDirection.Ltr, ic, Size(outW.toFloat(), outH.toFloat())) {
            if (background ushr 24 != 0) drawRect(Color(background))
            scale(k, k, Offset.Zero) {
                drawPlan(ops, bitmaps, pxScale = k)
            }
        }
        return img
    }

    /**
     * Frame bitmap of size ([width], [height]) scaled by [k], filled with [background].
     * Returns a fresh ImageBitmap each call.
     */
    fun renderToImage(width: Int, height: Int, background: Int, k: Float, ops: List<DrawOp>, bitmaps: Map<String, ImageBitmap>): ImageBitmap {
        // Size is the logical size times k, truncated; for example 1920 × 0.5 gives 960, with a
        // minimum of 1.
        val iw = (width * k).toInt().coerceAtLeast(1); val ih = (height * k).toInt().coerceAtLeast(1)
        val img = ImageBitmap(iw, ih)
        val ic = Canvas(img)
        val s = CanvasDrawScope()
        s.draw(Density(1f), LayoutDirection.Ltr, ic, Size(iw.toFloat(), ih.toFloat())) {
            // The background is drawn unconditionally; a fully transparent color leaves the new
            // bitmap transparent.
            drawRect(Color(background))
            scale(k, k, Offset.Zero) {
                drawPlan(ops, bitmaps, pxScale = k)
            }
        }
        return img
    }
}
