/*
 * Checks StrokeBuilder, which collects pointer samples with pressure and turns them into an
 * outline, preview points or stamps. The outline is tested by point containment, the stabilizer by
 * how far a zigzag still swings, and taper by the scale of the stamps at the ends against the
 * middle.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class StrokeTest {
    /**
     * Shapes are lists of rings, so they are flattened into one ring list before the winding test.
     */
    private fun inside(shapes: List<List<List<Vec2>>>, p: Vec2) = Winding(Planar.segsOf(shapes.flatten())).inside(p, false)

    @Test fun outlineCoversTheLineAtTheBrushWidth() {
        // Size 10 gives a half width of 5, and a stabilizer of 0 keeps the points as given.
        val b = StrokeBuilder(BrushSettings(size = 10.0, stabilizer = 0))
        for (p in listOf(Vec2(0.0, 0.0), Vec2(50.0, 0.0), Vec2(50.0, 50.0))) b.add(p.x, p.y, 1.0)
        val o = b.outline()
        assertEquals(1, o.size)
        // Points within 5 of the polyline are covered, such as (25, 4.5) and (54.5, 25). Points at
        // 6 from it, such as (25, 6) and (50, 56), are not, and neither is the inner corner at
        // (25, 25).
        for (p in listOf(Vec2(0.0, 0.0), Vec2(50.0, 0.0), Vec2(50.0, 50.0), Vec2(25.0, 4.5), Vec2(54.5, 25.0))) assertTrue("$p", inside(o, p))
        for (p in listOf(Vec2(25.0, 6.0), Vec2(25.0, 25.0), Vec2(50.0, 56.0))) assertTrue("$p", !inside(o, p))
        // As a path for a fill, it keeps its rings.
        assertEquals(o.flatten().size, Planar.rings(Planar.toPath(o.flatten())).size)
    }

    @Test fun stabilizerSmoothsAZigZag() {
        fun wobble(stabilizer: Int): Double {
            val b = StrokeBuilder(BrushSettings(stabilizer = stabilizer))
            // Samples alternate between y = 3 and y = -3 every 2 units along x.
            for (i in 0..100) b.add(i * 2.0, if (i % 2 == 0) 3.0 else -3.0, 1f)
            // Twenty points are dropped at each end so that only the middle of the preview is
            // measured.
            return b.previewPoints.drop(20).dropLast(20).maxOf { abs(it.y) }
        }
        // Without stabilizing, the full amplitude of 3 remains; with 80 it falls below 0.5.
        assertEquals(3.0, wobble(0), 1e-9)
        assertTrue(wobble(80) < 0.5)
    }

    @Test fun taperNarrowsTheStampsAtTheEnds() {
        val b = StrokeBuilder(BrushSettings(size = 10.0, style = BrushStyle.STAMP, stabilizer = 0))
        // Twenty-one evenly spaced samples along y = 0.
        for (i in 0..20) b.add(i * 10.0, 0.0, 1.0)
        val plain = b.stamps(); val tapered = b.stamps(taper = true)
        assertTrue(plain.all { it.scale == 10.0 })
        // Without taper every stamp has the brush size 10; with taper the end stamps fall under 5
        // while the middle one keeps 10.
        assertTrue(tapered.first().scale < 5 && tapered.last().scale < 5 && tapered[tapered.size / 2].scale == 10.0)
        // The plain stamps along one straight line merge into a single fill.
        assertEquals(1, Stamps.toFills(b.settings, plain, 0).size)
    }
}
