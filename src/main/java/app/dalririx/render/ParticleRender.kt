/*
 * Draws particle batches onto the native canvas behind a Compose DrawScope. drawBatch sets up one
 * Paint with the batch blend and a reused Matrix, loads each visible particle's affine from the
 * flat matrices array, and draws either a shared dot bitmap or a rasterized sprite frame. Sprite
 * frames come from spriteImage, which renders the frame ops through ComposeRenderer.drawPlan into
 * a pixel-budgeted cache shared across calls under its own lock. Tint filters are memoized
 * separately under a second lock.
 */
package app.dalririx.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.dalririx.core.model.BlendMode
import app.dalririx.core.render.DrawOp
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Particle batch rendering.
 *
 *  - Soft particles: one shared white dot bitmap ([softDot] with a radial
 *    gradient, [hardDot] without) drawn per particle via `Canvas.drawBitmap`,
 *    tinted by a multiply ColorFilter and faded by paint alpha.
 *  - Sprites: the op carries a [DrawOp.SpriteSource] whose frame ops are
 *    rasterized once into a cached ImageBitmap per (source, frame, tint,
 *    side bucket); every particle draws that bitmap like the soft dot.
 *
 * Batch blend modes map to platform BlendMode on API 29+ (ADD -> PLUS) and to
 * PorterDuff xfermodes below that.
 */
object ParticleRender {

    /** Side of the shared dot bitmaps: white radial gradient (soft) or white
     *  disc (hard), tinted per particle by filter. */
    private const val DOT = 128
    private val softDot: Bitmap by lazy { dot(true) }
    private val hardDot: Bitmap by lazy { dot(false) }

