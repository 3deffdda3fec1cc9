/*
 * Exposes the active theme's colors to Compose code as Color values that are read live from one
 * shared palette, with each accessor converting a single palette field on every read. Assigning a
 * new palette is the only step needed to restyle the UI.
 */
package app.dalririx.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import app.dalririx.core.theme.ThemePalette

/**
 * Theme color accessors.
 *
 * Role values are ARGB ints in ThemePalette, backed by Compose state so a palette swap
 * recomposes dependents. Every color below is derived from the current `palette`.
 */
object Ui {
    /**
     * Starts as the dark palette. Compose's default structural equality means assigning an equal
     * palette triggers no recomposition.
     */
    var palette by mutableStateOf(ThemePalette.DARK)

    /**
     * Taken from the palette's own flag rather than worked out from the background color.
     */
    val isDark: Boolean get() = palette.dark

    /**
     * A new Color is built on each read, so a value copied into a local keeps the old palette's
     * color.
     */
    val bg: Color get() = Color(palette.bg)
    val work: Color get() = Color(palette.work)
    val panel: Color get() = Color(palette.panel)
    val panelRaised: Color get() = Color(palette.panelRaised)
    val rail: Color get() = Color(palette.rail)
    val line: Color get() = Color(palette.line)
    val text: Color get() = Color(palette.text)
    val muted: Color get() = Color(palette.muted)
    val dim: Color get() = Color(palette.dim)
    val warn: Color get() = Color(palette.warn)

    val range: Color get() = Color(palette.range)

    val rangeLine: Color get() = Color(palette.rangeLine)

    val accent: Color get() = Color(palette.accent)

    val accentSoft: Color get() = Color(palette.accentSoft)

    val onAccent: Color get() = Color(palette.onAccent)

    val select: Color get() = Color(palette.select)

    val selectSoft: Color get() = Color(palette.selectSoft)

    val frame: Color get() = Color(palette.frame)

    val frameEmpty: Color get() = Color(palette.frameEmpty)

    val classic: Color get() = Color(palette.classic)

    val classicLine: Color get() = Color(palette.classicLine)

    val shape: Color get() = Color(palette.shape)

    val shapeLine: Color get() = Color(palette.shapeLine)

    val motion: Color get() = Color(palette.motion)

    val broken: Color get() = Color(palette.broken)

    val brokenLine: Color get() = Color(palette.brokenLine)

    val motionKey: Color get() = Color(palette.motionKey)

    val error: Color get() = Color(palette.error)
}
