/*
 * Covers LayerTree's walk over nested folder and rig layers, and TimelineOps' lookup and editing
 * of the keyframe that covers a frame.
 */
package app.dalririx.core.ops

import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.ShapeElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class OpsTest {
    @Test fun descendantsOfNestedContainers() {
        val layers = listOf(
            Layer("f", "f", LayerType.FOLDER), Layer("g", "g", LayerType.RIG, parent = "f"),
            Layer("x", "x", parent = "g"), Layer("y", "y", parent = "f"), Layer("z", "z"))
        // x sits under g, which sits under f, so descendants reaches more than one level. z has no
        // parent and is left out.
        assertEquals(listOf("g", "x", "y"), LayerTree.descendants(layers, "f").map { it.id })
        assertEquals(listOf("x"), LayerTree.descendants(layers, "g").map { it.id })
        assertTrue(LayerTree.isContainer(layers[1]) && !LayerTree.isContainer(layers[2]))
    }

    @Test fun keyframeAtAndEditElements() {
        // k0 covers frames 0 to 4 and k1 covers 8 to 11, leaving 5 to 7 and 12 uncovered.
        val k0 = Keyframe(0, 5, listOf(ShapeElement("a")))
        val k1 = Keyframe(8, 4, listOf(ShapeElement("b")))
        val l = Layer("l", "l", keyframes = listOf(k0, k1))
        assertSame(k0, TimelineOps.keyframeAt(l, 3))
        assertSame(k0, TimelineOps.keyframeAt(l, 4))
        assertNull(TimelineOps.keyframeAt(l, 5))
        assertSame(k1, TimelineOps.keyframeAt(l, 8))
        assertNull(TimelineOps.keyframeAt(l, 12))
        val edited = TimelineOps.editElements(l, 9) { it + ShapeElement("c") }
        // Only the keyframe covering frame 9 is rebuilt, and k0 keeps its identity.
        assertSame(k0, edited.keyframes[0])
        assertEquals(listOf("b", "c"), edited.keyframes[1].elements.map { it.id })
        // Frame 6 lies in the gap, so the same layer object comes back.
        assertSame(l, TimelineOps.editElements(l, 6) { emptyList() })
    }
}