    /**
     * Draws one centred circle half a pixel inside the bitmap's half-width, filled with the radial
     * gradient shader when soft or flat opaque white otherwise.
     */
    private fun dot(soft: Boolean): Bitmap {
        val b = Bitmap.createBitmap(DOT, DOT, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (soft) {
            p.shader = RadialGradient(
                DOT / 2f, DOT / 2f, DOT / 2f,
                intArrayOf(0xFFFFFFFF.toInt(), 0x96FFFFFF.toInt(), 0x00FFFFFF),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP,
            )
        } else {
            p.color = 0xFFFFFFFF.toInt()
        }
        c.drawCircle(DOT / 2f, DOT / 2f, DOT / 2f - 0.5f, p)
        return b
    }

    /**
     * With access order on, every get or put moves an entry to the end, so iteration starts at the
     * least recently used render; the eviction loop relies on this.
     */
    private val cache = LinkedHashMap<Key, ImageBitmap>(64, 0.75f, true)
    /**
     * Running sum of width*height over the cached bitmaps, kept in step with every insert, removal
     * and clear.
     */
    private var cachePixels = 0L
    private const val CACHE_PIXELS = 24_000_000L  // ~96MB of ARGB pixels

    /**
     * A hit returns the stored render and refreshes its recency. On a miss, make runs while the
     * lock is held, so concurrent callers wait instead of rasterizing the same key twice. The
     * oldest entries are then dropped until the total is within budget or only the new entry is
     * left.
     */
    private fun cached(k: Key, make: () -> ImageBitmap): ImageBitmap = synchronized(cache) {
        cache[k]?.let { return it }
        val made = make()
        cache[k] = made
        cachePixels += made.width.toLong() * made.height
        // Pixel-budgeted LRU eviction; never evicts the entry just added.
        val it = cache.entries.iterator()
        while (cachePixels > CACHE_PIXELS && cache.size > 1 && it.hasNext()) {
            val e = it.next()
            if (e.key != k) {
                cachePixels -= e.value.width.toLong() * e.value.height
                it.remove()
            }
        }
        made
    }

    /** Number of cached sprite renders. */
    val cachedCount: Int
        get() = synchronized(cache) { cache.size }

    /** Drop all cached sprite renders. */
    fun clearCache() {
        synchronized(cache) { cache.clear(); cachePixels = 0L }
    }

    /** Multiply color filters, memoized by ARGB color. */
    private val filters = HashMap<Int, ColorFilter>()
    /**
     * Keyed by the exact ARGB int, so colours that differ only in alpha get separate filters; the
     * map is emptied once it passes 512 entries.
     */
    private fun filter(color: Int): ColorFilter = synchronized(filters) {
        filters[color]?.let { return it }
        if (filters.size > 512) filters.clear()  // bounded
        val f = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
        filters[color] = f
        f
    }

    /** Map batch blends to platform modes (ADD -> compositing PLUS on 29+). */
    private fun applyBlend(p: Paint, b: BlendMode) {
        if (Build.VERSION.SDK_INT >= 29) {
            p.blendMode = when (b) {
                BlendMode.NORMAL -> android.graphics.BlendMode.SRC_OVER
                BlendMode.MULTIPLY -> android.graphics.BlendMode.MULTIPLY
                BlendMode.SCREEN -> android.graphics.BlendMode.SCREEN
                BlendMode.OVERLAY -> android.graphics.BlendMode.OVERLAY
                BlendMode.DARKEN -> android.graphics.BlendMode.DARKEN
                BlendMode.LIGHTEN -> android.graphics.BlendMode.LIGHTEN
                BlendMode.HARDLIGHT -> android.graphics.BlendMode.HARD_LIGHT
                BlendMode.ADD -> android.graphics.BlendMode.PLUS
                BlendMode.DIFFERENCE -> android.graphics.BlendMode.DIFFERENCE
            }
        } else {
            // Below API 29, NORMAL, HARDLIGHT and DIFFERENCE map to a null xfermode, which leaves
            // default source-over compositing.
            p.xfermode = when (b) {
                BlendMode.MULTIPLY -> PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
                BlendMode.SCREEN -> PorterDuffXfermode(PorterDuff.Mode.SCREEN)
                BlendMode.OVERLAY -> PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
                BlendMode.DARKEN -> PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                BlendMode.LIGHTEN -> PorterDuffXfermode(PorterDuff.Mode.LIGHTEN)
                BlendMode.ADD -> PorterDuffXfermode(PorterDuff.Mode.ADD)
                else -> null
            }
        }
    }

    /** Write particle i's affine (m00,m10,m01,m11,tx,ty) into the reusable matrix. */
    private fun setAffine(m: Matrix, v: FloatArray, a: DoubleArray, i: Int) {
        // Each particle owns six consecutive doubles from i*6, so the array needs at least count*6
        // values. The 2x2 part is stored column by column, which is why a[j+2] feeds skew X and
        // a[j+1] feeds skew Y; the bottom row is reset every time.
        val j = i * 6
        v[Matrix.MSCALE_X] = a[j].toFloat()
        v[Matrix.MSKEW_X] = a[j + 2].toFloat()
        v[Matrix.MTRANS_X] = a[j + 4].toFloat()
        v[Matrix.MSKEW_Y] = a[j + 1].toFloat()
        v[Matrix.MSCALE_Y] = a[j + 3].toFloat()
        v[Matrix.MTRANS_Y] = a[j + 5].toFloat()
        v[Matrix.MPERSP_0] = 0f
        v[Matrix.MPERSP_1] = 0f
        v[Matrix.MPERSP_2] = 1f
        m.setValues(v)
    }

    /** Largest instance scale in the batch (sqrt |det|), for mip selection. */
    private fun maxScale(op: DrawOp.ParticleBatch): Double {
        val a = op.matrices
        var mx = 0.0
        for (i in 0 until op.count) {
            val j = i * 6
            // Square root of the absolute 2x2 determinant. For example, m00=2 and m11=3 with no
            // skew give sqrt(6), about 2.45; an empty batch yields 0.
            val s = sqrt(abs(a[j] * a[j + 3] - a[j + 1] * a[j + 2]))
            if (s > mx) mx = s
        }
        return mx
    }

    /**
     * The images field is the size of the bitmap map, so a map with a different entry count forces
     * a fresh render even for the same frame and side.
     */
    private data class Key(
        val ref: Ref, val frame: Int, val tinted: Boolean, val side: Int, val images: Int,
    )

    /** Identity-based key wrapper: compares the wrapped source key by
     *  reference, never structurally. */
    private class Ref(val target: Any) {
        override fun equals(other: Any?) = other is Ref && other.target === target
        override fun hashCode() = System.identityHashCode(target)
    }

    /** Render one sprite frame to a cached bitmap (DrawScope ops). */
    private fun spriteImage(
        src: DrawOp.SpriteSource, frame: Int, tinted: Boolean, side: Int,
        bitmaps: Map<String, ImageBitmap>,
    ): ImageBitmap = cached(Key(Ref(src.key), frame, tinted, side, bitmaps.size)) {
        // Maps the longer source side onto side pixels, with the 1e-6 floor preventing division by
        // zero. For example, a 50x100 source at side 256 gives f = 2.56 and a 130x258 bitmap.
        val f = (side / kotlin.math.max(src.width, src.height).coerceAtLeast(1e-6)).toFloat()
        // 1px transparent border on every side.
        val w = (src.width * f).toInt().coerceIn(1, 2048) + 2
        val h = (src.height * f).toInt().coerceIn(1, 2048) + 2
        val bmp = ImageBitmap(w, h)
        val ds = CanvasDrawScope()
        val density = Density(1f)
        val dir = LayoutDirection.Ltr
        val canvas = androidx.compose.ui.graphics.Canvas(bmp)
        val size = Size(w.toFloat(), h.toFloat())
        ds.draw(density, dir, canvas, size) {
            // Shifts drawing one pixel into the border; the finally block restores the transform
            // even if drawPlan throws.
            drawContext.transform.translate(1f, 1f)
            try {
                scale(f, f, Offset.Zero) {
                    ComposeRenderer.run {
                        drawPlan(src.frameOps(frame, tinted), bitmaps, pxScale = f)
                    }
                }
            } finally {
                drawContext.transform.translate(-1f, -1f)
            }
        }
        bmp
    }

    fun DrawScope.drawBatch(
        op: DrawOp.ParticleBatch,
        bitmaps: Map<String, ImageBitmap>,
        pxScale: Float,
    ) {
        // An empty batch draws nothing, and so does a sprite batch without a sprite source.
        if (op.count == 0) return
        val native = drawContext.canvas.nativeCanvas
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        applyBlend(paint, op.blend)
        // Reused per-batch instance transform and value buffer.
        val m = Matrix()
        val v = FloatArray(9)

        if (op.soft) {
            val dot = if (op.gradient) softDot else hardDot
            for (i in 0 until op.count) {
                val tint = op.colors[i]
                // With the gradient dot, the tint's alpha is forced opaque so that only paint
                // alpha fades the particle. The hard dot keeps the tint's own alpha, which the
                // multiply filter applies on top of paint alpha.
                paint.colorFilter = filter(
                    if (op.gradient) (tint or (0xFF shl 24)) else tint,
                )
                // Alpha is scaled from 0..1 and clamped to 0..255, so 0.5 gives 127; transparent
                // particles are skipped before any matrix work.
                val a = (op.alphas[i] * 255).toInt().coerceIn(0, 255)
                if (a == 0) continue
                paint.alpha = a
                setAffine(m, v, op.matrices, i)
                // Map the 128px dot onto the unit disc (-1..1).
                m.preTranslate(-1f, -1f)
                // Pre-ops act on bitmap coordinates first: the 1/64 scale takes 0..128 to 0..2,
                // then the translate gives -1..1, so pixel 64 lands on the particle origin.
                m.preScale(1f / 64f, 1f / 64f)
                native.drawBitmap(dot, m, paint)
            }
        } else {
            val src = op.sprite ?: return
            // Coarse side bucket (cache key): a power of two from 16 to 1024,
            // chosen from the largest on-screen extent in the batch.
            val need = maxScale(op) * kotlin.math.max(src.width, src.height) * pxScale * 1.25
            // For example, maxScale 2 with a longest side of 40 and pxScale 1 gives need = 100, so
            // doubling from 16 stops at 128.
            var side = 16
            while (side < need && side < 1024) side *= 2
            val srcDim = kotlin.math.max(src.width, src.height).coerceAtLeast(1e-6)
            for (i in 0 until op.count) {
                val alpha = (op.alphas[i] * 255).toInt().coerceIn(0, 255)
                if (alpha == 0) continue
                // Frame indices wrap with mod, which never goes negative, so frame -1 of 4 selects
                // 3; a frameCount of 0 counts as 1.
                val img = spriteImage(src, op.frames[i].mod(src.frameCount.coerceAtLeast(1)), op.tinted[i], side, bitmaps)
                // Scale the pre-rasterized bitmap back to source units so the
                // sprite keeps its proportions.
                val k = (srcDim / side).toFloat()
                paint.colorFilter = if (op.tinted[i]) filter(op.colors[i]) else null
                paint.alpha = alpha
                setAffine(m, v, op.matrices, i)
                // Bitmap pixels are first shifted past the 1px border, then scaled by k back to
                // source units. For the 50x100 source at side 256, k is about 0.39, so the 256px
                // content height maps back to 100.
                m.preScale(k, k)
                m.preTranslate(-1f, -1f)
                native.drawBitmap(img.asAndroidBitmap(), m, paint)
            }
        }
    }
}
