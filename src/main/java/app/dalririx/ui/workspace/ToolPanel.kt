/*
 * The Tool panel: every setting of the current tool. Brush: the brush cards (a tap takes one,
 * "Edit" opens the brush editor, "New brush" starts one from the current brush) with size and
 * opacity; light and particles: their own panels; select, lasso, eraser, fill, ink, pin and text:
 * their chip rows. Tools with nothing more to set say where their options are.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.data.BrushLibrary
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolRegistry

/** The Tool panel of the workspace (PanelTab.TOOL). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ToolPanel(vm: WorkspaceViewModel) {
    // Read once per composition; each slider builds its new settings by copying this snapshot with
    // one field changed, so the other fields keep the values the panel was last drawn with.
    val st = vm.state
    // the light and particle panels scroll by themselves
    if (st.tool == Tool.LIGHT) { LightPanel(vm, true); return }
    // Like the light panel, this returns before ScrollColumn, so these two tools get neither the
    // title label below nor the shared scroll column.
    if (st.tool == Tool.PARTICLES) { ParticlesPanel(vm, true); return }
    // Every other tool is laid out in one ScrollColumn under the key "tool", headed by its title
    // from ToolRegistry.
    ScrollColumn(vm, "tool") {
        Label(ToolRegistry.spec(st.tool).title)
        // Tools without a branch here fall through to the else caption instead of showing
        // controls.
        when (st.tool) {
            Tool.BRUSH -> BrushCards(vm)
            Tool.PENCIL -> {
                val pc = st.pencil
                // The slider gives a Float and the setting holds a Double; the reading keeps one
                // decimal, so 12.34 shows as "12.3".
                SliderRow(L("Width", "Толщина"), pc.size.toFloat(), 0.5f..60f, { "%.1f".format(it) }) { v -> vm.editor.setPencil(pc.copy(size = v.toDouble())) }
                // The percentage truncates: 0.375 shows as "37%".
                SliderRow(L("Opacity", "Непрозрачность"), pc.opacity.toFloat(), 0.05f..1f, { "${(it * 100).toInt()}%" }) { v -> vm.editor.setPencil(pc.copy(opacity = v.toDouble())) }
                // The stabilizer is an Int, so toInt truncates the slider value: 47.8 is stored
                // and shown as 47.
                SliderRow(L("Smoothing", "Сглаживание"), pc.stabilizer.toFloat(), 0f..95f, { "${it.toInt()}" }) { v -> vm.editor.setPencil(pc.copy(stabilizer = v.toInt())) }
            }
            Tool.SELECT -> {
                Label(L("Box selection", "Выделение рамкой")); FlowRow { SelectContactChips(st, vm) }
                Label(L("Dragging a line", "Перетаскивание линии")); FlowRow { BendModeChips(st, vm) }
                FlowRow { BendLookChips(st, vm) }
            }
            Tool.LASSO -> FlowRow { LassoModeChips(st, vm) }
            Tool.ERASER -> {
                FlowRow { EraserModeChips(st.eraser, vm) }
                // "%.0f" rounds only the reading: 12.6 shows "13" while 12.6 is stored.
                SliderRow(L("Size", "Размер"), st.eraser.size.toFloat(), 1f..200f, { "%.0f".format(it) }) { v -> vm.editor.setEraser(st.eraser.copy(size = v.toDouble())) }
            }
            Tool.FILL -> {
                Label(L("Close gaps", "Закрывать промежутки")); FlowRow { GapSizeChips(st, vm) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Lines of all layers", "Линии всех слоёв"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
                    // The switch writes straight to the editor's fillAllLayers; its checked state
                    // comes from the state snapshot.
                    Switch(st.fillAllLayers, { vm.editor.fillAllLayers = it })
                }
            }
            Tool.INK -> {
                // Ink settings are replaced by assigning the editor's inkSettings, not through a
                // setter call like the pencil and eraser.
                SliderRow(L("Width", "Толщина"), st.ink.width.toFloat(), 0.25f..60f, { "%.1f".format(it) }) { v -> vm.editor.inkSettings = st.ink.copy(width = v.toDouble()) }
                Label(L("Line caps", "Концы линии")); FlowRow { InkCapChips(st, vm) }
                Label(L("Joins", "Стыки")); FlowRow { InkJoinChips(st, vm) }
                FlowRow { InkReplaceChips(st, vm) }
            }
            Tool.PIN -> {
                SliderRow(L("Stiffness", "Жёсткость"), st.pins.stiffness.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) { v ->
                    vm.editor.pinSettings = st.pins.copy(stiffness = v.toDouble())
                }
                // FlowRow returns Unit, which is not null, so the elvis caption shows only when
                // pinTargetNow() gives null.
                vm.pinTargetNow()?.let { target -> FlowRow { WarpChips(vm, target) } }
                    ?: Explain(L("Tap a drawing or a symbol to put pins on it.", "Нажмите на рисунок или символ, чтобы ставить на него булавки."))
            }
            Tool.TEXT -> TextStyleControls(vm)
            else -> Explain(L("This tool's options are in the strip above the stage.", "Настройки этого инструмента в полосе над сценой."))
        }
    }
}

/** The brush cards with the brush editor, and the current brush's size and opacity. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BrushCards(vm: WorkspaceViewModel) {
    val ctx = LocalContext.current
    // remember runs BrushLibrary.init once, on the first composition of the cards; recompositions
    // reuse the stored true and skip the call.
    remember { BrushLibrary.init(ctx); true }
    val b = vm.state.brush
    // The brush open in BrushEditorDialog; null keeps the dialog closed.
    var editing by remember { mutableStateOf<BrushSettings?>(null) }
    val color = vm.state.fillColor
    FlowRow {
        for (preset in BrushLibrary.fillBrushes()) {
            // The current brush's card gets a 2dp accent border, every other card a 1dp line
            // border.
            val on = b.id == preset.id
            Column(
                Modifier.padding(3.dp).width(96.dp).clip(RoundedCornerShape(8.dp))
                    .border(if (on) 2.dp else 1.dp, if (on) Ui.accent else Ui.line, RoundedCornerShape(8.dp))
                    .clickable { vm.editor.setBrush(preset) }.padding(4.dp),
            ) {
                BrushPreview(preset, color, Modifier.fillMaxWidth().height(32.dp).background(Ui.panelRaised), wave = false)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(preset.name, Modifier.weight(1f), color = Ui.text, fontSize = 11.sp, maxLines = 1)
                    // The ✎ has its own clickable, so a tap on it opens the editor for this preset
                    // without going to the card's click.
                    Text("✎", Modifier.clickable { editing = preset }.padding(horizontal = 4.dp), color = Ui.accent, fontSize = 13.sp)
                }
            }
        }
    }
    // The copy keeps every setting of the current brush but not its id, so it matches no card and
    // the editor starts a new brush.
    TextButton({ editing = b.copy(id = "", name = b.name) }) { Text(L("+ New brush from the current one", "+ Новая кисть из текущей")) }
    // Unlike the preset cards, the sliders change the current brush itself, copied from b with the
    // new size or opacity.
    SliderRow(L("Size", "Размер"), b.size.toFloat(), 0.5f..120f, { "%.0f".format(it) }) { v -> vm.editor.setBrush(b.copy(size = v.toDouble())) }
    SliderRow(L("Opacity", "Непрозрачность"), b.opacity.toFloat(), 0.05f..1f, { "${(it * 100).toInt()}%" }) { v -> vm.editor.setBrush(b.copy(opacity = v.toDouble())) }
    // The dialog's dismiss callback resets editing to null, which removes the dialog on the next
    // composition.
    editing?.let { BrushEditorDialog(vm, it) { editing = null } }
}
