/*
 * Times a fixed particle scene rendered one particle at a time and then in batches, and reports
 * the comparison. run shares one 1280×720 bitmap and a frame counter between two measure calls.
 * Each call builds a fresh scene, renders untimed warmup frames, then times plan building and
 * drawing separately over 120 frames. Result turns the two Rows into a localized per-frame report
 * with the speedup.
 */
package app.dalririx.render

import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import app.dalririx.core.i18n.L
import app.dalririx.core.render.ParticleBench
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan

object ParticleBenchmark {

    data class Row(val name: String, val buildMs: Double, val drawMs: Double, val particles: Int) {
        val totalMs: Double get() = buildMs + drawMs
    }

    data class Result(val exact: Row, val batch: Row, val device: String) {
        /**
         * Divides the one-by-one total by the batched total, so 6.0 ms against 2.0 ms gives 3.0; a
         * batched total at or near zero yields 0.0 instead.
         */
        val speedup: Double get() = if (batch.totalMs > 1e-9) exact.totalMs / batch.totalMs else 0.0

        fun text(): String = buildString {
            appendLine(L("Particle benchmark", "Замер частиц") + ", $device")
            appendLine(
                L(
                    "Scene: fire, smoke, sparks with attraction and floor, stars with own drawing; " +
                        "1280×720, frames 30 to 149",
                    "Сцена: огонь, дым, искры с притяжением и полом, звёзды своим рисунком; " +
                        "1280×720, кадры с 30 по 149",
                )
            )
            for (row in listOf(exact, batch)) {
                appendLine(
                    "${row.name}: " + L(
                        "plan %.2f ms, drawing %.2f ms, total %.2f ms per frame, %d particles",
                        "план %.2f мс, рисование %.2f мс, всего %.2f мс на кадр, частиц %d",
                    ).format(row.buildMs, row.drawMs, row.totalMs, row.particles)
                )
            }
            append(
                L("Batches are faster by %.1f times", "Пачками быстрее в %.1f раза").format(speedup)
            )
        }
    }

    /**
     * Render the benchmark scene twice on the same frames: one particle at a time
     * and in batches. Progress runs from 0 to 1 over the measured frames of both passes.
     */
    fun run(progress: (Float) -> Unit = {}): Result {
        val image = ImageBitmap(1280, 720)
        var rendered = 0
        // Both passes share this counter, so 120 timed frames each make 240 steps, and progress
        // reaches 1 only at the end of the second pass.
        val step = { rendered++; progress(rendered / 240f) }

        val exact = measure(L("One by one", "По одной"), false, image, step)
        val batch = measure(L("In batches", "Пачками"), true, image, step)

        // Both paths draw the same frames, so take the particle count from one measurement.
        return Result(
            exact = exact.copy(particles = batch.particles),
            batch = batch,
            device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
        )
    }

    private fun measure(
        name: String,
        batch: Boolean,
        image: ImageBitmap,
        step: () -> Unit,
    ): Row {
        // Each pass builds its own scene document, so the second pass does not start from state
        // left by the first.
        val document = ParticleBench.scene()
        val scene = document.scenes.first()
        val options = RenderOptions(
            showAnnotations = false,
            showEditorAids = false,
            batchParticles = batch,
        )
        // Warmup frames are rendered but not measured.
        val warmup = 5
        for (i in 0 until warmup) {
            val ops = RenderPlan.build(document, scene, 30 + i, options)
            ComposeRenderer.renderInto(image, -1, 1f, ops, emptyMap())
        }

        var buildNanos = 0L
        var drawNanos = 0L
        var particles = 0L
        val frames = 120L
        // Frames 30 through 149 are 120 frames, matching frames, which the averages divide by.
        for (frame in 30 until 150) {
            val planStart = System.nanoTime()
            val ops = RenderPlan.build(document, scene, frame, options)
            val planEnd = System.nanoTime()
            ComposeRenderer.renderInto(image, -1, 1f, ops, emptyMap())
            // Draw time starts at planEnd, so it covers only renderInto and not plan building.
            drawNanos += System.nanoTime() - planEnd
            buildNanos += planEnd - planStart
            particles += ParticleStats.count(ops)
            step()
        }
        return Row(
            name = name,
            buildMs = buildNanos / frames / 1e6,
            drawMs = drawNanos / frames / 1e6,
            particles = (particles / frames).toInt(),
        )
    }
}
