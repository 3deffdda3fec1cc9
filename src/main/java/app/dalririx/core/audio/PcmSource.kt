/*
 * A decoded sound as the mixer reads it: interleaved stereo 16-bit samples at 44100 Hz, addressed
 * by frame and channel.
 */
package app.dalririx.core.audio

/** Decoded audio at [RATE] Hz, two channels; one frame is one left and one right sample. */
abstract class PcmSource {
    /** Number of stereo frames. */
    abstract val frames: Int

    /** Sample of frame [i] on channel [ch] (0 = left, 1 = right). */
    abstract fun sample(i: Int, ch: Int): Short

    /** Length in milliseconds, rounded down. */
    val durationMs: Long get() = frames * 1000L / RATE

    companion object {
        /** The one sample rate of decoded sound, playback and export. */
        const val RATE = 44100
    }
}
