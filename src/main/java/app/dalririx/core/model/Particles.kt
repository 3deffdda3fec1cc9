/*
 * Particle emitters: the element placed on a keyframe, the settings of each of its parts, and
 * the built-in presets and sprite shapes.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.Tr
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A particle effect at [affine] (the emitter's origin and direction). It has one or more parts
 * emitting together: part 0 is [settings], the rest [moreParts]. [duration] is how long a
 * DURATION emitter emits, in seconds; [stage] is the part the panels show.
 */
data class ParticleElement(
    override val id: String,
    val affine: Affine,
    val settings: ParticleSettings,
    val moreParts: List<ParticleSettings> = emptyList(),
    val preset: String? = null,
    val presetEdited: Boolean = false,
    val stage: Int = 0,
    val duration: Double = 2.0,
    override val pivot: Vec2? = null,
) : Element() {
    override val transform: Affine get() = affine
    override fun withTransform(t: Affine) = copy(affine = t)

    val parts: List<ParticleSettings> get() = listOf(settings) + moreParts

    /** Settings of part [part]; an index past the parts gives part 0. */
    fun partSettings(part: Int): ParticleSettings = if (part <= 0) settings else moreParts.getOrElse(part - 1) { settings }

    fun withPartSettings(part: Int, s: ParticleSettings): ParticleElement =
        if (part <= 0 || part > moreParts.size) copy(settings = s)
        else copy(moreParts = moreParts.toMutableList().also { it[part - 1] = s })

    companion object {
        fun single(id: String, affine: Affine, settings: ParticleSettings, presetId: String? = null) =
            ParticleElement(id, affine, settings, preset = presetId)
    }
}

/**
 * How one part emits and how its particles move and look. Times in seconds, distances in scene
 * units, angles in degrees (0 = along the emitter's x axis, -90 = up); "var" values are the
 * random spread as a fraction of the value.
 */
data class ParticleSettings(
    val look: ParticleLook = ParticleLook.SOFT,
    /** The library symbol drawn as each particle when the look is SPRITE. */
    val spriteSymbol: String? = null,
    val emitMode: EmitMode = EmitMode.CONTINUOUS,
    /** Particles per second (CONTINUOUS, DURATION). */
    val rate: Double = 30.0,
    /** Particles per burst (BURST, BURSTS). */
    val count: Int = 40,
    val bursts: Int = 3,
    val burstGap: Double = 0.5,
    val shape: EmitShape = EmitShape.POINT,
    /** Line length or circle diameter. */
    val shapeSize: Double = 100.0,
    /** The emission shape when [shape] is PATH. */
    val emitPath: PathData? = null,
    val emitPathMode: EmitPathMode = EmitPathMode.AREA,
    val life: Double = 1.5,
    val lifeVar: Double = 0.3,
    val speed: Double = 120.0,
    val speedVar: Double = 0.3,
    val direction: Double = -90.0,
    val spread: Double = 30.0,
    /** Downward acceleration, units/s². */
    val gravity: Double = 0.0,
    /** Share of the speed lost per second. */
    val drag: Double = 0.0,
    val size: Double = 12.0,
    val sizeVar: Double = 0.3,
    /** Size factor over the particle's life (x = life 0..1). */
    val sizeOverLife: ParticleCurve = ParticleCurve(listOf(Vec2(0.0, 1.0), Vec2(1.0, 1.0))),
    val opacityOverLife: ParticleCurve = ParticleCurve(listOf(Vec2(0.0, 1.0), Vec2(1.0, 0.0))),
    /** Colour over the particle's life (pos = life 0..1). */
    val colors: List<GradientStop> = listOf(GradientStop(0.0, 0xFFFFFFFF.toInt()), GradientStop(1.0, 0xFFFFFFFF.toInt())),
    /** Turning speed, degrees per second. */
    val spin: Double = 0.0,
    val blend: BlendMode = BlendMode.NORMAL,
    val floor: ParticleFloor? = null,
    /** Simulate every frame (1), on twos (2) or on threes (3). */
    val step: Int = 1,
    val seed: Int = 1,
)

enum class ParticleLook { SOFT, SPRITE }
enum class EmitMode { CONTINUOUS, BURST, BURSTS, DURATION }
enum class EmitShape { POINT, LINE, CIRCLE, PATH }
enum class EmitPathMode { EDGE, AREA }
enum class FloorMode { BOUNCE, SETTLE, VANISH }

/** A floor at [y] below the emitter; [bounce] is the speed kept on a bounce. */
data class ParticleFloor(val mode: FloorMode = FloorMode.BOUNCE, val y: Double = 200.0, val bounce: Double = 0.5)

