/*
 * The UI theme as plain ARGB numbers: the theme families (ThemeKind), the palette of every UI
 * role (ThemePalette), the swatches of the settings (ThemePreset), and paletteFor, which builds
 * a whole palette from a family, a base (background) colour and an accent colour.
 */
package app.dalririx.core.theme

/** A theme family; [code] is what the theme setting stores. */
enum class ThemeKind(val code: String, val dark: Boolean) {
    DARK("dark", true), LIGHT("light", false);

    companion object {
        /** The family of a stored code; DARK for null or an unknown code. */
        fun of(code: String?): ThemeKind = entries.find { it.code == code } ?: DARK
    }
}

/** The ARGB colour of each UI role; [dark] tells whether the text is light on a dark ground. */
data class ThemePalette(
    val dark: Boolean,
    val bg: Int, val work: Int, val panel: Int, val panelRaised: Int, val rail: Int, val line: Int,
    val text: Int, val muted: Int, val dim: Int, val warn: Int,
    /** Timeline selection range: fill and outline. */
    val range: Int, val rangeLine: Int,
    val accent: Int, val accentSoft: Int, val onAccent: Int,
    val select: Int, val selectSoft: Int,
    /** Timeline cells: a frame with content, an empty one. */
    val frame: Int, val frameEmpty: Int,
    /** Timeline tween spans (classic, shape, motion, broken): fill and outline. */
    val classic: Int, val classicLine: Int, val shape: Int, val shapeLine: Int,
    val motion: Int, val broken: Int, val brokenLine: Int, val motionKey: Int,
    val error: Int,
) {
    companion object {
        /** The default: the dark family with its own base and the default accent. */
        val DARK = paletteFor(ThemeKind.DARK, 0xFF1C1C22.toInt(), 0xFF8B7BFF.toInt())
    }
}

/** A settings swatch: a base and an accent colour (ARGB). */
data class ThemePreset(val base: Int, val accent: Int)

/**
 * The palette of [kind] grown from [base] (the background) and [accent]. A base too light for a
 * dark family (or too dark for a light one) is first toned towards the family's side, so every
 * base gives readable text. Alpha of the inputs is ignored.
 */
fun paletteFor(kind: ThemeKind, base: Int, accent: Int): ThemePalette {
    val white = 0xFFFFFFFF.toInt()
    val black = 0xFF000000.toInt()
    val d = kind.dark
    val bg = when {
        d && luma(base) > 0.45 -> mix(base, black, 0.8)
        !d && luma(base) < 0.55 -> mix(base, white, 0.88)
        else -> base or black
    }
    val ink = if (d) white else black
    val acc = accent or black
    fun tint(c: Long, t: Double) = mix(bg, c.toInt(), t)
    val select = if (d) 0xFF4DA3FF else 0xFF1E6FD9
    return ThemePalette(
        dark = d,
        bg = bg,
        work = mix(bg, black, if (d) 0.3 else 0.06),
        panel = mix(bg, white, if (d) 0.05 else 0.5),
        panelRaised = mix(bg, white, if (d) 0.1 else 0.8),
        rail = mix(bg, black, if (d) 0.15 else 0.04),
        line = mix(bg, ink, 0.16),
        text = mix(bg, ink, 0.92),
        muted = mix(bg, ink, 0.62),
        dim = mix(bg, ink, 0.38),
        warn = if (d) 0xFFF0B04A.toInt() else 0xFFB96F00.toInt(),
        range = (acc and 0xFFFFFF) or 0x33000000,
        rangeLine = (acc and 0xFFFFFF) or 0x99000000.toInt(),
        accent = acc,
        accentSoft = mix(bg, acc, 0.22),
        onAccent = if (luma(acc) > 0.6) 0xFF111111.toInt() else white,
        select = select.toInt(),
        selectSoft = tint(select, 0.25),
        frame = mix(bg, ink, 0.22),
        frameEmpty = mix(bg, ink, 0.07),
        classic = tint(0xFF7B6CF6, 0.4),
        classicLine = 0xFF7B6CF6.toInt(),
        shape = tint(0xFF5CB860, 0.4),
        shapeLine = 0xFF5CB860.toInt(),
        motion = tint(0xFF4FA3E0, 0.4),
        broken = tint(0xFFE57373, 0.35),
        brokenLine = 0xFFE57373.toInt(),
        motionKey = 0xFF4FA3E0.toInt(),
        error = if (d) 0xFFEF5350.toInt() else 0xFFC62828.toInt(),
    )
}

/** Perceived brightness of an ARGB colour, 0..1. */
private fun luma(c: Int): Double =
    (0.299 * (c shr 16 and 255) + 0.587 * (c shr 8 and 255) + 0.114 * (c and 255)) / 255.0

/** The opaque colour [t] of the way from [a] to [b]. */
private fun mix(a: Int, b: Int, t: Double): Int {
    fun ch(s: Int) = ((a shr s and 255) * (1 - t) + (b shr s and 255) * t).toInt().coerceIn(0, 255) shl s
    return 0xFF000000.toInt() or ch(16) or ch(8) or ch(0)
}
