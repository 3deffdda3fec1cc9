/*
 * Checks hit testing over a list of elements and the particle simulation. The hit tests use filled
 * boxes, a text element and a symbol instance. The top element under a point is reported as a
 * typed Hit, and an instance's scene bounds are resolved through the library. The particle test
 * checks that the simulation is repeatable and that the floor stops particles.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Fill
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HitAndParticlesTest {
    /**
     * A 20 x 20 filled square at the origin, moved along x by its transform.
     */
    private fun box(id: String, x: Double) = ShapeElement(id, Affine.translate(x, 0.0),
        fills = listOf(Fill("f$id", 0, Planar.toPath(listOf(listOf(Vec2(0.0, 0.0), Vec2(20.0, 0.0), Vec2(20.0, 20.0), Vec2(0.0, 20.0)))))))

    @Test fun topFindsTheUppermostElement() {
        // The symbol holds one box at the origin, so an instance placed at x = 200 covers
        // 200..220.
        val lib = Library(symbols = listOf(Symbol("sym", "sym", listOf(Layer("l", "l", keyframes = listOf(Keyframe(0, 1, listOf(box("in", 0.0)))))))))
        val elements = listOf(box("a", 0.0), box("b", 10.0), TextElement("t", Affine.translate(100.0, 0.0), "Hi"),
            InstanceElement("i", Affine.translate(200.0, 0.0), "sym"))
        // At x = 15 both "a" (0..20) and "b" (10..30) are hit; "b" comes later in the list and
        // wins, so later elements count as higher.
        assertEquals("b", (HitTest.top(elements, Vec2(15.0, 5.0), lib, 1.0) as HitTest.Hit.OnFill).element.id)
        assertEquals("a", HitTest.top(elements, Vec2(5.0, 5.0), lib, 1.0)!!.element.id)
        assertTrue(HitTest.top(elements, Vec2(105.0, 5.0), lib, 1.0) is HitTest.Hit.OnText)
        assertTrue(HitTest.top(elements, Vec2(210.0, 5.0), lib, 1.0) is HitTest.Hit.OnInstance)
        // (250, 50) lies beyond every element, so there is no hit.
        assertNull(HitTest.top(elements, Vec2(250.0, 50.0), lib, 1.0))
        // The symbol's box spans 0..20, and the instance's translation of 200 gives a right edge
        // of 220.
        assertEquals(220.0, HitTest.sceneBounds(elements[3], lib)!!.right, 1e-9)
    }

    @Test fun particlesRepeatAndStopAtTheFloor() {
        // The floor mode is SETTLE at 50, so particles should come to rest at that height rather
        // than pass it.
        val s = ParticleSettings(rate = 20.0, life = 3.0, speed = 100.0, direction = 90.0, gravity = 200.0,
            floor = ParticleFloor(FloorMode.SETTLE, 50.0))
        val e = ParticleElement("pe", Affine.IDENTITY, s)
        val a = ParticleSim.effectAt(e, 40, 24)
        // Two calls with the same arguments return equal results, so the output depends only on
        // the element and the arguments.
        assertEquals(a, ParticleSim.effectAt(e, 40, 24))
        // The first list holds more than 10 particles; none is past 50, and at least one sits
        // exactly on 50.
        assertTrue(a[0].size > 10 && a[0].all { it.y <= 50.0 } && a[0].any { it.y == 50.0 })
        // The full time is the life times 1.3: 3.0 * 1.3 = 3.9.
        assertEquals(3.0 * 1.3, ParticleSim.fullTime(e), 1e-9)
    }
}
