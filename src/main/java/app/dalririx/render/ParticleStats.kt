/*
 * Totals particles in an op list: each batch adds its count, and only FillOps whose element id
 * starts with "pe" and carry a gradient add one.
 */
package app.dalririx.render

import app.dalririx.core.render.DrawOp

/** Particle statistics over an op list. */
object ParticleStats {
    /** Particle count: batches by their count, plus one per "pe" FillOp with a gradient. */
    fun count(ops: List<DrawOp>): Int = ops.sumOf {
        when (it) {
            is DrawOp.ParticleBatch -> it.count
            is DrawOp.FillOp -> if (it.elementId.startsWith("pe") && it.gradient != null) 1 else 0
            else -> 0
        }
    }
}
