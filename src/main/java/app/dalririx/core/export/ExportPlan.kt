/*
 * Turns export settings into what the exporter writes: the file name, the frames, the output
 * size, the GIF frame delays, the video bitrate and the expected file size.
 */
package app.dalririx.core.export

import kotlin.math.roundToInt

object ExportPlan {
    /** A file name from [docName] with the format's extension; characters no file name takes become "_". */
    fun fileName(docName: String, s: ExportSettings): String {
        val base = docName.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifBlank { "animation" }
        val ext = when (s.format) {
            ExportFormat.PNG_FRAME -> "png"
            ExportFormat.PNG_SEQUENCE -> "zip"
            ExportFormat.GIF -> "gif"
            ExportFormat.MP4 -> "mp4"
            ExportFormat.ANIX -> "anix"
        }
        return "$base.$ext"
    }

    /**
     * The 0-based frames to write of a scene of [sceneLength] frames whose playhead is at
     * [current]. A custom range is cut to the scene; its `to == 0` means the last frame.
     */
    fun frames(s: ExportSettings, sceneLength: Int, current: Int): IntRange {
        val last = sceneLength - 1
        return when (s.range) {
            FrameRange.ALL -> 0..last
            FrameRange.CURRENT -> current.coerceIn(0, last).let { it..it }
            FrameRange.CUSTOM -> s.from.coerceAtLeast(0)..(if (s.to == 0) last else minOf(s.to, last))
        }
    }

    /** Output width and height for a [docW]×[docH] stage, in the order [ExportSettings] gives. */
    fun size(s: ExportSettings, docW: Int, docH: Int): Pair<Int, Int> {
        val (w, h) = when {
            s.videoHeight != null -> (s.videoHeight.toDouble() * docW / docH).roundToInt() to s.videoHeight
            s.customWidth != null -> s.customWidth to (s.customWidth.toDouble() * docH / docW).roundToInt()
            else -> (docW * s.scale).roundToInt() to (docH * s.scale).roundToInt()
        }
        return w.coerceAtLeast(1) to h.coerceAtLeast(1)
    }

    /**
     * Delay of each of [count] frames in hundredths of a second (GIF's unit) at [fps]. The
     * rounding is carried over, so the delays add up to the animation's time: at 24 fps, 4 or 5.
     */
    fun gifDelays(count: Int, fps: Int): IntArray =
        IntArray(count) { k -> ((k + 1) * 100.0 / fps).roundToInt() - (k * 100.0 / fps).roundToInt() }

    /** Video bitrate in bits per second: a share of a bit per pixel and frame by quality. */
    fun bitrate(s: ExportSettings, w: Int, h: Int, fps: Int): Int {
        val bitsPerPixel = when (s.quality) {
            VideoQuality.DRAFT -> 0.05
            VideoQuality.NORMAL -> 0.1
            VideoQuality.HIGH -> 0.2
            VideoQuality.MAX -> 0.4
        }
        return (w.toDouble() * h * fps * bitsPerPixel).coerceIn(200_000.0, 100_000_000.0).toInt()
    }

    /**
     * Rough size of the file in bytes: the bitrate's share for video, typical bytes per pixel of
     * flat vector drawing for PNG and GIF (more with dither). A project is not estimated (0).
     */
    fun estimateBytes(s: ExportSettings, w: Int, h: Int, frames: Int, fps: Int): Long {
        val pixels = w.toLong() * h
        return when (s.format) {
            ExportFormat.MP4 -> bitrate(s, w, h, fps).toLong() * frames / fps / 8
            ExportFormat.GIF -> (pixels * frames * if (s.gifDither) 0.5 else 0.25).toLong()
            ExportFormat.PNG_FRAME -> pixels * 3 / 10
            ExportFormat.PNG_SEQUENCE -> pixels * 3 / 10 * frames
            ExportFormat.ANIX -> 0L
        }
    }
}
