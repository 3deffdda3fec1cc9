/*
 * The group filters on raw pixels (premultiplied ARGB): blur, drop shadow and glow, applied in
 * list order. A blur is three box passes whose reach together is the blur radius, so a group
 * grows by at most its filters' margin.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterKind
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object PixelFilters {
    /** How far (plan units at [scale]) the filters can reach beyond the drawn content. */
    fun margin(filters: List<Filter>, scale: Double): Double = filters.sumOf { f ->
        maxOf(f.blurX, f.blurY) + if (f.kind == FilterKind.SHADOW) abs(f.distance) else 0.0
    } * scale

    /** [px] (premultiplied ARGB, [w] × [h]) filtered; [k] is pixels per plan unit. */
    fun apply(px: IntArray, w: Int, h: Int, filters: List<Filter>, k: Float): IntArray {
        var cur = px
        for (f in filters) {
            val rx = f.blurX * k; val ry = f.blurY * k
            cur = when (f.kind) {
                FilterKind.BLUR -> {
                    val ch = channels(cur)
                    for (c in ch) blur(c, w, h, rx, ry)
                    join(ch[0], ch[1], ch[2], ch[3])
                }
                FilterKind.SHADOW, FilterKind.GLOW -> {
                    val a = IntArray(cur.size) { cur[it] ushr 24 }
                    blur(a, w, h, rx, ry)
                    val rad = Math.toRadians(f.angle)
                    val dx = if (f.kind == FilterKind.SHADOW) (cos(rad) * f.distance * k).roundToInt() else 0
                    val dy = if (f.kind == FilterKind.SHADOW) (sin(rad) * f.distance * k).roundToInt() else 0
                    val ca = (f.color ushr 24) / 255.0 * f.strength
                    IntArray(cur.size) { i ->
                        val sx = i % w - dx; val sy = i / w - dy
                        val s = cur[i]
                        // the shadow shows where the source does not cover: src + shadow · (1 − srcA)
                        val sa = if (sx in 0 until w && sy in 0 until h) (a[sy * w + sx] * ca).coerceIn(0.0, 255.0) * (1 - (s ushr 24) / 255.0) else 0.0
                        fun ch(sh: Int, v: Int) = (((s shr sh) and 0xFF) + v * sa / 255).roundToInt().coerceAtMost(255)
                        (ch(24, 255) shl 24) or (ch(16, (f.color shr 16) and 0xFF) shl 16) or
                            (ch(8, (f.color shr 8) and 0xFF) shl 8) or ch(0, f.color and 0xFF)
                    }
                }
            }
        }
        return cur
    }

    private fun channels(px: IntArray) = Array(4) { c -> IntArray(px.size) { (px[it] shr (24 - 8 * c)) and 0xFF } }

    private fun join(a: IntArray, r: IntArray, g: IntArray, b: IntArray) =
        IntArray(a.size) { (a[it] shl 24) or (r[it] shl 16) or (g[it] shl 8) or b[it] }

    /** Three box passes each way whose radii add up to [rx] / [ry] pixels. */
    private fun blur(c: IntArray, w: Int, h: Int, rx: Double, ry: Double) {
        val tmp = IntArray(maxOf(w, h))
        for (pass in 0 until 3) {
            val r = ((rx * (pass + 1) / 3).roundToInt() - (rx * pass / 3).roundToInt())
            if (r > 0) for (y in 0 until h) box(c, y * w, 1, w, r, tmp)
            val q = ((ry * (pass + 1) / 3).roundToInt() - (ry * pass / 3).roundToInt())
            if (q > 0) for (x in 0 until w) box(c, x, w, h, q, tmp)
        }
    }

    /** Box average of radius [r] along one line of [n] values from [start] every [step]. */
    private fun box(c: IntArray, start: Int, step: Int, n: Int, r: Int, tmp: IntArray) {
        for (i in 0 until n) tmp[i] = c[start + i * step]
        var sum = 0
        for (i in -r..r) if (i in 0 until n) sum += tmp[i]
        val d = 2 * r + 1
        for (i in 0 until n) {
            c[start + i * step] = (sum + d / 2) / d
            val out = i - r; val inn = i + r + 1
            if (out >= 0) sum -= tmp[out]
            if (inn < n) sum += tmp[inn]
        }
    }
}
