/*
 * Orders frame labels ascending by frame; labels on the same frame compare equal.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.FrameLabel

internal class SetLabelFrameComparator : Comparator<FrameLabel> {
    override fun compare(o1: FrameLabel, o2: FrameLabel) = compareValues(o1.frame, o2.frame)
}
