/*
 * The scene of the particle benchmark: fire, smoke, sparks falling on a floor, and stars drawn
 * by a symbol of their own.
 */
package app.dalririx.core.render

import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.FloorMode
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.Library
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.ParticleSettings
import app.dalririx.core.model.ParticleShapes
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Symbol

/**
 * Builds one scene whose single layer holds four emitters in one keyframe, with the star symbol
 * stored in the document library.
 */
object ParticleBench {
    /** 1280×720 at 24 fps, 150 frames; the effects are in full flow from frame 30. */
    fun scene(): Document {
        // Every id passed here is in ParticlePresets.ALL, so the non-null assertion holds; an
        // unknown id would throw.
        fun preset(id: String) = ParticlePresets.byId(id)!!.settings
        // A one-frame symbol filled white with the star path from ParticleShapes, about 40 units
        // wide and centred on (0, 0).
        val star = Symbol("bench-star", "Star", listOf(Layer("sl", "Star", keyframes = listOf(Keyframe(0, 1, listOf(
            ShapeElement("star", fills = listOf(Fill("sf", 0xFFFFFFFF.toInt(), ParticleShapes.all.first { it.id == "star" }.path)))))))))
        // Resetting emitMode to the default turns the one 60-particle burst into a steady 120 per
        // second; the floor sits 120 units below the emitter (scene y 570), and each bounce keeps
        // half the speed.
        val sparks = preset("sparks").copy(emitMode = ParticleSettings().emitMode, rate = 120.0, spread = 60.0,
            floor = ParticleFloor(FloorMode.BOUNCE, 120.0, 0.5))
        // spriteSymbol must match the symbol's id in the library below.
        val stars = ParticleSettings(look = ParticleLook.SPRITE, spriteSymbol = star.id, rate = 20.0, life = 3.0, speed = 60.0,
            spread = 180.0, size = 24.0, spin = 90.0, colors = listOf(GradientStop(0.0, 0xFFFFE040.toInt()), GradientStop(1.0, 0xFFFF8000.toInt())))
        val effects = listOf(
            ParticleElement("pe-fire", Affine.translate(250.0, 600.0), preset("fire")),
            ParticleElement("pe-smoke", Affine.translate(550.0, 560.0), preset("smoke")),
            ParticleElement("pe-sparks", Affine.translate(850.0, 450.0), sparks),
            ParticleElement("pe-stars", Affine.translate(1100.0, 360.0), stars),
        )
        // One keyframe spans all 150 frames.
        val layer = Layer("pl", "Particles", keyframes = listOf(Keyframe(0, 150, effects)))
        return Document(name = "Particle benchmark", width = 1280, height = 720, background = 0xFF101018.toInt(),
            scenes = listOf(Scene("sc", "Scene", listOf(layer))), library = Library(symbols = listOf(star)))
    }
}
