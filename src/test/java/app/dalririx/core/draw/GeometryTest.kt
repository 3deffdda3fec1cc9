/*
 * Checks the planar geometry helpers: boolean operations on lists of rings, subtracting an eraser
 * stroke from filled rings, and finding the closed region around a seed point among stroke
 * barriers. Every result is a list of rings of Vec2. It is measured in two ways: by summing the
 * signed area from Planar.area, or by point containment through a Winding built from the rings'
 * segments.
 */
package app.dalririx.core.draw

import app.dalririx.core.draw.Planar.Companion.Op
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    /**
     * Corners go (x, y), (x + s, y), (x + s, y + s), (x, y + s); the last assertion of the first
     * test shows this order gives a positive area, and the reverse order a negative one.
     */
    private fun sq(x: Double, y: Double, s: Double) = listOf(Vec2(x, y), Vec2(x + s, y), Vec2(x + s, y + s), Vec2(x, y + s))
    /**
     * Signed areas are summed, so a hole ring subtracts from the outer ring it sits in.
     */
    private fun area(rings: List<List<Vec2>>) = rings.sumOf { Planar.area(it) }
    private fun inside(rings: List<List<Vec2>>, p: Vec2) = Winding(Planar.segsOf(rings)).inside(p, false)

    @Test fun booleansOfTwoSquares() {
        val a = listOf(sq(0.0, 0.0, 10.0)); val b = listOf(sq(5.0, 5.0, 10.0))
        // The squares overlap in a 5 x 5 patch of area 25, so union is 100 + 100 - 25 = 175,
        // difference is 100 - 25 = 75 and xor is 175 - 25 = 150.
        assertEquals(175.0, area(Planar.boolean(a, b, Op.UNION)), 1e-9)
        assertEquals(25.0, area(Planar.boolean(a, b, Op.INTERSECT)), 1e-9)
        assertEquals(75.0, area(Planar.boolean(a, b, Op.DIFFERENCE)), 1e-9)
        assertEquals(150.0, area(Planar.boolean(a, b, Op.XOR)), 1e-9)
        // Squares sharing an edge merge into one ring; a hole keeps a negative area.
        assertEquals(1, Planar.boolean(a, listOf(sq(10.0, 0.0, 10.0)), Op.UNION).size)
        // The 4 x 4 square lies inside the 10 x 10 one and winds the same way, yet within one
        // operand it comes back as a hole of area -16 rather than being absorbed.
        val holed = Planar.boolean(listOf(sq(0.0, 0.0, 10.0), sq(3.0, 3.0, 4.0)), emptyList(), Op.UNION)
        assertEquals(listOf(100.0, -16.0), holed.map { Planar.area(it) }.sortedDescending())
        // The sign of the area follows the winding.
        assertEquals(-100.0, Planar.area(sq(0.0, 0.0, 10.0).reversed()), 1e-9)
    }

    @Test fun eraserSplitsNotchesOrLeaves() {
        val square = listOf(sq(0.0, 0.0, 100.0))
        // A band 10 wide across y = 50 cuts the square in two, leaving 10000 - 100 * 10 = 9000
        // within a tolerance of 20.
        val split = PolyClip.subtractStroke(square, listOf(Vec2(-10.0, 50.0), Vec2(110.0, 50.0)), 10.0)
        assertEquals(2, split.size)
        assertEquals(9000.0, area(split), 20.0)
        // The stroke enters from above and stops at y = 20, so it bites a notch without cutting
        // through: (50, 10) is removed and (50, 40) stays.
        val notch = PolyClip.subtractStroke(square, listOf(Vec2(50.0, -10.0), Vec2(50.0, 20.0)), 10.0)
        assertEquals(1, notch.size)
        assertTrue(!inside(notch, Vec2(50.0, 10.0)) && inside(notch, Vec2(50.0, 40.0)))
        // A stroke that never touches the square leaves its area exactly unchanged.
        val outside = PolyClip.subtractStroke(square, listOf(Vec2(200.0, 0.0), Vec2(200.0, 100.0)), 10.0)
        assertEquals(10000.0, area(outside), 1e-9)
    }

    @Test fun fillsCloseNarrowGapsAndLeakThroughWide() {
        // A square outline drawn as one open line from the top-left corner round to a gap there.
        fun outline(gap: Double) = listOf(Vec2(gap, 0.0), Vec2(100.0, 0.0), Vec2(100.0, 100.0), Vec2(0.0, 100.0), Vec2(0.0, 0.0))
        val seed = Vec2(50.0, 50.0)
        // With no gap, the region is the full 100 x 100 square, bounded by the line's centre
        // rather than inset by the half width of 1.
        val closed = ExactFill.region(listOf(Barrier.Stroke(outline(0.0), 2.0)), seed, 0.0)
        assertEquals(10000.0, area(closed!!), 1e-6)
        // A 6-unit gap still closes under a threshold of 5, while a 20-unit gap leaks and gives
        // null.
        assertNotNull(ExactFill.region(listOf(Barrier.Stroke(outline(6.0), 2.0)), seed, 5.0))
        assertNull(ExactFill.region(listOf(Barrier.Stroke(outline(20.0), 2.0)), seed, 5.0))
        // An island inside the region is a hole of it.
        val island = Barrier.Edge(sq(40.0, 40.0, 10.0))
        // The seed (20, 20) lies outside the 10 x 10 island, so the region is 10000 - 100 = 9900.
        assertEquals(9900.0, area(ExactFill.region(listOf(Barrier.Stroke(outline(0.0), 2.0), island), Vec2(20.0, 20.0), 0.0)!!), 1e-6)

        val stage = Rect(-50.0, -50.0, 150.0, 150.0)
        // RegionFill takes polylines paired with widths, plus a stage rectangle; the painted area
        // may differ from 10000 by up to 600.
        val painted = RegionFill.fill(listOf(outline(2.0) to 4.0), stage, seed)
        assertEquals(10000.0, area(painted!!), 600.0)
        // (5, 95) is near a corner, so this checks that the fill reaches into the corners.
        assertTrue(inside(painted, Vec2(5.0, 95.0)))
        assertNull(RegionFill.fill(listOf(outline(20.0) to 4.0), stage, seed))
    }
}