/** A value over a particle's life: points with x (life 0..1) rising, joined by straight lines. */
data class ParticleCurve(val points: List<Vec2>) {
    fun at(x: Double): Double {
        val p = points.sortedBy { it.x }
        if (p.isEmpty()) return 1.0
        if (x <= p.first().x) return p.first().y
        if (x >= p.last().x) return p.last().y
        val i = p.indexOfLast { it.x <= x }
        val a = p[i]; val b = p[i + 1]
        return if (b.x > a.x) a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x) else b.y
    }
}

/** The built-in effects. */
object ParticlePresets {
    class Preset(val id: String, private val name: Tr, val settings: ParticleSettings) {
        val title: String get() = name.get()
    }

    private fun colors(vararg c: Long) = c.mapIndexed { i, v -> GradientStop(if (c.size == 1) 0.0 else i / (c.size - 1.0), v.toInt()) }

    val ALL: List<Preset> = listOf(
        Preset("fire", Tr("Fire", "Огонь"), ParticleSettings(rate = 60.0, life = 0.9, speed = 90.0, spread = 20.0, gravity = -60.0, size = 22.0,
            sizeOverLife = ParticleCurve(listOf(Vec2(0.0, 1.0), Vec2(1.0, 0.3))), colors = colors(0xFFFFE080, 0xFFFF6020, 0xFF802010), blend = BlendMode.ADD)),
        Preset("smoke", Tr("Smoke", "Дым"), ParticleSettings(rate = 15.0, life = 3.0, speed = 40.0, spread = 25.0, size = 30.0,
            sizeOverLife = ParticleCurve(listOf(Vec2(0.0, 0.5), Vec2(1.0, 2.5))), colors = colors(0xC0808080, 0x40606060))),
        Preset("snow", Tr("Snow", "Снег"), ParticleSettings(rate = 25.0, shape = EmitShape.LINE, shapeSize = 800.0, life = 6.0, speed = 40.0,
            direction = 90.0, spread = 15.0, size = 6.0, opacityOverLife = ParticleCurve(listOf(Vec2(0.0, 1.0), Vec2(0.8, 1.0), Vec2(1.0, 0.0))))),
        Preset("sparks", Tr("Sparks", "Искры"), ParticleSettings(emitMode = EmitMode.BURST, count = 60, life = 0.8, speed = 300.0, speedVar = 0.5,
            spread = 180.0, gravity = 400.0, size = 4.0, colors = colors(0xFFFFF0A0, 0xFFFF8000), blend = BlendMode.ADD)),
        Preset("rain", Tr("Rain", "Дождь"), ParticleSettings(rate = 80.0, shape = EmitShape.LINE, shapeSize = 800.0, life = 1.2, speed = 600.0,
            speedVar = 0.1, direction = 95.0, spread = 2.0, size = 3.0, colors = colors(0xA0A0C0FF),
            floor = ParticleFloor(FloorMode.VANISH, 600.0))),
    )

    fun byId(id: String): Preset? = ALL.firstOrNull { it.id == id }
}

/** Built-in sprite shapes, each a closed path about 40 units wide centred on (0, 0). */
object ParticleShapes {
    class Shape(val id: String, private val name: Tr, val path: PathData) {
        val title: String get() = name.get()
    }

    private fun polygon(n: Int, r: Double, inner: Double? = null): PathData {
        val k = if (inner == null) n else 2 * n
        val pts = (0 until k).map { i ->
            val a = -PI / 2 + 2 * PI * i / k
            val rr = if (inner != null && i % 2 == 1) inner else r
            Vec2(rr * cos(a), rr * sin(a))
        }
        return PathData(pts.mapIndexed { i, p -> if (i == 0) PathCmd.Move(p.x, p.y) else PathCmd.Line(p.x, p.y) } + PathCmd.Close)
    }

    val all: List<Shape> = listOf(
        Shape("circle", Tr("Circle", "Круг"), polygon(32, 20.0)),
        Shape("square", Tr("Square", "Квадрат"), PathData(listOf(PathCmd.Move(-20.0, -20.0), PathCmd.Line(20.0, -20.0),
            PathCmd.Line(20.0, 20.0), PathCmd.Line(-20.0, 20.0), PathCmd.Close))),
        Shape("triangle", Tr("Triangle", "Треугольник"), polygon(3, 22.0)),
        Shape("star", Tr("Star", "Звезда"), polygon(5, 22.0, 9.0)),
    )
}
