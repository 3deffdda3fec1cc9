/*
 * Times the cost of light on the device by rendering the same LightBench scene first with lights
 * off and then on, and comparing the per-frame cost of building the render plan with the cost of
 * drawing it. Each pass warms up, then averages 24 frames over 5 runs and keeps the median of each
 * cost. Both passes share one bitmap and one progress counter, so progress rises in tenths across
 * the whole job.
 */
package app.dalririx.render

import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import app.dalririx.core.i18n.L
import app.dalririx.core.render.LightBench
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan

/**
 * Замер света на устройстве. Сцену даёт `LightBench`; здесь — настоящий
 * рисовальщик движка и таймер.
 */
object LightBenchmark {

    /**
     * All times are milliseconds per frame. The total is the sum of the two measured costs, not a
     * separate measurement.
     */
    data class Row(val name: String, val buildMs: Double, val drawMs: Double) {
        val totalMs get() = buildMs + drawMs
    }

    data class Result(val off: Row, val on: Row, val device: String) {
        fun text(): String = buildString {
            appendLine(L("Light benchmark", "Замер света") + ", $device")
            appendLine(
                L(
                    "Scene: 40 shapes, a lamp with shade and a spotlight; 1280×720, 24 frames, median of 5 runs",
                    "Сцена: 40 фигур, лампа со стороной тени и прожектор; 1280×720, 24 кадра, медиана из 5 прогонов",
                ),
            )
            for (row in listOf(off, on)) {
                appendLine(
                    row.name + ": " +
                        L(
                            "plan %.2f ms, drawing %.2f ms, total %.2f ms per frame",
                            "план %.2f мс, рисование %.2f мс, всего %.2f мс на кадр",
                        ).format(row.buildMs, row.drawMs, row.totalMs),
                )
            }
            // Negative when the lit pass happened to measure faster than the unlit one.
            append(
                L("Light adds %.2f ms per frame", "Свет добавляет %.2f мс на кадр")
                    .format(on.totalMs - off.totalMs),
            )
        }
    }

    private fun run(name: String, lights: Boolean, img: ImageBitmap, tick: () -> Unit): Row {
        val doc = LightBench.scene()
        val scene = doc.scenes.first()
        // Only the lights flag differs between the two passes, and the scene is built afresh for
        // each pass.
        val opts = RenderOptions(false, false, lights = lights)
        // Прогрев перед замером.
        for (frame in 0 until 3) {
            ComposeRenderer.renderInto(img, -1, 1f, RenderPlan.build(doc, scene, frame, opts), emptyMap())
        }
        val plans = ArrayList<Double>()
        val draws = ArrayList<Double>()
        repeat(5) {
            var plan = 0L
            var draw = 0L
            for (frame in 0 until 24) {
                // Plan time covers only RenderPlan.build and draw time only renderInto, so the two
                // add up to the frame cost without overlap.
                val t0 = System.nanoTime()
                val ops = RenderPlan.build(doc, scene, frame, opts)
                val t1 = System.nanoTime()
                ComposeRenderer.renderInto(img, -1, 1f, ops, emptyMap())
                draw += System.nanoTime() - t1
                plan += t1 - t0
            }
            val frames = 24L
            // The Long division runs first and truncates to whole nanoseconds: 48,000,000 ns over
            // 24 frames gives 2,000,000 ns, or 2.00 ms.
            plans.add(plan / frames / 1e6)
            draws.add(draw / frames / 1e6)
            tick()
        }
        // Медианы по прогонам.
        return Row(name, plans.sorted()[plans.size / 2], draws.sorted()[draws.size / 2])
    }

    fun run(progress: (Float) -> Unit = {}): Result {
        val img = ImageBitmap(1280, 720)
        // Два замера по 5 прогонов — 10 шагов прогресса.
        val steps = 10f
        var done = 0
        // Each of the 10 runs calls this once, so progress reports 0.1, 0.2 … 1.0.
        val tick: () -> Unit = {
            done++
            progress(done / steps)
        }
        val off = run(L("Without light", "Без света"), false, img, tick)
        val on = run(L("With light", "Со светом"), true, img, tick)
        return Result(
            off = off,
            on = on,
            device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
        )
    }
}
