/*
 * Orders two gradient stops by ascending position.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.GradientStop

/** Ordonne les arrêts de dégradé par position croissante. */
class PaintSwatchStopComparator : Comparator<GradientStop> {
    override fun compare(a: GradientStop, b: GradientStop) = compareValues(a.pos, b.pos)
}
