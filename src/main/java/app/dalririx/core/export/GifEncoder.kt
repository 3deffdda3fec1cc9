/*
 * A GIF89a writer for animations: each frame gets its own palette of up to 256 colours, cut from
 * the frame's colours by median cut, optionally Floyd–Steinberg dithered, with a transparent
 * index for see-through pixels, and is compressed with GIF's variable-width LZW.
 */
package app.dalririx.core.export

import java.io.OutputStream

/**
 * Writes a [w]×[h] animated GIF to [out]: the header at once, one image per [addFrame], the
 * trailer at [finish] (the stream is not closed). [loop] repeats the animation forever (the
 * NETSCAPE2.0 extension); without it the animation plays once. [dither] spreads the palette's
 * error to the neighbours. With [alpha], pixels under half opacity become transparent and each
 * frame replaces the previous one; without it every pixel is drawn opaque.
 */
class GifEncoder(
    private val out: OutputStream,
    private val w: Int,
    private val h: Int,
    loop: Boolean,
    private val dither: Boolean,
    private val alpha: Boolean,
) {
    private val index = ByteArray(w * h)

    init {
        out.write("GIF89a".toByteArray())
        short(w); short(h)
        // No global colour table: every frame carries its own.
        out.write(0); out.write(0); out.write(0)
        if (loop) {
            out.write(byteArrayOf(0x21, 0xFF.toByte(), 11) + "NETSCAPE2.0".toByteArray())
            out.write(byteArrayOf(3, 1, 0, 0, 0))
        }
    }

    /**
     * Adds one frame of straight-alpha ARGB [argb] (w*h, row by row), shown for [delay]
     * hundredths of a second. The array is only read during the call.
     */
    fun addFrame(argb: IntArray, delay: Int) {
        val clear = { p: Int -> alpha && (p ushr 24) < 128 }
        val palette = quantize(argb, clear)
        val anyClear = alpha && argb.any(clear)
        val colours = palette.size + if (anyClear) 1 else 0
        var bits = 1
        while ((1 shl bits) < colours) bits++
        val trans = palette.size
        mapPixels(argb, palette, clear, trans)
        // Graphic control: disposal 2 (restore to background) for transparent frames, else 1.
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, ((if (alpha) 2 else 1) shl 2 or (if (anyClear) 1 else 0)).toByte()))
        short(delay.coerceIn(0, 65535)); out.write(if (anyClear) trans else 0); out.write(0)
        out.write(0x2C); short(0); short(0); short(w); short(h)
        out.write(0x80 or (bits - 1))
        val table = ByteArray(3 shl bits)
        palette.forEachIndexed { i, c ->
            table[i * 3] = (c shr 16).toByte(); table[i * 3 + 1] = (c shr 8).toByte(); table[i * 3 + 2] = c.toByte()
        }
        out.write(table)
        lzw(maxOf(2, bits))
    }

    /** Writes the trailer; the caller closes the stream. */
    fun finish() {
        out.write(0x3B)
        out.flush()
    }

    private fun short(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }

    /**
     * Median cut over a 15-bit colour histogram of the frame's visible pixels: the box with the
     * most pixels times its widest channel extent is split at its weighted median until there are
     * 255 boxes (256 without transparency) or none can be split. Each palette colour is the mean
     * of the real colours in its box, so a frame of few colours keeps them exactly.
     */
    private fun quantize(argb: IntArray, clear: (Int) -> Boolean): IntArray {
        val count = IntArray(32768)
        val sum = LongArray(32768 * 3)
        for (p in argb) {
            if (clear(p)) continue
            val k = key(p)
            count[k]++
            sum[k * 3] += (p shr 16 and 0xFF).toLong(); sum[k * 3 + 1] += (p shr 8 and 0xFF).toLong(); sum[k * 3 + 2] += (p and 0xFF).toLong()
        }
        val keys = (0 until 32768).filter { count[it] > 0 }.toIntArray()
        if (keys.isEmpty()) return intArrayOf(0)
        fun channel(k: Int, c: Int) = k shr (10 - 5 * c) and 31
        // A box is a [from, to) range of keys, with its widest channel and its split priority.
        class Box(val from: Int, val to: Int) {
            val axis: Int
            val score: Long
            init {
                val ext = (0..2).map { c -> (from until to).maxOf { channel(keys[it], c) } - (from until to).minOf { channel(keys[it], c) } }
                axis = ext.indices.maxBy { ext[it] }
                score = if (to - from < 2) -1 else ext[axis] * (from until to).sumOf { count[keys[it]].toLong() }
            }
        }
        val boxes = mutableListOf(Box(0, keys.size))
        val maxColours = if (alpha) 255 else 256
        while (boxes.size < maxColours) {
            val best = boxes.maxBy { it.score }
            if (best.score < 0) break
            val sorted = (best.from until best.to).map { keys[it] }.sortedBy { channel(it, best.axis) }
            sorted.forEachIndexed { i, k -> keys[best.from + i] = k }
            val total = sorted.sumOf { count[it].toLong() }
            var acc = 0L
            var cut = best.from + 1
            for (i in best.from until best.to - 1) {
                acc += count[keys[i]]
                cut = i + 1
                if (acc * 2 >= total) break
            }
            boxes.remove(best)
            boxes += Box(best.from, cut)
            boxes += Box(cut, best.to)
        }
        return IntArray(boxes.size) { i ->
            val (from, to) = boxes[i].let { it.from to it.to }
            var n = 0L; var r = 0L; var g = 0L; var b = 0L
            for (j in from until to) {
                val k = keys[j]
                n += count[k]; r += sum[k * 3]; g += sum[k * 3 + 1]; b += sum[k * 3 + 2]
            }
            (((r + n / 2) / n).toInt() shl 16) or (((g + n / 2) / n).toInt() shl 8) or ((b + n / 2) / n).toInt()
        }
    }

    private fun key(r: Int, g: Int, b: Int) = (r shr 3 shl 10) or (g shr 3 shl 5) or (b shr 3)
    private fun key(p: Int) = key(p shr 16 and 0xFF, p shr 8 and 0xFF, p and 0xFF)

    /** Fills [index] with the nearest palette entry of each pixel, dithered when asked. */
    private fun mapPixels(argb: IntArray, palette: IntArray, clear: (Int) -> Boolean, trans: Int) {
        val near = IntArray(32768) { -1 }
        fun nearest(r: Int, g: Int, b: Int): Int {
            val k = key(r, g, b)
            if (near[k] < 0) near[k] = palette.indices.minBy { i ->
                val c = palette[i]
                val dr = (c shr 16 and 0xFF) - r; val dg = (c shr 8 and 0xFF) - g; val db = (c and 0xFF) - b
                dr * dr + dg * dg + db * db
            }
            return near[k]
        }
        // Error rows (r, g, b per pixel, with one pixel of margin each side), ×16.
        var cur = IntArray((w + 2) * 3)
        var next = IntArray((w + 2) * 3)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val p = argb[y * w + x]
                if (clear(p)) { index[y * w + x] = trans.toByte(); continue }
                val e = (x + 1) * 3
                val r = ((p shr 16 and 0xFF) + cur[e] / 16).coerceIn(0, 255)
                val g = ((p shr 8 and 0xFF) + cur[e + 1] / 16).coerceIn(0, 255)
                val b = ((p and 0xFF) + cur[e + 2] / 16).coerceIn(0, 255)
                val i = nearest(r, g, b)
                index[y * w + x] = i.toByte()
                if (!dither) continue
                val c = palette[i]
                val err = intArrayOf(r - (c shr 16 and 0xFF), g - (c shr 8 and 0xFF), b - (c and 0xFF))
                for (ch in 0..2) {
                    cur[e + 3 + ch] += err[ch] * 7
                    next[e - 3 + ch] += err[ch] * 3
                    next[e + ch] += err[ch] * 5
                    next[e + 3 + ch] += err[ch]
                }
            }
            val t = cur; cur = next; next = t; next.fill(0)
        }
    }

    /** GIF LZW of [index] with [minBits]-bit symbols, as data sub-blocks ending in a 0 block. */
    private fun lzw(minBits: Int) {
        out.write(minBits)
        val clearCode = 1 shl minBits
        val keys = IntArray(8192)
        val codes = IntArray(8192)
        var next = clearCode + 2
        var bits = minBits + 1
        val block = ByteArray(255)
        var fill = 0
        var acc = 0
        var accBits = 0
        fun emit(code: Int, reset: Boolean = false) {
            acc = acc or (code shl accBits); accBits += bits
            while (accBits >= 8) {
                block[fill++] = acc.toByte(); acc = acc ushr 8; accBits -= 8
                if (fill == 255) { out.write(255); out.write(block); fill = 0 }
            }
            // The code width grows once the next code to assign no longer fits; a clear resets it.
            if (reset) bits = minBits + 1
            else if (next > (1 shl bits) - 1 && bits < 12) bits++
        }
        emit(clearCode)
        var prefix = index[0].toInt() and 0xFF
        for (p in 1 until index.size) {
            val c = index[p].toInt() and 0xFF
            val key = (c shl 12 or prefix) + 1
            var slot = (key * -0x61c88647) ushr 19
            while (keys[slot] != 0 && keys[slot] != key) slot = (slot + 1) and 8191
            if (keys[slot] == key) { prefix = codes[slot]; continue }
            emit(prefix)
            if (next < 4096) {
                keys[slot] = key; codes[slot] = next++
            } else {
                keys.fill(0); next = clearCode + 2
                emit(clearCode, reset = true)
            }
            prefix = c
        }
        emit(prefix)
        emit(clearCode + 1)
        if (accBits > 0) { block[fill++] = acc.toByte(); if (fill == 255) { out.write(255); out.write(block); fill = 0 } }
        if (fill > 0) { out.write(fill); out.write(block, 0, fill) }
        out.write(0)
    }
}
