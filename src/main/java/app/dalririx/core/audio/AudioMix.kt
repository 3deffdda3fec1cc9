/*
 * The sound timeline of a scene: which decoded sounds play from which sample (clips), the sum of
 * the clips over a block of samples (mix), that sum as 16-bit PCM (toShorts), and the waveform
 * envelope the timeline draws (overview).
 */
package app.dalririx.core.audio

import app.dalririx.core.model.Scene
import kotlin.math.abs

object AudioMix {
    /**
     * One sound on the timeline: media [id] starts at stereo frame [start] (44100 Hz) and lasts
     * [length] frames; a null length means its audio is not decoded (yet), and it stays silent.
     * With [loopUntil] it repeats up to that frame instead of playing once.
     */
    data class Clip(val id: String, val start: Long, val length: Long?, val volume: Float = 1f, val loopUntil: Long? = null)

    /**
     * The sounds of [scene]'s keyframes at [fps]: each starts at its keyframe's first frame, and a
     * looping one repeats to the keyframe's end. [lengthOf] gives a media id's decoded length.
     */
    fun clips(scene: Scene, fps: Int, lengthOf: (id: String) -> Long?): List<Clip> =
        scene.layers.flatMap { l -> l.keyframes.mapNotNull { k ->
            val s = k.sound ?: return@mapNotNull null
            Clip(s.mediaId, k.start.toLong() * PcmSource.RATE / fps, lengthOf(s.mediaId), s.volume.toFloat(),
                if (s.loop) k.end.toLong() * PcmSource.RATE / fps else null)
        } }

    /**
     * Sum of every clip over [frames] stereo frames from frame [start], interleaved, in 16-bit
     * units: samples of overlapping clips add and may go past the 16-bit range ([toShorts] clips).
     */
    fun mix(clips: List<Clip>, pcm: (String) -> PcmSource?, start: Long, frames: Int): FloatArray {
        val out = FloatArray(frames * 2)
        for (c in clips) {
            val src = pcm(c.id) ?: continue
            val len = minOf(c.length ?: continue, src.frames.toLong())
            if (len <= 0) continue
            // The block's frames that fall inside the clip: local = (start + i - c.start) % len.
            val from = (c.start - start).coerceIn(0L, frames.toLong()).toInt()
            val to = minOf(frames.toLong(), (c.loopUntil ?: (c.start + len)) - start).toInt()
            for (i in from until to) {
                val local = ((start + i - c.start) % len).toInt()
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
