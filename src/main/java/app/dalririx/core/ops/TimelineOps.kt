/*
 * Timeline lookups and edits on one layer.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Element
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer

object TimelineOps {
    /** The keyframe whose span holds [frame]; null in a gap or past the last span. */
    fun keyframeAt(l: Layer, frame: Int): Keyframe? =
        l.keyframes.lastOrNull { it.start <= frame }?.takeIf { frame < it.end }

    /** [l] with the elements of the keyframe at [frame] replaced by [f] of them; unchanged without one. */
    fun editElements(l: Layer, frame: Int, f: (List<Element>) -> List<Element>): Layer {
        val kf = keyframeAt(l, frame) ?: return l
        return l.copy(keyframes = l.keyframes.map { if (it === kf) it.copy(elements = f(it.elements)) else it })
    }
}
