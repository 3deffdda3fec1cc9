/*
 * Comparator that orders gradient stops by ascending pos; equal positions compare as zero.
 * Orders gradient stops by ascending pos through compareValues, treating equal positions as equal.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.GradientStop

/** Сортировка остановок по позиции. */
class GradientStopByPos : Comparator<GradientStop> {
    override fun compare(o1: GradientStop, o2: GradientStop) = compareValues(o1.pos, o2.pos)
}
