/*
 * The scene of the light benchmark: forty shapes under a lamp with a shade side that crosses the
 * frame, and a spotlight.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Rect
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Tween

object LightBench {
    /** 1280×720, 24 frames: 40 shapes in a grid, the lamp moving left to right over them. */
    fun scene(): Document {
        val shapes = (0 until 40).map { i ->
            val x = 60.0 + (i % 8) * 150; val y = 60.0 + (i / 8) * 130
            ShapeElement("sh$i", fills = listOf(Fill("f$i", 0xFF000000.toInt() or (0x305080 + i * 0x0A0604),
                RenderPlan.rectPath(Rect(x, y, x + 110, y + 90)))))
        }
        fun lamp(x: Double) = LightElement("lamp", Affine.translate(x, 300.0), LightKind.POINT, radius = 400.0, shade = true)
        val spot = LightElement("spot", Affine.translate(640.0, 0.0) * Affine.rotate(Math.PI / 2), LightKind.SPOT,
            color = 0xFFFFFFFF.toInt(), intensity = 0.9, radius = 700.0, cone = 30.0)
        val layers = listOf(
            Layer("lights", "Lights", keyframes = listOf(
                Keyframe(0, 23, listOf(lamp(100.0), spot), tween = Tween()),
                Keyframe(23, 1, listOf(lamp(1180.0), spot)))),
            Layer("shapes", "Shapes", keyframes = listOf(Keyframe(0, 24, shapes))),
        )
        return Document(name = "Light benchmark", width = 1280, height = 720, scenes = listOf(Scene("sc", "Scene", layers)))
    }
}
