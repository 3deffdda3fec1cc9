/*
 * What stops the fill bucket: the lines and the edges of fills of a drawing, in scene space.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Vec2

sealed class Barrier {
    /** A line through [points] (open unless its ends meet), [width] wide. */
    data class Stroke(val points: List<Vec2>, val width: Double) : Barrier()

    /** The edge of a filled region: a closed ring. */
    data class Edge(val ring: List<Vec2>) : Barrier()
}
