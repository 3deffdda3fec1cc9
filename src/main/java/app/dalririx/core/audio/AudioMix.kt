/*
 * The sound timeline of a scene: which decoded sounds play from which sample (clips), the sum of
 * the clips over a block of samples (mix), that sum as 16-bit PCM (toShorts), and the waveform
 * envelope the timeline draws (overview).
 */
package app.dalririx.core.audio

import kotlin.math.abs

object AudioMix {
    /**
     * One sound on the timeline: media [id] starts at stereo frame [start] (44100 Hz) and lasts
     * [length] frames; a null length means its audio is not decoded (yet), and it stays silent.
     */
    data class Clip(val id: String, val start: Long, val length: Long?, val volume: Float = 1f)

    /**
     * Sum of every clip over [frames] stereo frames from frame [start], interleaved, in 16-bit
     * units: samples of overlapping clips add and may go past the 16-bit range ([toShorts] clips).
     */
    fun mix(clips: List<Clip>, pcm: (String) -> PcmSource?, start: Long, frames: Int): FloatArray {
        val out = FloatArray(frames * 2)
        for (c in clips) {
            val len = c.length ?: continue
            val src = pcm(c.id) ?: continue
            val end = minOf(len, src.frames.toLong())
            // The block's frames that fall inside the clip: local = start + i - c.start.
            val from = maxOf(0L, c.start - start).toInt()
            val to = minOf(frames.toLong(), c.start + end - start).toInt()
            for (i in from until to) {
                val local = (start + i - c.start).toInt()
                out[i * 2] += src.sample(local, 0) * c.volume
                out[i * 2 + 1] += src.sample(local, 1) * c.volume
            }
        }
        return out
    }

    /** The mix as interleaved 16-bit samples, clipped at the 16-bit range. */
    fun toShorts(mix: FloatArray): ShortArray =
        ShortArray(mix.size) { mix[it].toInt().coerceIn(-32768, 32767).toShort() }

    /** Frames per [overview] entry: 10 ms. */
    const val OVERVIEW_STEP = PcmSource.RATE / 100

    /**
     * Waveform envelope: for each 10 ms of [src] the peak of both channels, 0 (silence) to 255
     * (full scale), stored unsigned (read with `and 0xFF`).
     */
    fun overview(src: PcmSource): ByteArray {
        val n = (src.frames + OVERVIEW_STEP - 1) / OVERVIEW_STEP
        return ByteArray(n) { b ->
            var peak = 0
            for (i in b * OVERVIEW_STEP until minOf(src.frames, (b + 1) * OVERVIEW_STEP)) {
                peak = maxOf(peak, abs(src.sample(i, 0).toInt()), abs(src.sample(i, 1).toInt()))
            }
            (minOf(peak, 32767) * 255 / 32767).toByte()
        }
    }
}
