package app.dalririx.core.theme

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThemeTest {
    private fun luma(c: Int) = (c shr 16 and 255) + (c shr 8 and 255) + (c and 255)

    @Test fun paletteFollowsTheFamilyWhateverTheBase() {
        val accent = 0xFF8B7BFF.toInt()
        // the stored code comes back as the same family; unknown codes give the dark one
        assertEquals(ThemeKind.LIGHT, ThemeKind.of(ThemeKind.LIGHT.code))
        assertEquals(ThemeKind.DARK, ThemeKind.of("sepia"))
        // the default dark base switched to the light family gives light panels and dark text
        val light = paletteFor(ThemeKind.LIGHT, ThemePalette.DARK.bg, accent)
        assertFalse(light.dark)
        assertTrue(luma(light.bg) > luma(light.text) + 300)
        // a light base in the dark family is darkened; its own dark base is kept
        val dark = paletteFor(ThemeKind.DARK, 0xFFEEEEEE.toInt(), accent)
        assertTrue(luma(dark.text) > luma(dark.bg) + 300)
        assertEquals(ThemePalette.DARK, paletteFor(ThemeKind.DARK, ThemePalette.DARK.bg, accent))
        assertEquals(accent, light.accent)
    }
}
