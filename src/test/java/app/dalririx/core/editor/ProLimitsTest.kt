/*
 * Checks the free-tier gate in ProLimits, which is global: it holds the pro flag and a paywall
 * callback. An export request over the limits is listed feature by feature and then clamped to
 * settings that pass.
 */
package app.dalririx.core.editor

import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportSettings
import org.junit.Assert.*
import org.junit.Test

class ProLimitsTest {
    @Test fun freeTierGatesAndExportLimits() {
        var raised: ProFeature? = null
        ProLimits.onPaywall = { raised = it }
        assertFalse(ProLimits.pro)
        // With showPaywall false, the denial does not fire the callback; by default it does.
        assertFalse(ProLimits.allow(ProFeature.MY_LIGHTS, showPaywall = false)); assertNull(raised)
        assertFalse(ProLimits.allow(ProFeature.MY_LIGHTS)); assertEquals(ProFeature.MY_LIGHTS, raised)
        // Up to 4 sprites may be added, but not 5.
        assertTrue(ProLimits.canAddSprite(4) && !ProLimits.canAddSprite(5))

        val asked = ExportSettings(format = ExportFormat.MP4, videoHeight = 2160, transparent = true, watermark = false, fps = 60)
        assertEquals(setOf(ProFeature.EXPORT_MP4, ProFeature.EXPORT_SIZE, ProFeature.EXPORT_TRANSPARENT, ProFeature.WATERMARK),
            ProLimits.exportOverLimits(asked, 1920, 1080, 24))
        val free = ProLimits.effectiveExport(asked, 1920, 1080, 24)
        // The clamp picks GIF at 30 fps and turns the 2160 request into a scale of 1440 / 1080 for
        // the 1080 passed in.
        assertEquals(ExportSettings(format = ExportFormat.GIF, fps = 30, scale = 1440 / 1080.0), free)
        assertTrue(ProLimits.exportOverLimits(free, 1920, 1080, 24).isEmpty())
    }
}
