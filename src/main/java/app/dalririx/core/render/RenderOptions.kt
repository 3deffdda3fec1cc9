/*
 * What a render plan includes besides the artwork itself. Compared by value: the stage caches
 * plans per options.
 */
package app.dalririx.core.render

/**
 * @param showAnnotations markers where lights and particle emitters stand, and the camera's frame.
 * @param showEditorAids guide layers, drawn as dashed guides.
 * @param camera render through the scene's camera (view, zoom, rotation and frame effects).
 * @param lights apply light elements to the shapes they light.
 * @param batchParticles draw particles as [DrawOp.ParticleBatch]es; off = one op per particle.
 * @param exactParticles draw every particle; off caps the particles an emitter shows at once.
 */
data class RenderOptions(
    val showAnnotations: Boolean = true,
    val showEditorAids: Boolean = true,
    val camera: Boolean = false,
    val lights: Boolean = true,
    val batchParticles: Boolean = true,
    val exactParticles: Boolean = false,
)
