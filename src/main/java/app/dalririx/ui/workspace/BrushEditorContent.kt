/*
 * Wraps the brush editor body in a panel surface that fills the available space, with 12 dp
 * padding and 14 dp rounded corners, passing every argument through unchanged. The body holds the
 * name, the preview, the style, tip and stamp choices, the sliders and the action buttons.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

@Composable
internal fun BrushEditorContent(builtIn: Boolean, initial: BrushSettings, color: Int, brushState: MutableState<BrushSettings>, onDismiss: () -> Unit, context: Context, vm: WorkspaceViewModel, askDeleteState: MutableState<Boolean>, drawShapeState: MutableState<Boolean>) {
    Surface(Modifier.fillMaxSize().padding(12.dp), RoundedCornerShape(14.dp), Ui.panel) {
        // The body gets the same brush, delete-confirmation and draw-shape states the caller owns,
        // so changes made inside it are seen by whoever created those states.
        BrushEditorBody(builtIn, initial, color, brushState, onDismiss, context, vm, askDeleteState, drawShapeState)
    }
}

/** The editor body on [brushState]; [drawShapeState] opens the shape pad, [askDeleteState] the delete question. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BrushEditorBody(builtIn: Boolean, initial: BrushSettings, color: Int, brushState: MutableState<BrushSettings>, onDismiss: () -> Unit, context: Context, vm: WorkspaceViewModel, askDeleteState: MutableState<Boolean>, drawShapeState: MutableState<Boolean>) {
    val b = brushState.value
    fun set(f: (BrushSettings) -> BrushSettings) { brushState.value = f(brushState.value) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(if (builtIn) L("Brush “${initial.name}”: saving makes your own copy", "Кисть «${initial.name}»: сохранение создаст свою копию")
                else L("Your brush", "Своя кисть"), color = Ui.muted, fontSize = 12.sp)
            OutlinedTextField(b.name, { t -> set { it.copy(name = t) } }, label = { Text(L("Name", "Имя")) }, singleLine = true)
            BrushPreview(b, color, Modifier.padding(vertical = 8.dp).fillMaxWidth().height(90.dp).clip(RoundedCornerShape(8.dp)).background(Ui.panelRaised))
            Label(L("Style", "Стиль"))
            FlowRow { BrushStyleChips(brushState) }
            if (b.style == BrushStyle.STROKE) {
                Label(L("Tip", "Кончик"))
                FlowRow { BrushEditorTipChips(brushState) }
            } else {
                Label(L("Shape", "Форма"))
                FlowRow { BrushEditorStampChips(brushState) }
                TextButton({ drawShapeState.value = true }) { Text(L("Draw your own shape…", "Нарисовать свою форму…")) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Paint with the current color", "Красить текущим цветом"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
                    Switch(b.stampTint, { on -> set { it.copy(stampTint = on) } })
                }
            }
            if (b.style == BrushStyle.PATTERN) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Turn along the line", "Поворачивать вдоль линии"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
                    Switch(b.followLine, { on -> set { it.copy(followLine = on) } })
                }
                SliderRow(L("Spacing", "Промежуток"), b.patternSpacing.toFloat(), 0f..3f, { "%.1f".format(it) }) { v -> set { it.copy(patternSpacing = v.toDouble()) } }
            }
            SliderRow(L("Size", "Размер"), b.size.toFloat(), 1f..200f, { "%.0f".format(it) }) { v -> set { it.copy(size = v.toDouble()) } }
            SliderRow(L("Opacity", "Непрозрачность"), b.opacity.toFloat(), 0.05f..1f, { "${(it * 100).toInt()}%" }) { v -> set { it.copy(opacity = v.toDouble()) } }
            SliderRow(L("Smoothing", "Сглаживание"), b.stabilizer.toFloat(), 0f..100f, { "${it.toInt()}" }) { v -> set { it.copy(stabilizer = v.toInt()) } }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            BrushEditorActionButtons(onDismiss, builtIn, context, vm, askDeleteState, brushState)
        }
    }
}
