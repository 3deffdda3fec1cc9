/*
 * Turns text and style into Android StaticLayouts and keeps the most recent 200 in a shared cache.
 * These layouts are used for drawing, for measuring through TextMetrics once install has run, and
 * for turning glyphs into polygon contours. Layouts are cached without their color, so draw sets
 * color and alpha on the layout's shared paint. It does this under the same lock that guards the
 * cache.
 */
package app.dalririx.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.TextStyle
import app.dalririx.core.model.Vec2
import app.dalririx.data.FontLibrary
import kotlin.math.ceil

/** Text layout and drawing via cached StaticLayouts, plus glyph outline approximation. */
object TextRender {

    private data class Key(val text: String, val style: TextStyle, val box: Double?)

    /**
     * The map is access-ordered, so each get moves an entry to the end. Once a put pushes the size
     * past 200, the least recently used layout is dropped.
     */
    private val cache = object : LinkedHashMap<Key, StaticLayout>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, StaticLayout>?) = size > 200
    }

    private fun paint(s: TextStyle): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = FontLibrary.typeface(s.font, s.bold, s.italic)
        textSize = s.size.toFloat().coerceAtLeast(1f)
        letterSpacing = s.letterSpacing.toFloat()
        color = s.color
    }

    @Synchronized
    fun layout(text: String, style: TextStyle, boxWidth: Double?): StaticLayout {
        // Zeroing the color lets styles that differ only in color share one cached layout.
        val key = Key(text, style.copy(color = 0), boxWidth)   // color applied at draw
        cache[key]?.let { return it }
        val tp = paint(style)
        // A box width is truncated to whole pixels with a floor of 1, so 0.6 becomes 1.
        val width = boxWidth?.toInt()?.coerceAtLeast(1)
            ?: text.split(*charArrayOf()).maxOf { ceil(Layout.getDesiredWidth(it, tp)).toInt() }
                .coerceAtLeast(1)
        val align = when (style.align) {
            TextAlign.LEFT -> Layout.Alignment.ALIGN_NORMAL
            TextAlign.CENTER -> Layout.Alignment.ALIGN_CENTER
            TextAlign.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
        val sl = StaticLayout.Builder.obtain(text, 0, text.length, tp, width)
            .setAlignment(align)
            .setLineSpacing(0f, style.lineSpacing.toFloat().coerceIn(0.3f, 5f))
            .setIncludePad(false)
            .build()
        cache[key] = sl
        return sl
    }

    fun draw(canvas: Canvas, text: String, style: TextStyle, boxWidth: Double?, alpha: Float) {
        val sl = layout(text, style, boxWidth)
        // The cached layout and its paint are shared, so setting the color and drawing must not
        // interleave with another thread's draw.
        synchronized(this) {
            sl.paint.color = style.color
            // The style's own alpha is scaled by the fade factor, so alpha 200 with a factor of
            // 0.5 gives 100.
            sl.paint.alpha = (Color.alpha(style.color) * alpha).toInt().coerceIn(0, 255)
            sl.draw(canvas)
        }
    }

    /** Installs a StaticLayout-based text measurer into TextMetrics. */
    fun install() {
        TextMetrics.measurer = { t ->
            if (t.text.isEmpty()) {
                // Empty text is measured as a single space by the approximate measurer, so it
                // still gets a nonzero size.
                TextMetrics.approx(t.copy(text = " "))
            } else {
                val sl = layout(t.text, t.style, t.boxWidth)
                // The height is never less than the font size.
                sl.width.toDouble() to sl.height.toDouble().coerceAtLeast(t.style.size)
            }
        }
    }

    /** Line-by-line glyph outlines as polygon contours. */
    fun outlines(t: TextElement): List<List<Vec2>> {
        if (t.text.isEmpty()) return emptyList()
        val sl = layout(t.text, t.style, t.boxWidth)
        val tp = paint(t.style)
        val result = mutableListOf<List<Vec2>>()
        for (line in 0 until sl.lineCount) {
            val start = sl.getLineStart(line)
            val end = sl.getLineEnd(line)
            val lineText = t.text.substring(start, end).trimEnd(*charArrayOf())
            if (lineText.isBlank()) continue
            val path = Path()
            // Each line's path starts at that line's left edge and baseline, so all contours share
            // the layout's coordinates.
            tp.getTextPath(lineText, 0, lineText.length, sl.getLineLeft(line), sl.getLineBaseline(line).toFloat(), path)
            result += approximate(path)
        }
        return result
    }

    private fun approximate(path: Path): List<List<Vec2>> {
        val arr = path.approximate(0.2f) // [fraction, x, y] per point
        val out = mutableListOf<List<Vec2>>()
        var current = mutableListOf<Vec2>()
        var lastType = -1f
        var i = 0
        while (i + 2 < arr.size) {
            val type = arr[i]
            val x = arr[i + 1].toDouble()
            val y = arr[i + 2].toDouble()
            // Path.approximate repeats the fraction value at a jump between contours. A repeated
            // value therefore closes the current contour, which is kept only if it has at least 3
            // points.
            if (type == lastType && current.isNotEmpty()) {
                if (current.size >= 3) out += current
                current = mutableListOf()
            }
            val v = Vec2(x, y)
            // Points within 1e-4 of the previous point are skipped.
            if (current.isEmpty() || current.last().dist(v) > 1e-4) current += v
            lastType = type
            i += 3
        }
        if (current.size >= 3) out += current
        // A final point that repeats the first is dropped, but only when more than 3 points
        // remain.
        return out.map { c -> if (c.size > 3 && c.first().dist(c.last()) < 1e-4) c.dropLast(1) else c }
    }
}
