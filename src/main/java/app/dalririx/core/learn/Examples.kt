/*
 * The finished example scenes of the Learn section. Each is built in code when opened, with a
 * tour whose tips point at the tool, frame, layer or element they talk about.
 */
package app.dalririx.core.learn

import app.dalririx.core.i18n.L
import app.dalririx.core.i18n.Tr
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ease
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.TourStep
import app.dalririx.core.model.Tween

object Examples {
    /**
     * `title` and `about` read their Tr on each access, so the list follows the current language;
     * `build` runs `make` on every call, which gives a fresh document whose L texts are fixed in
     * the language current at that moment.
     */
    class Example(val id: String, private val name: Tr, private val text: Tr, private val make: () -> Document) {
        val title: String get() = name.get()
        val about: String get() = text.get()

        /** A new document of this example (names and tips in the current language). */
        fun build(): Document = make()
    }

    /**
     * The examples appear in the order listed here.
     */
    val ALL: List<Example> = listOf(
        Example("ball", Tr("Bouncing ball", "Прыгающий мяч"),
            Tr("Keys and a motion tween with easing.", "Ключи и анимация движения с плавностью.")) { ball() },
        Example("night", Tr("Snowy night", "Снежная ночь"),
            Tr("Particles, a light and a camera move.", "Частицы, свет и движение камеры.")) { night() },
    )

    /**
     * A shape with one fill whose id is the element id plus "-f", using the path of the particle
     * shape with id "circle"; `first` throws if no such shape exists.
     */
    private fun disc(id: String, color: Int, at: Affine) =
        ShapeElement(id, at, fills = listOf(Fill("$id-f", color, ParticleShapes.all.first { it.id == "circle" }.path)))

    /**
     * Three keys: frame 0 for 12 frames at the top, frame 12 for 12 frames on the floor, and frame
     * 24 for one frame at the top again. Only the first two carry ease-in-out tweens, and every
     * key uses the element id "b", the id the second tour step points at.
     */
    private fun ball(): Document {
        val top = Affine.translate(320.0, 80.0); val floor = Affine.translate(320.0, 300.0)
        val ball = Layer("ball", L("Ball", "Мяч"), keyframes = listOf(
            Keyframe(0, 12, listOf(disc("b", 0xFFE04848.toInt(), top)), Tween(ease = Ease.EASE_IN_OUT)),
            Keyframe(12, 12, listOf(disc("b", 0xFFE04848.toInt(), floor)), Tween(ease = Ease.EASE_IN_OUT)),
            Keyframe(24, 1, listOf(disc("b", 0xFFE04848.toInt(), top))),
        ))
        // `copy` replaces the scenes and the tour of the new 640×360 document.
        return Document.new(L("Bouncing ball", "Прыгающий мяч"), 640, 360, 24).copy(
            scenes = listOf(Scene("main", L("Scene 1", "Сцена 1"), listOf(ball))),
            tour = listOf(
                TourStep(L("The ball has three keys: up, down and up again.", "У мяча три ключа: вверху, внизу и снова вверху."), layer = "ball", frame = 0),
                TourStep(L("Between the keys a motion tween moves it; the easing slows it at the top.", "Между ключами его двигает анимация движения; плавность замедляет его вверху."), frame = 6, element = "b"),
                TourStep(L("Move the ball on a key with the Select tool and play again.", "Сдвиньте мяч на ключе инструментом «Выбор» и запустите снова."), tool = "SELECT", frame = 12),
            ),
        )
    }

    /**
     * The moon disc is scaled 1.5 at (500, 90), and the point light stands at the same spot with
     * radius 400, so the light sits on the moon.
     */
    private fun night(): Document {
        val sky = Layer("sky", L("Moon", "Луна"), keyframes = listOf(Keyframe(0, 96, listOf(
            disc("moon", 0xFFF4F0C8.toInt(), Affine.translate(500.0, 90.0) * Affine.scale(1.5)),
            LightElement("lamp", Affine.translate(500.0, 90.0), LightKind.POINT, radius = 400.0)))))
        // The emitter stands at y = -20, above the stage's top edge. The `!!` throws if no preset
        // has the id "snow".
        val snow = ParticleElement.single("snow", Affine.translate(320.0, -20.0), ParticlePresets.byId("snow")!!.settings, "snow")
        val flakes = Layer("snow", L("Snow", "Снег"), keyframes = listOf(Keyframe(0, 96, listOf(snow))))
        // Two camera keys of 48 frames each: from (320, 180) at 1.0, the centre of the 640×360
        // stage, eased to (480, 120) at 1.8 from frame 48 on; the third tour step shows frame 48
        // in camera view.
        val camera = Layer("cam", L("Camera", "Камера"), LayerType.CAMERA, listOf(
            Keyframe(0, 48, emptyList(), Tween(ease = Ease.EASE_IN_OUT), camera = CameraState(320.0, 180.0, 1.0, id = "cam")),
            Keyframe(48, 48, emptyList(), camera = CameraState(480.0, 120.0, 1.8, id = "cam")),
        ))
        return Document.new(L("Snowy night", "Снежная ночь"), 640, 360, 24, 0xFF101830.toInt()).copy(
            scenes = listOf(Scene("main", L("Scene 1", "Сцена 1"), listOf(camera, flakes, sky))),
            tour = listOf(
                TourStep(L("Snow is a particle emitter along a line above the stage.", "Снег — излучатель частиц вдоль линии над сценой."), tool = "PARTICLES", layer = "snow", element = "snow"),
                TourStep(L("The moon carries a light that brightens what is near it.", "У луны источник света, он освещает то, что рядом."), tool = "LIGHT", layer = "sky", element = "lamp"),
                TourStep(L("The camera layer zooms in towards the moon.", "Слой камеры приближает луну."), cameraView = true, layer = "cam", frame = 48),
            ),
        )
    }
}
