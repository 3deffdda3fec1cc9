package app.dalririx.export

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Robolectric's codecs do not encode: a registered pass-through stands in for H.264, the AAC
 * shadow copies PCM through, and the muxer shadow writes the raw samples, so this checks the
 * plumbing (every frame and all of the sound reach the muxer, the YUV conversion, abort).
 */
@RunWith(RobolectricTestRunner::class)
class Mp4EncoderTest {
    @Test fun framesAndSoundReachTheMuxerAndAbortDropsTheFile() {
        val n = 64 * 36 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(n, n) { i, o -> o.put(i) })
        assertEquals(640 to 360, Mp4Encoder.fitSize(641, 361))
        val f = File.createTempFile("enc", ".mp4")
        val enc = Mp4Encoder(f, 64, 36, 24, 1_000_000, AudioFeed(4410) { _, k -> ShortArray(k * 2) { 1000 } })
        assertFalse(enc.audioFailed)
        repeat(3) { enc.addFrame(IntArray(64 * 36) { -1 }) }
        enc.finish()
        val bytes = f.readBytes()
        // the sound (4410 stereo 16-bit frames) first, then three I420 frames; white is Y 235
        assertEquals(4410 * 4 + 3 * n, bytes.size)
        assertEquals(235, bytes[4410 * 4].toInt() and 0xFF)
        val g = File.createTempFile("enc", ".mp4")
        Mp4Encoder(g, 64, 36, 24, 1_000_000, null).apply { addFrame(IntArray(64 * 36)); abort() }
        assertFalse(g.exists())
    }
}
