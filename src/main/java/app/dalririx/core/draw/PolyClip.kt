/*
 * The eraser's cut: a round stroke taken out of filled shapes.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2

object PolyClip {
    /**
     * [shapes] (rings read even-odd) less the area a round stroke of [width] along [stroke]
     * covers: the rings that remain, outer positive and holes negative.
     */
    fun subtractStroke(shapes: List<List<Vec2>>, stroke: List<Vec2>, width: Double): List<List<Vec2>> {
        if (stroke.isEmpty()) return shapes
        val cut = StrokeBuilder(BrushSettings(size = width, stabilizer = 0)).apply { for (p in stroke) add(p.x, p.y, 1.0) }
        return Planar.boolean(shapes, cut.outline().flatten(), Planar.Companion.Op.DIFFERENCE)
    }
}
