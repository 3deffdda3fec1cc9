/*
 * Checks Easing: a preset bezier curve, and custom curves built from cubic segments that are
 * flattened and then recovered.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.EasePreset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EasingTest {
    @Test fun presetAndCustomCurves() {
        val smooth = EasePreset.EASE_IN_OUT.bezier
        assertEquals(0.0, Easing.custom(smooth, 0.0), 1e-9)
        assertEquals(1.0, Easing.custom(smooth, 1.0), 1e-9)
        assertEquals(0.5, Easing.custom(smooth, 0.5), 1e-6)
        // The ease in-out curve keeps its ends and midpoint, and lags at the start, so 0.25 maps
        // lower.
        assertTrue(Easing.custom(smooth, 0.25) < 0.25)
        // two straight segments: fast to (0.5, 0.8), then slow to (1, 1)
        val segs = listOf(
            Easing.Seg(0.0, 0.0, 1 / 6.0, 0.8 / 3, 1 / 3.0, 1.6 / 3, 0.5, 0.8),
            Easing.Seg(0.5, 0.8, 2 / 3.0, 0.8 + 0.2 / 3, 5 / 6.0, 0.8 + 0.4 / 3, 1.0, 1.0))
        val flat = Easing.flatten(segs)
        assertEquals(0.4, Easing.custom(flat, 0.25), 1e-6)
        assertEquals(0.9, Easing.custom(flat, 0.75), 1e-6)
        // segments recovers exactly the segments that were flattened, and returns null for a list
        // cut short by one value or an empty one.
        assertEquals(segs, Easing.segments(flat))
        assertNull(Easing.segments(flat.drop(1)))
        assertNull(Easing.segments(emptyList()))
    }
}
