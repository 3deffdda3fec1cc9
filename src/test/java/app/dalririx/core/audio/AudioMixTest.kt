/*
 * Tests AudioMix's placing of keyframe sounds as clips, summing, 16-bit clamping and overview
 * bytes, and Resampler's conversion to 44100 Hz stereo, all on synthetic sources built by flat.
 */
package app.dalririx.core.audio

import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Sound
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioMixTest {
    /** [frames] stereo frames of the constant [v] on both channels. */
    private fun flat(frames: Int, v: Int) = object : PcmSource() {
        override val frames = frames
        override fun sample(i: Int, ch: Int) = v.toShort()
    }

    /**
     * At 24 fps the keyframe at frame 12 starts at 12/24 × 44100 = 22050 samples and the one at 24
     * at 44100. The looping clip ends at (24+6)/24 × 44100 = 55125. The first keyframe has no
     * sound and makes no clip. b has no known length, so its length is null.
     */
    @Test fun clipsStartAtTheirKeyframesAndLoopToTheKeyframeEnd() {
        val keys = listOf(
            Keyframe(0, 12, emptyList()),
            Keyframe(12, 12, emptyList(), sound = Sound("a", volume = 0.5)),
            Keyframe(24, 6, emptyList(), sound = Sound("b", loop = true)),
        )
        val scene = Scene("s", "S", listOf(Layer("l", "L", keyframes = keys)))
        val clips = AudioMix.clips(scene, 24, mapOf("a" to 1000L)::get)
        assertEquals(listOf(AudioMix.Clip("a", 22050, 1000, 0.5f), AudioMix.Clip("b", 44100, null, 1f, 55125)), clips)
        // a 100-frame source looping from 10 to 260 still sounds at 255
        val loop = AudioMix.mix(listOf(AudioMix.Clip("c", 10, 100, loopUntil = 260)), { flat(100, 7) }, 250, 12)
        assertEquals(listOf(7f, 0f), listOf(mix(loop, 5), mix(loop, 10)))
    }

    /**
     * Reads the left sample of an interleaved stereo frame.
     */
    private fun mix(m: FloatArray, frame: Int) = m[frame * 2]

    @Test fun overlappingClipsAddAndClipAtTheShortRange() {
        val src = mapOf("a" to flat(4, 20000), "b" to flat(4, 20000), "c" to flat(100, 5))
        val clips = listOf(AudioMix.Clip("a", 10, 4), AudioMix.Clip("b", 12, 4), AudioMix.Clip("c", 0, null))
        // Mixes frames 9 to 16. The samples of c are never returned because src has no source for
        // it.
        val mix = AudioMix.mix(clips, src::get, 9, 8)
        // frame 9 before a; 10-11 a alone; 12-13 a+b; 14-15 b alone; 16 after; c undecoded
        assertEquals(listOf(0f, 20000f, 20000f, 40000f, 40000f, 20000f, 20000f, 0f), mix.filterIndexed { i, _ -> i % 2 == 0 })
        // Sums past 16 bits are clamped: 40000 at index 6, the left sample of frame 12, becomes
        // 32767; 20000 at index 3 is kept; -50000 becomes -32768.
        val shorts = AudioMix.toShorts(mix)
        assertEquals(32767, shorts[6].toInt())
        assertEquals(20000, shorts[3].toInt())
        assertEquals(-32768, AudioMix.toShorts(floatArrayOf(-50000f))[0].toInt())
    }

    @Test fun overviewOfSilentAndLoudSources() {
        // A second of 44100 frames gives 100 overview bytes, all zero for silence.
        val silent = AudioMix.overview(flat(44100, 0))
        assertEquals(100, silent.size)
        assertEquals(setOf(0.toByte()), silent.toSet())
        // 442 frames give two bytes, so a partial trailing bucket still counts. Full-scale -32768
        // maps to 255.
        val loud = AudioMix.overview(flat(44100 / 100 + 1, -32768))
        assertEquals(listOf(255, 255), loud.map { it.toInt() and 0xFF })
    }

    @Test fun resamplerChangesRateAndMakesStereo() {
        // mono 22050 Hz: one second in two pieces gives one second of 44100 Hz stereo
        val r = Resampler(22050, 1)
        val ramp = ShortArray(22050) { (it * 10 % 10000).toShort() }
        // Fed in two pieces of 10000 and 12050 samples, the output must total about 88200 samples,
        // a second of stereo, within 4.
        val out = r.feed(ramp.copyOfRange(0, 10000), 10000) + r.feed(ramp.copyOfRange(10000, 22050), 12050)
        assertEquals(88200.0, out.size.toDouble(), 4.0)
        // left equals right, and a between-sample frame is interpolated
        assertEquals(out[20].toInt(), out[21].toInt())
        // Output frame 3 falls at source position 1.5, halfway between ramp values 10 and 20, so
        // its left sample is 15.
        assertEquals(15, out[6].toInt())
        // 44100 Hz stereo passes through unchanged
        val same = shortArrayOf(1, 2, 3, 4, 99)
        // With a count of 4, only four samples are read and the trailing 99 is ignored.
        assertArrayEquals(shortArrayOf(1, 2, 3, 4), Resampler(44100, 2).feed(same, 4))
    }
}
