/*
 * Converts decoded PCM of any rate and channel count into 44100 Hz interleaved stereo, one decoder
 * buffer at a time.
 */
package app.dalririx.core.audio

/**
 * Streaming converter to [PcmSource.RATE] Hz stereo. Mono is copied to both channels; of more
 * than two channels the first two are kept. Rates are changed by linear interpolation, and the
 * position between input frames carries over from one [feed] to the next, so a sound fed in
 * pieces comes out as if it were fed whole.
 */
class Resampler(private val srIn: Int, private val channelsIn: Int) {
    /** Input frames per output frame. */
    private val step = srIn.toDouble() / PcmSource.RATE
    /** Position of the next output frame, in input frames from the start of the next buffer. */
    private var pos = 0.0
    /** Last frame of the previous buffer (index -1 of the next one), once there was one. */
    private var prevL = 0
    private var prevR = 0

    /** Converts the first [n] interleaved samples of [samples]; returns interleaved stereo. */
    fun feed(samples: ShortArray, n: Int): ShortArray {
        val frames = n / channelsIn
        val r = if (channelsIn > 1) 1 else 0
        fun at(i: Int, ch: Int): Int =
            if (i < 0) (if (ch == 0) prevL else prevR) else samples[i * channelsIn + ch * r].toInt()
        if (frames == 0) return ShortArray(0)
        if (srIn == PcmSource.RATE) {
            return ShortArray(frames * 2) { at(it / 2, it % 2).toShort() }
        }
        val out = ShortArray(((frames - pos) / step + 2).toInt().coerceAtLeast(0) * 2)
        var k = 0
        while (pos < frames - 1) {
            val i = kotlin.math.floor(pos).toInt()
            val f = pos - i
            for (ch in 0..1) {
                val a = at(i, ch)
                out[k++] = (a + (at(i + 1, ch) - a) * f).toInt().toShort()
            }
            pos += step
        }
        prevL = at(frames - 1, 0); prevR = at(frames - 1, 1)
        pos -= frames
        return out.copyOf(k)
    }
}
