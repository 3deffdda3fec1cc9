/*
 * The particle simulation: where every particle of every part of an effect is at a frame, with
 * its size, turn, colour and opacity. Each particle draws its randomness from the part's seed and
 * its own number, and moves by fixed time steps from its birth, so a frame comes out the same
 * however it is reached.
 */
package app.dalririx.core.draw

import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.EmitPathMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.Gradient
import app.dalririx.core.model.GradientKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Vec2
import java.util.SplittableRandom
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object ParticleSim {
    /** A live particle in the emitter's own space: [angle] in radians, [alpha] 0..1, [color] ARGB. */
    data class Particle(val x: Double, val y: Double, val size: Double, val angle: Double, val color: Int, val alpha: Double)

    /** Time step of the motion, seconds. */
    private const val DT = 1.0 / 60

    /** Positions of the live particles of each part of [e] at [frame], in the emitter's own space. */
    fun effectAt(e: ParticleElement, frame: Int, fps: Int): List<List<Vec2>> =
        particles(e, frame, fps).map { part -> part.map { Vec2(it.x, it.y) } }

    /** The live particles of each part of [e] at [frame]. */
    fun particles(e: ParticleElement, frame: Int, fps: Int): List<List<Particle>> =
        e.parts.mapIndexed { i, s -> part(s, i, e.duration, (frame - frame % max(1, s.step)).toDouble() / max(1, fps)) }

    /** Seconds of one full cycle of [e]: until its last particle has died, or one life for endless emitters. */
    fun fullTime(e: ParticleElement): Double = e.parts.maxOf { s -> emitEnd(s, e.duration) + maxLife(s) }

    private fun maxLife(s: ParticleSettings) = s.life * (1 + s.lifeVar)

    private fun emitEnd(s: ParticleSettings, duration: Double) = when (s.emitMode) {
        EmitMode.CONTINUOUS, EmitMode.BURST -> 0.0
        EmitMode.BURSTS -> (s.bursts - 1).coerceAtLeast(0) * s.burstGap
        EmitMode.DURATION -> duration
    }

    /** Birth time of particle [i], or null when the part never emits it. */
    private fun birth(s: ParticleSettings, i: Int, duration: Double): Double? = when (s.emitMode) {
        EmitMode.CONTINUOUS -> i / s.rate
        EmitMode.DURATION -> (i / s.rate).takeIf { it < duration }
        EmitMode.BURST -> 0.0.takeIf { i < s.count }
        EmitMode.BURSTS -> (i / max(1, s.count)).takeIf { it < s.bursts }?.let { it * s.burstGap }
    }

    private fun part(s: ParticleSettings, index: Int, duration: Double, t: Double): List<Particle> {
        if (t < 0) return emptyList()
        val range = when (s.emitMode) {
            EmitMode.CONTINUOUS, EmitMode.DURATION -> if (s.rate <= 0) IntRange.EMPTY
                else max(0, floor((t - maxLife(s)) * s.rate).toInt())..floor(t * s.rate).toInt()
            EmitMode.BURST -> 0 until s.count
            EmitMode.BURSTS -> 0 until s.count * s.bursts
        }
        val path = s.emitPath?.takeIf { s.shape == EmitShape.PATH }?.let { Planar.polylines(it) }
        val colors = Gradient(GradientKind.LINEAR, s.colors)
        return range.mapNotNull { i ->
            val born = birth(s, i, duration) ?: return@mapNotNull null
            val age = t - born
            val rnd = SplittableRandom(s.seed * 1_000_003L + index * 7_919L + i)
            fun spread(v: Double, k: Double) = v * (1 + k * (rnd.nextDouble() * 2 - 1))
            val life = spread(s.life, s.lifeVar)
            if (age < 0 || age >= life) return@mapNotNull null
            var p = origin(s, path, rnd)
            val dir = (s.direction + s.spread * (rnd.nextDouble() * 2 - 1)) * PI / 180
            val speed = spread(s.speed, s.speedVar)
            var vx = cos(dir) * speed; var vy = sin(dir) * speed
            val size = spread(s.size, s.sizeVar)
            val turn = rnd.nextDouble() * 2 * PI
            var left = age
            var settled = false
            while (left > 1e-9 && !settled) {
                val dt = min(DT, left); left -= dt
                val keep = max(0.0, 1 - s.drag * dt)
                vx *= keep; vy = vy * keep + s.gravity * dt
                p = Vec2(p.x + vx * dt, p.y + vy * dt)
                val f = s.floor ?: continue
                if (p.y < f.y) continue
                when (f.mode) {
                    FloorMode.VANISH -> return@mapNotNull null
                    FloorMode.SETTLE -> { p = Vec2(p.x, f.y); settled = true }
                    FloorMode.BOUNCE -> { p = Vec2(p.x, f.y); vy = -vy * f.bounce; vx *= 0.9 }
                }
            }
            val k = age / life
            Particle(p.x, p.y, size * s.sizeOverLife.at(k), turn + s.spin * PI / 180 * age,
                colors.colorAt(k), s.opacityOverLife.at(k).coerceIn(0.0, 1.0))
        }
    }

    /** Where a particle starts, by the part's emission shape. */
    private fun origin(s: ParticleSettings, path: List<Pair<List<Vec2>, Boolean>>?, rnd: SplittableRandom): Vec2 = when (s.shape) {
        EmitShape.POINT -> Vec2.ZERO
        EmitShape.LINE -> Vec2((rnd.nextDouble() - 0.5) * s.shapeSize, 0.0)
        EmitShape.CIRCLE -> {
            val a = rnd.nextDouble() * 2 * PI; val r = sqrt(rnd.nextDouble()) * s.shapeSize / 2
            Vec2(cos(a) * r, sin(a) * r)
        }
        EmitShape.PATH -> pathPoint(path.orEmpty(), s.emitPathMode, rnd)
    }

    /** A random point on the edge of [path] or, for AREA, inside its closed parts (edge if none is hit). */
    private fun pathPoint(path: List<Pair<List<Vec2>, Boolean>>, mode: EmitPathMode, rnd: SplittableRandom): Vec2 {
        val rings = path.filter { it.second }.map { it.first }
        val box = Rect.of(rings.flatten())
        if (mode == EmitPathMode.AREA && box != null) {
            val w = Winding(Planar.segsOf(rings))
            repeat(24) {
                val q = Vec2(box.left + rnd.nextDouble() * box.width, box.top + rnd.nextDouble() * box.height)
                if (w.inside(q, false)) return q
            }
        }
        val lines = path.map { (l, closed) -> if (closed) l + l[0] else l }
        val total = lines.sumOf { l -> StrokeBuilder.arcs(l).last() }
        var d = rnd.nextDouble() * total
        for (l in lines) for (i in 1 until l.size) {
            val len = l[i - 1].dist(l[i])
            if (d <= len && len > 0) return Vec2(l[i - 1].x + (l[i].x - l[i - 1].x) * d / len, l[i - 1].y + (l[i].y - l[i - 1].y) * d / len)
            d -= len
        }
        return lines.firstOrNull()?.firstOrNull() ?: Vec2.ZERO
    }
}
