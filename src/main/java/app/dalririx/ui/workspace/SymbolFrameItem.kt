/*
 * Draws one cell in the row of a symbol's frames: a 52 dp white canvas with that frame rendered to
 * fit, and the frame number below it. The constructor holds what every cell shares: the selected
 * index, the pick callback, the symbol's bounding box, the document, the scene and the view
 * model's bitmaps. Each call passes a frame index, and the cell builds its own render plan for
 * that index. Selection only changes the border width and the border and number colors. A tap
 * reports the index through onPick.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.model.Document
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.data.AppSettings
import app.dalririx.render.ComposeRenderer
import app.dalririx.ui.theme.Ui
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/** Item da fileira de quadros do símbolo: miniatura do quadro e seu número. */
internal class SymbolFrameItem(
    private val selected: Int,
    private val onPick: (Int) -> Unit,
    private val box: Rect?,
    private val doc: Document,
    private val scene: Scene,
    private val vm: WorkspaceViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Only this comparison with selected marks a cell as chosen, so exactly one cell is
        // highlighted when selected is a valid index.
        val isSel = index == selected
        Column(
            Modifier.padding(end = 4.dp).clip(RoundedCornerShape(6.dp))
                .border(
                    if (isSel) 2.dp else 1.dp,
                    if (isSel) Ui.accent else Ui.line, RoundedCornerShape(6.dp),
                )
                .clickable { onPick(index) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(
                Modifier.size(52.dp).background(Color.White),
            ) {
                // Without a box nothing is drawn, and the cell shows only its white background.
                val b = box ?: return@Canvas
                // Ajusta a caixa do símbolo a 90% da miniatura, centralizada
                val sc = min(size.width / b.width.coerceAtLeast(1.0).toFloat(),
                    size.height / b.height.coerceAtLeast(1.0).toFloat()) * 0.9f
                // The offsets move the box's center to the canvas center. For a 100×100 px canvas
                // and a box from 0 to 200 wide and 0 to 50 tall, sc is min(0.5, 2)×0.9 = 0.45 and
                // tx is 50 − 100×0.45 = 5.
                val tx = size.width / 2f - ((b.left + b.right) / 2.0).toFloat() * sc
                val ty = size.height / 2f - ((b.top + b.bottom) / 2.0).toFloat() * sc
                val c = drawContext.canvas
                val saved = drawContext.size
                // The transform changes the shared canvas, so the finally block restores it and
                // resets drawContext.size, even when rendering throws.
                c.save()
                try {
                    // Translating and then scaling about the origin maps each box point p to p×sc
                    // + t in canvas space.
                    with(drawContext.transform) { translate(tx, ty); scale(sc, pivot = Offset.Zero) }
                    with(ComposeRenderer) {
                        // The plan is rebuilt on every draw for this frame index, with particle
                        // options taken from AppSettings. The renderer also receives sc.
                        drawPlan(
                            RenderPlan.build(doc, scene, index, AppSettings.particles(RenderOptions())),
                            vm.bitmaps, pxScale = sc,
                        )
                    }
                } finally {
                    c.restore(); drawContext.size = saved
                }
            }
            // Frame numbers are shown counting from 1, while index counts from 0.
            Text("${index + 1}", color = if (isSel) Ui.accent else Ui.muted, fontSize = 10.sp)
        }
    }
}
