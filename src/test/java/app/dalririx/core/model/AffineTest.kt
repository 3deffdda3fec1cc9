/*
 * Checks that a product of affine maps applies its right factor first, and that inverse undoes the
 * product within 1e-9.
 */
package app.dalririx.core.model

import org.junit.Assert.assertEquals
import org.junit.Test

class AffineTest {
    @Test fun timesInverseAndApplyAgree() {
        val a = Affine.translate(3.0, 4.0) * Affine.rotate(0.7)
        val b = Affine(2.0, 0.5, -1.0, 1.5, 7.0, -2.0)
        val p = Vec2(5.0, -2.0)
        val ab = (a * b).apply(p)
        val stepwise = a.apply(b.apply(p))
        assertEquals(stepwise.x, ab.x, 1e-9); assertEquals(stepwise.y, ab.y, 1e-9)
        val back = (a * b).inverse().apply(ab)
        assertEquals(p.x, back.x, 1e-9); assertEquals(p.y, back.y, 1e-9)
    }
}
