/*
 * Stamp shapes of stamped, pattern and stretch brushes: the unit template of each shape (or of
 * a brush's own drawn parts), placed stamps turned into fills, and a drawn shape turned into a
 * stamp part.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.Fill
import app.dalririx.core.model.Ids
import app.dalririx.core.model.Vec2
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** One placed stamp: the unit template turned by [angle] (radians), scaled by [scale], centred at (x, y). */
data class Stamp(val x: Double, val y: Double, val angle: Double, val scale: Double)

object Stamps {
    /**
     * The brush's stamp in unit space (−0.5..0.5 around the centre): one entry per part, with
     * its own colour (null = the brush colour) and its rings (outer ones of positive area).
     */
    fun template(settings: BrushSettings): List<Pair<Int?, List<List<Vec2>>>> = when (settings.stamp) {
        StampShape.CIRCLE -> listOf(null to listOf(star(32, 0.5, 0.5)))
        StampShape.SQUARE -> listOf(null to listOf(listOf(Vec2(-0.5, -0.5), Vec2(0.5, -0.5), Vec2(0.5, 0.5), Vec2(-0.5, 0.5))))
        StampShape.TRIANGLE -> listOf(null to listOf(star(3, 0.5, 0.5).map { Vec2(it.x, it.y + 0.1) }))
        StampShape.STAR -> listOf(null to listOf(star(5, 0.5, 0.2)))
        StampShape.HEART -> listOf(null to listOf((0 until 48).map {
            val t = 2 * PI * it / 48
            val s = sin(t)
            Vec2(16 * s * s * s / 34, -(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)) / 34 - 0.05)
        }.let { if (Planar.area(it) < 0) it.asReversed() else it }))
        StampShape.CUSTOM -> settings.stampParts.map { it.color to partRings(it) }
            .ifEmpty { template(settings.copy(stamp = StampShape.CIRCLE)) }
    }

    /** A star with [n] points of radius [outer] and valleys at [inner] (equal radii: a polygon), first point up. */
    private fun star(n: Int, outer: Double, inner: Double): List<Vec2> {
        val k = if (inner == outer) n else 2 * n
        return (0 until k).map {
            val a = -PI / 2 + 2 * PI * it / k
            val r = if (it % 2 == 1) inner else outer
            Vec2(r * cos(a), r * sin(a))
        }
    }

    /**
     * The stamps as fills, one per stamp part, its stamps merged into one outline (outer rings
     * positive, holes negative). Parts take [color] when the brush tints its stamps.
     */
    fun toFills(s: BrushSettings, stamps: List<Stamp>, color: Int): List<Fill> =
        if (stamps.isEmpty()) emptyList() else template(s).map { (tone, rings) ->
            Fill(
                id = Ids.next("fl"),
                color = if (s.stampTint || tone == null) color else tone,
                path = Planar.toPath(Planar.boolean(stamps.flatMap { place(rings, it) }, emptyList(), Planar.Companion.Op.UNION, nonZero = true)),
                opacity = s.opacity,
                nonZero = true,
            )
        }

    /** [rings] of the unit template placed as [st]. */
    internal fun place(rings: List<List<Vec2>>, st: Stamp): List<List<Vec2>> {
        val c = cos(st.angle) * st.scale; val s = sin(st.angle) * st.scale
        return rings.map { r -> r.map { Vec2(st.x + it.x * c - it.y * s, st.y + it.x * s + it.y * c) } }
    }

    /** The rings of a drawn part, in unit space. */
    fun partRings(p: StampPart): List<List<Vec2>> = p.rings

    /**
     * A stamp part from rings drawn in unit space, every ring taken as filled (as the shape pad
     * shows them), overlaps merged; null when they enclose nothing.
     */
    fun drawnPart(rings: List<List<Vec2>>): StampPart? {
        val filled = rings.filter { it.size >= 3 }.map { if (Planar.area(it) < 0) it.asReversed() else it }
        val merged = Planar.boolean(filled, emptyList(), Planar.Companion.Op.UNION, nonZero = true)
        return if (merged.sumOf { Planar.area(it) } > 1e-6) StampPart(merged) else null
    }
}
