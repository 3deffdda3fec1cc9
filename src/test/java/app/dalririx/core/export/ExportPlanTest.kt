/*
 * Checks ExportPlan's pure planning functions against a default ExportSettings: the frames a range
 * covers, the output size, GIF frame delays, how bitrate ranks by quality, and the file name. Each
 * case copies the shared settings with one field changed.
 */
package app.dalririx.core.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportPlanTest {
    private val s = ExportSettings()

    @Test fun frameRanges() {
        assertEquals(0..47, ExportPlan.frames(s, 48, 5))
        assertEquals(5..5, ExportPlan.frames(s.copy(range = FrameRange.CURRENT), 48, 5))
        assertEquals(3..9, ExportPlan.frames(s.copy(range = FrameRange.CUSTOM, from = 3, to = 9), 48, 0))
        // to == 0 is "not set": up to the last frame; a range past the scene is cut
        assertEquals(3..47, ExportPlan.frames(s.copy(range = FrameRange.CUSTOM, from = 3, to = 0), 48, 0))
        assertEquals(3..47, ExportPlan.frames(s.copy(range = FrameRange.CUSTOM, from = 3, to = 90), 48, 0))
    }

    @Test fun outputSize() {
        assertEquals(1280 to 720, ExportPlan.size(s, 1280, 720))
        assertEquals(1920 to 1080, ExportPlan.size(s.copy(videoHeight = 1080), 1280, 720))
        assertEquals(640 to 360, ExportPlan.size(s.copy(customWidth = 640), 1280, 720))
        // Scale 0.5 halves a 1280×960 scene to 640×480. With videoHeight or customWidth alone, the
        // other side follows the scene's aspect.
        assertEquals(640 to 480, ExportPlan.size(s.copy(scale = 0.5), 1280, 960))
    }

    @Test fun gifDelaysSumToTheAnimationTimeAndBitrateFollowsQuality() {
        val d = ExportPlan.gifDelays(48, 24)
        // 48 frames at 24 fps last 2 s, which is 200 GIF hundredths. That gives 4.166… per frame,
        // so the delays mix 4 and 5 to hit the sum exactly.
        assertEquals(200, d.sum())
        assertTrue(d.all { it == 4 || it == 5 })
        assertEquals(100, ExportPlan.gifDelays(30, 30).sum())
        val rates = VideoQuality.entries.map { ExportPlan.bitrate(s.copy(quality = it), 1920, 1080, 30) }
        assertEquals(rates.sorted().distinct(), rates)
        // The slash in the scene name becomes an underscore, and the default format gives .gif.
        assertEquals("My scene_1.gif", ExportPlan.fileName("My scene/1", s))
    }
}
