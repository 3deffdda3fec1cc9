/*
 * The aspect presets of the new-project form and the arithmetic that turns a preset and a short
 * side (720, 1080, 1440, 2160) into a pixel size.
 */
package app.dalririx.ui.home

import androidx.compose.runtime.MutableState
import app.dalririx.core.i18n.L
import kotlin.math.roundToInt

/**
 * An aspect preset: [ratio] is "w:h", or "…" for a size the user types. Presets are equal when
 * their ratios are, so a chosen preset stays chosen after the language (and so the title) changes.
 */
class Preset(val ratio: String, val title: String) {
    override fun equals(other: Any?) = other is Preset && other.ratio == ratio
    override fun hashCode() = ratio.hashCode()
}

/** The presets in chip order; the titles follow the current language. */
val PRESETS: List<Preset> get() = listOf(
    Preset("16:9", L("Landscape", "Альбомная")),
    Preset("9:16", L("Vertical", "Вертикальная")),
    Preset("1:1", L("Square", "Квадрат")),
    Preset("4:3", L("Classic", "Классика")),
    Preset("…", L("Custom", "Свой размер")),
)

/**
 * The size of [p] whose shorter side is [shortSide]; the longer side is rounded to an even number
 * of pixels (video encoders want even sizes). A free-size preset gives a square.
 */
fun sizeFor(p: Preset, shortSide: Int): Pair<Int, Int> {
    val parts = p.ratio.split(':').mapNotNull { it.toIntOrNull() }
    if (parts.size != 2 || parts.any { it <= 0 }) return shortSide to shortSide
    val (a, b) = parts
    val long = (shortSide * maxOf(a, b).toDouble() / minOf(a, b)).roundToInt() / 2 * 2
    return if (a >= b) long to shortSide else shortSide to long
}

/** Writes the size of [p] at [shortSide] into the form's width and height fields. */
fun applyPreset(width: MutableState<String>, height: MutableState<String>, p: Preset, shortSide: Int) {
    val (w, h) = sizeFor(p, shortSide)
    width.value = w.toString()
    height.value = h.toString()
}
