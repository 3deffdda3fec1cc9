/*
 * Measures drawing speed on the device with the engine's real Compose renderer and returns a
 * two-language text report. DrawBench builds the scene and does the timing. This code hands it a
 * draw callback that renders each op list into one 1280×720 bitmap, and prints the results under a
 * header naming the device make, model and Android release.
 */
package app.dalririx.render

import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import app.dalririx.core.editor.DrawBench
import app.dalririx.core.i18n.L
import app.dalririx.core.render.DrawOp

/**
 * Замер рисунка на устройстве. [DrawBench] строит сцену и гоняет замеры;
 * здесь — настоящий рисовальщик движка.
 */
object DrawBenchmark {

    fun run(progress: (Float) -> Unit = {}): String {
        // Allocated once, so every timed call reuses it and each render overwrites the previous
        // one.
        val img = ImageBitmap(1280, 720)
        fun draw(ops: List<DrawOp>) {
            ComposeRenderer.renderInto(img, -1, 1f, ops, emptyMap())
        }
        val r = DrawBench.run(::draw, progress)

        val device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
        return buildString {
            appendLine(L("Drawing benchmark", "Замер рисунка") + ", $device")
            appendLine(
                L(
                    "Scene: 5 layers, a grid of lines, a circle, 60 fills, lines of variable width; 1280×720, median of 5 runs",
                    "Сцена: 5 слоёв, сетка линий, круг, 60 заливок, линии переменной толщины; 1280×720, медиана из 5 прогонов",
                ),
            )
            // Formatting follows the default locale, so the decimal separator may be a comma.
            appendLine(L("Frame (plan and drawing): %.2f ms", "Кадр (план и рисование): %.2f мс").format(r.frameMs))
            appendLine(L("Bending a line, per finger move: %.2f ms", "Изгиб линии на сдвиг пальца: %.2f мс").format(r.bendMs))
            appendLine(L("Fill of a cell: %.1f ms", "Заливка клетки: %.1f мс").format(r.fillCellMs))
            appendLine(L("Fill of a large area: %.1f ms", "Заливка большой области: %.1f мс").format(r.fillBigMs))
            append(L("Brush stroke across the drawing: %.1f ms", "Мазок кисти поперёк рисунка: %.1f мс").format(r.strokeMs))
        }
    }
}
