/*
 * Light sources placed on a keyframe: what they light, how strongly, and the built-in presets.
 */
package app.dalririx.core.model

import app.dalririx.core.i18n.Tr

/**
 * A light at [transform]'s origin, pointing along its x axis (SUN, SPOT). [intensity],
 * [softness] and [shadeStrength] are 0..1, [radius] is the reach in scene units (not for SUN),
 * [cone] the SPOT's opening in degrees. It lights its [targets] (all when empty) except
 * [exclude] (element or layer ids); with [shade] the far side darkens towards [shadeColor].
 */
data class LightElement(
    override val id: String,
    override val transform: Affine = Affine.IDENTITY,
    val kind: LightKind = LightKind.POINT,
    val color: Int = 0xFFFFE0B0.toInt(),
    val intensity: Double = 0.7,
    val radius: Double = 300.0,
    val softness: Double = 0.5,
    val cone: Double = 40.0,
    val shade: Boolean = false,
    val shadeColor: Int = 0xFF202040.toInt(),
    val shadeStrength: Double = 0.4,
    val targets: List<LightTarget> = emptyList(),
    val exclude: List<String> = emptyList(),
    val preset: String? = null,
    val presetEdited: Boolean = false,
    override val pivot: Vec2? = null,
) : Element() {
    override fun withTransform(t: Affine) = copy(transform = t)
}

/** POINT is a lamp shining all around, SUN parallel light from one side, SPOT a cone. */
enum class LightKind { POINT, SUN, SPOT }

/** Which paint of a target the light falls on. */
enum class LightPart { ALL, FILL, STROKE }

enum class LightTargetKind { LAYER, ELEMENT }

data class LightTarget(val id: String, val kind: LightTargetKind, val part: LightPart = LightPart.ALL)

/** The built-in lights; [Preset.light] is the template a new light starts from. */
object LightPresets {
    class Preset(val id: String, private val name: Tr, val light: LightElement) {
        val title: String get() = name.get()
    }

    private fun p(id: String, name: Tr, l: LightElement) = Preset(id, name, l.copy(preset = id))

    val ALL: List<Preset> = listOf(
        p("lamp", Tr("Lamp", "Лампа"), LightElement("", color = 0xFFFFE0B0.toInt(), intensity = 0.7, radius = 300.0)),
        p("candle", Tr("Candle", "Свеча"), LightElement("", color = 0xFFFFB060.toInt(), intensity = 0.5, radius = 150.0, softness = 0.8)),
        p("sun", Tr("Sun", "Солнце"), LightElement("", kind = LightKind.SUN, color = 0xFFFFF4D0.toInt(), intensity = 0.6, shade = true)),
        p("moon", Tr("Moonlight", "Луна"), LightElement("", kind = LightKind.SUN, color = 0xFFB0C8FF.toInt(), intensity = 0.4,
            shade = true, shadeColor = 0xFF101030.toInt(), shadeStrength = 0.6)),
        p("spot", Tr("Spotlight", "Прожектор"), LightElement("", kind = LightKind.SPOT, color = 0xFFFFFFFF.toInt(), intensity = 0.9,
            radius = 600.0, cone = 30.0, softness = 0.3)),
    )

    fun byId(id: String): Preset? = ALL.firstOrNull { it.id == id }
}
