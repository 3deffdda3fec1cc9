/*
 * Checks FrameEvaluator on a layer with a key at 0 that is 10 frames long, tweened to a key at 10
 * that is 5 frames long. Frames inside the tween blend translation, rotation, scale and tint, with
 * optional per-property eases. Frames past the tween hold the next key, and frames past the last
 * span are empty. The tests also cover camera blending between camera keys and the warning for a
 * tween whose keys do not match.
 */
package app.dalririx.core.eval

import app.dalririx.core.model.Affine
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Scene
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

class FrameEvaluatorTest {
    private val from = InstanceElement("a", Affine.IDENTITY, "s", tint = 0xFF000000.toInt())
    /**
     * The target is moved by (100, 50), turned 90 degrees and scaled by 2, and its tint changes
     * from black to white.
     */
    private val to = InstanceElement("a", Affine.translate(100.0, 50.0) * Affine.rotate(PI / 2) * Affine.scale(2.0), "s",
        tint = 0xFFFFFFFF.toInt())

    private fun layer(tween: Tween?) = Layer("l", "l", keyframes = listOf(
        Keyframe(0, 10, listOf(from), tween), Keyframe(10, 5, listOf(to))))

    private fun at(tween: Tween?, frame: Int) = FrameEvaluator.elementsAt(layer(tween), frame).single() as InstanceElement

    @Test fun motionTweenInterpolatesBetweenKeys() {
        val m = at(Tween(), 5)
        // Frame 5 is halfway, giving (50, 25), a turn of pi/4 and a scale of 1.5. Averaging the
        // raw matrix entries would give a scale near 1.12 instead, so the parts are blended
        // separately.
        assertEquals(50.0, m.transform.tx, 1e-9); assertEquals(25.0, m.transform.ty, 1e-9)
        assertEquals(PI / 4, atan2(m.transform.b, m.transform.a), 1e-9)
        assertEquals(1.5, hypot(m.transform.a, m.transform.b), 1e-9)
        // The green channel goes from 0 to 255, so halfway is about 128.
        assertEquals(128.0, (m.tint shr 8 and 255).toDouble(), 1.0)
        // an eased position and a property with its own curve
        val e = at(Tween(ease = Ease(EasePreset.EASE_IN), propEases = mapOf(TweenProp.SCALE to Ease.LINEAR)), 5)
        val k = Easing.custom(EasePreset.EASE_IN.bezier, 0.5)
        assertTrue(k < 0.4)
        assertEquals(100 * k, e.transform.tx, 1e-9)
        assertEquals(1.5, hypot(e.transform.a, e.transform.b), 1e-9)
        // past the tween the next key holds; past the last span nothing shows
        assertEquals(to, at(Tween(), 12))
        assertTrue(FrameEvaluator.elementsAt(layer(Tween()), 15).isEmpty())
        // without a tween the key holds and then jumps
        assertEquals(from, at(null, 9))
        assertEquals(to, at(null, 10))
    }

    @Test fun cameraBetweenKeys() {
        val cam = Layer("cam", "cam", LayerType.CAMERA, listOf(
            Keyframe(0, 10, emptyList(), camera = CameraState(cx = 0.0, zoom = 1.0)),
            Keyframe(10, 10, emptyList(), camera = CameraState(cx = 100.0, zoom = 3.0))))
        // Frame 5 is halfway between the camera keys: cx is 50 and zoom is 2. The result carries
        // the camera layer's id, and a scene with no camera layer gives null.
        val c = FrameEvaluator.cameraAt(Scene("s", "s", listOf(Layer("l", "l"), cam)), 5)!!
        assertEquals(50.0, c.cx, 1e-9); assertEquals(2.0, c.zoom, 1e-9); assertEquals("cam", c.id)
        assertNull(FrameEvaluator.cameraAt(Scene("s", "s", listOf(Layer("l", "l"))), 5))
    }

    @Test fun tweenProblemWarnsWhenNothingMatches() {
        assertNull(FrameEvaluator.tweenProblem(layer(Tween()), layer(Tween()).keyframes[0]))
        // The tweened key's next keyframe has no elements, so nothing matches and a problem is
        // reported.
        val lonely = Layer("l", "l", keyframes = listOf(Keyframe(0, 10, listOf(from), Tween()), Keyframe(10, 5, emptyList())))
        assertNotNull(FrameEvaluator.tweenProblem(lonely, lonely.keyframes[0]))
    }
}
