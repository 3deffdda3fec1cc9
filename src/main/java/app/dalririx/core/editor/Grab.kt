/*
 * Grabbing small handles with a finger: the grab radius in scene units, the handle under a
 * finger, and the stops of a gradient or colour bar.
 */
package app.dalririx.core.editor

import app.dalririx.core.model.Vec2
import kotlin.math.abs

object Grab {
    /** A finger reach of [dp] screen dp as scene units, at [density] px per dp, [viewScale] px per unit and the handle size [handleScale]. */
    fun radius(dp: Double, density: Double, viewScale: Double, handleScale: Float): Double =
        dp * density * handleScale / viewScale.coerceAtLeast(1e-9)

    /** The index of the point of [points] nearest [p] within [tol]; one in [prefer] wins when several are in reach. */
    fun pick(points: List<Vec2>, p: Vec2, tol: Double, prefer: Set<Int> = emptySet()): Int? {
        val near = points.indices.filter { points[it].dist(p) <= tol }
        return (near.filter { it in prefer }.ifEmpty { near }).minByOrNull { points[it].dist(p) }
    }

    /** The x of bar position [pos] (0..1) on a bar [width] wide with [inset] at each end. */
    fun barX(pos: Double, width: Number, inset: Double): Double = inset + pos * (width.toDouble() - 2 * inset)

    /** The bar position (0..1) under [x]. */
    fun barPos(x: Float, width: Double, inset: Double): Double = ((x - inset) / (width - 2 * inset).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)

    /** The stop of [positions] under [x] within [grabSize]: the [selected] one when in reach, else the nearest. */
    fun stopAt(positions: List<Double>, x: Float, width: Double, inset: Double, grabSize: Double, selected: Int): Int? {
        val near = positions.indices.filter { abs(barX(positions[it], width, inset) - x) <= grabSize }
        return if (selected in near) selected else near.minByOrNull { abs(barX(positions[it], width, inset) - x) }
    }
}
