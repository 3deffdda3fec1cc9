/*
 * Tweens: how a keyframe's elements move to the next keyframe, and the easing curves that time
 * the move.
 */
package app.dalririx.core.model

/**
 * A tween from its keyframe to the next one. CLASSIC moves elements (transform and colour),
 * SHAPE morphs drawings. [propEases] overrides [ease] for single properties; [rotate] and
 * [turns] add whole turns clockwise or counterclockwise.
 */
data class Tween(
    val type: TweenType = TweenType.CLASSIC,
    val ease: Ease = Ease.LINEAR,
    val propEases: Map<TweenProp, Ease> = emptyMap(),
    val rotate: Rotation = Rotation.AUTO,
    val turns: Int = 0,
) {
    fun easeOf(p: TweenProp): Ease = propEases[p] ?: ease
}

enum class TweenType { CLASSIC, SHAPE }

/** The properties a tween animates, each of which may have its own curve. */
enum class TweenProp { POSITION, ROTATION, SCALE, SKEW, COLOR }

/** AUTO turns the short way between the keys' angles, NONE keeps the first key's angle. */
enum class Rotation { AUTO, NONE, CW, CCW }

/**
 * A timing curve from (0, 0) to (1, 1): cubic segments flattened to 6 numbers each (control 1,
 * control 2, end point), each segment starting where the previous one ends.
 */
data class Ease(val preset: EasePreset, val bezier: List<Double> = preset.bezier) {
    companion object {
        val LINEAR = Ease(EasePreset.LINEAR)
        val EASE_IN_OUT = Ease(EasePreset.EASE_IN_OUT)
    }
}

enum class EasePreset(val labelEn: String, val labelRu: String, val bezier: List<Double>) {
    LINEAR("Linear", "Ровно", listOf(1 / 3.0, 1 / 3.0, 2 / 3.0, 2 / 3.0, 1.0, 1.0)),
    EASE_IN("Ease in", "Разгон", listOf(0.42, 0.0, 1.0, 1.0, 1.0, 1.0)),
    EASE_OUT("Ease out", "Торможение", listOf(0.0, 0.0, 0.58, 1.0, 1.0, 1.0)),
    EASE_IN_OUT("Smooth", "Плавно", listOf(0.42, 0.0, 0.58, 1.0, 1.0, 1.0)),
    BACK("Bounce", "Отскок", listOf(0.34, 1.56, 0.64, 1.0, 1.0, 1.0)),
    CUSTOM("Custom", "Своя", listOf(1 / 3.0, 1 / 3.0, 2 / 3.0, 2 / 3.0, 1.0, 1.0)),
}
