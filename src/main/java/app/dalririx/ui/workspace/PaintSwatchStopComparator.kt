/*
 * Orders two gradient stops by ascending position, casting each argument to GradientStop.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.GradientStop

/** Ordonne les arrêts de dégradé par position croissante. */
class PaintSwatchStopComparator<T> : Comparator<Any> {
        override fun compare(a: Any, b: Any) = compareValues((a as GradientStop).pos, (b as GradientStop).pos)
    }
