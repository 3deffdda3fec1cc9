/*
 * Brush data: the settings of a brush or pencil (also the items of the user's brush library),
 * its kind, style and tip, the stamp shapes and the stamp parts a user draws. The built-in fill
 * brushes live here too. The geometry made from these settings is in StrokeBuilder and Stamps.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Tr
import app.dalririx.core.model.PaintMode
import app.dalririx.core.model.Vec2

/** What a stroke becomes: brush strokes become fills, pencil strokes become lines. */
enum class BrushKind { FILL_BRUSH, LINE }

/** How a brush lays paint: a solid stroke, separate stamps, a pattern along the line, or one stretched shape. */
enum class BrushStyle { STROKE, STAMP, PATTERN, STRETCH }

/** The shape of a stroke brush's nib. */
enum class BrushTip {
    ROUND, FLAT, SQUARE;

    val title: String get() = when (this) {
        ROUND -> L("Round", "Круглая")
        FLAT -> L("Flat", "Плоская")
        SQUARE -> L("Square", "Квадратная")
    }
}

/** Built-in stamp shapes; [CUSTOM] uses the brush's own [BrushSettings.stampParts]. */
enum class StampShape {
    CIRCLE, SQUARE, TRIANGLE, STAR, HEART, CUSTOM;

    val title: String get() = when (this) {
        CIRCLE -> L("Circle", "Круг")
        SQUARE -> L("Square", "Квадрат")
        TRIANGLE -> L("Triangle", "Треугольник")
        STAR -> L("Star", "Звезда")
        HEART -> L("Heart", "Сердце")
        CUSTOM -> L("Custom", "Своя")
    }
}

/**
 * One drawn part of a custom stamp: closed [rings] in unit stamp space (−0.5..0.5 around the
 * centre) and its own [color], or null to take the brush colour.
 */
data class StampPart(val rings: List<List<Vec2>>, val color: Int? = null)

/**
 * A brush or pencil. [size] is the width in scene units, [opacity] 0.05..1, [stabilizer] 0..95
 * (how much the line is smoothed). A pencil may fill the shapes it closes ([fillClosed]) and keep
 * or drop its line then ([fillKeepLine]). [guide] draws construction lines. Stamped and pattern
 * brushes place [stamp] shapes ([stampTint]: in the brush colour) with gaps of [patternSpacing]
 * times [size] between them (0 = edge to edge), turned along the line when [followLine].
 */
data class BrushSettings(
    val id: String = "",
    val name: String = "",
    val kind: BrushKind = BrushKind.FILL_BRUSH,
    val size: Double = 8.0,
    val opacity: Double = 1.0,
    val paintMode: PaintMode = PaintMode.NORMAL,
    val guide: Boolean = false,
    val stabilizer: Int = 20,
    val fillClosed: Boolean = false,
    val fillKeepLine: Boolean = true,
    val style: BrushStyle = BrushStyle.STROKE,
    val tip: BrushTip = BrushTip.ROUND,
    val stamp: StampShape = StampShape.CIRCLE,
    val stampParts: List<StampPart> = emptyList(),
    val stampTint: Boolean = true,
    val followLine: Boolean = false,
    val patternSpacing: Double = 0.0,
) {
    /** Whether strokes are made of separate stamps (stamp and pattern brushes). */
    fun isStamped(): Boolean = style == BrushStyle.STAMP || style == BrushStyle.PATTERN

    /** A built-in brush with its name in the current language; other brushes unchanged. */
    fun localized(): BrushSettings = NAMES[id]?.let { copy(name = it.get()) } ?: this

    companion object {
        private val NAMES = mapOf(
            "builtin-ink" to Tr("Ink", "Тушь"),
            "builtin-marker" to Tr("Marker", "Маркер"),
            "builtin-nib" to Tr("Nib", "Перо"),
            "builtin-dots" to Tr("Dots", "Точки"),
            "builtin-stars" to Tr("Stars", "Звёзды"),
        )

        /** The default brush. */
        val INK = BrushSettings(id = "builtin-ink", name = "Ink", size = 8.0)

        /** Built-in fill brushes, in the order the tool strip shows them. */
        val FILL_PRESETS: List<BrushSettings> = listOf(
            INK,
            BrushSettings(id = "builtin-marker", name = "Marker", size = 18.0, opacity = 0.6, tip = BrushTip.SQUARE),
            BrushSettings(id = "builtin-nib", name = "Nib", size = 10.0, tip = BrushTip.FLAT, stabilizer = 40),
            BrushSettings(id = "builtin-dots", name = "Dots", size = 12.0, style = BrushStyle.STAMP, patternSpacing = 1.0),
            BrushSettings(id = "builtin-stars", name = "Stars", size = 20.0, style = BrushStyle.PATTERN,
                stamp = StampShape.STAR, followLine = true),
        )
    }
}
