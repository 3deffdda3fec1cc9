/*
 * How wide a gap in the lines the fill bucket closes.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.L

/** Gap closing of the fill bucket: gaps up to [gap] scene units between lines count as closed. */
enum class GapSize(val gap: Double) {
    NONE(0.0), SMALL(4.0), MEDIUM(12.0), LARGE(30.0);

    val title: String get() = when (this) {
        NONE -> L("No gaps", "Без зазоров")
        SMALL -> L("Small", "Малые")
        MEDIUM -> L("Medium", "Средние")
        LARGE -> L("Large", "Большие")
    }
}
