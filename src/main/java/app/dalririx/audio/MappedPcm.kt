/*
 * Gives per-frame, per-channel reads over interleaved stereo 16-bit samples in a ShortBuffer.
 */
package app.dalririx.audio

import app.dalririx.core.audio.PcmSource
import java.nio.ShortBuffer

/** Interleaved stereo PCM16 mapped from the cache file. */
class MappedPcm(private val buf: ShortBuffer) : PcmSource() {
    override val frames: Int = buf.capacity() / 2
    override fun sample(i: Int, ch: Int): Short = buf.get(i * 2 + ch)
}
