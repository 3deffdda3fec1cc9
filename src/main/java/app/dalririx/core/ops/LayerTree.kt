/*
 * Layers nest by their parent id: FOLDER and RIG layers hold the layers that name them.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType

object LayerTree {
    fun isContainer(l: Layer): Boolean = l.type == LayerType.FOLDER || l.type == LayerType.RIG

    /** Every layer inside the layer [id], at any depth, in list order. */
    fun descendants(layers: List<Layer>, id: String): List<Layer> {
        val byId = layers.associateBy { it.id }
        fun inside(l: Layer): Boolean {
            var p = l.parent
            val seen = HashSet<String>()
            while (p != null && seen.add(p)) {
                if (p == id) return true
                p = byId[p]?.parent
            }
            return false
        }
        return layers.filter { it.id != id && inside(it) }
    }
}
