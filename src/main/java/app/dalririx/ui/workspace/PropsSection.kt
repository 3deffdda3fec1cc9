/*
 * Builds the properties panel for the current selection as a column of control groups. Each group
 * appears only when the selection fits it: box fields when bounds exist, text controls for exactly
 * one text, a merge button when the editor allows it, instance properties when an instance is
 * given, line controls for a non-empty stroke list, and pivot fields for exactly one element.
 * Controls read their values from the arguments or `vm.editor` and write changes back through
 * editor or view-model calls. The only local state is the draft text of the two pivot fields.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Element
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.LineCap
import app.dalririx.core.model.LineJoin
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.StrokeScale
import app.dalririx.core.model.TextMetrics
import app.dalririx.core.model.Vec2
import app.dalririx.ui.theme.Ui
import java.util.Locale

/** Раздел свойств выделенного: поля рамки, контуры, текст и перенос по ширине рамки, объединение
 *  с рисунком, инстанс, свойства линий, точка вращения и нижний ряд [PropsSectionContent]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ObjectContent(
    what: String,
    vm: WorkspaceViewModel,
    inst: InstanceElement?,
    strokes: List<StrokePath>,
    sel: List<Element>,
    editorState: EditorState,
) {
    Text(what, color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
    // If `selectionBounds()` returns null, the box fields are left out entirely.
    vm.editor.selectionBounds()?.let { BoxFields(vm, it) }
    ContourButtons(vm)
    vm.editor.selectedTexts.singleOrNull()?.let { te ->              // один текст — его свойства
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Sets the tool to `Tool.TEXT` first, then starts editing this text by its id.
            TextButton({ vm.editor.tool = Tool.TEXT; vm.beginTextEdit(te.id) }) { Text(L("✎ Edit text", "✎ Редактировать текст")) }
            TextButton({ vm.breakTextApart() }) { Text(L("Break into outlines", "Разбить на контуры")) }
        }
        Explain(L("“Break into outlines”: the letters become a regular drawing (editable, but no longer as text).",
            "«Разбить на контуры»: буквы станут обычным рисунком (их можно править, но не как текст)."))
        // перенос по ширине рамки
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Wrap to box width", "Перенос по ширине рамки"), color = Ui.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The switch is on while `boxWidth` is non-null. Turning it on sets the width to the
            // measured text width (the first value of `TextMetrics.size`), raised to at least 60,
            // so a measured 42 gives 60. Turning it off passes null.
            Switch(te.boxWidth != null, { on ->
                vm.editor.setTextBox(te.id, if (on) TextMetrics.size(te).first.coerceAtLeast(60.0) else null)
            }, colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent))
        }
        // Shown only while wrapping is on. The range is 20–2000 and the label is rounded to a
        // whole number, so 123.6 shows as "124". Each change passes the key "textbox", while the
        // switch above passes no key.
        te.boxWidth?.let { SliderRow(L("Box width", "Ширина рамки"), it.toFloat(), 20f..2000f, { v -> "%.0f".format(v) }, { vm.editor.setTextBox(te.id, it.toDouble(), "textbox") }) }
        TextStyleControls(vm)
    }
    // стать обычной графикой: слиться с рисунком и стираться по частям
    if (vm.editor.canMergeIntoDrawing) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.mergeIntoDrawing() }) { Text(L("Drawing", "Рисунок"), color = Ui.accent) }
            Explain(L("the object becomes regular drawing: it merges with the drawing and erases in parts",
                "объект станет обычной графикой: сольётся с рисунком, будет стираться по частям"))
        }
    }
    inst?.let { InstanceProps(vm, it) }
    // свойства линий; в полях показывается первая линия выделения
    if (strokes.isNotEmpty()) {
        // All fields below show the first stroke's values, even when other selected strokes
        // differ.
        val main = strokes.first()
        // The range is 0.25–60 and the label shows one decimal. Every change carries the merge key
        // "strokeWidth".
        SliderRow(L("Width", "Толщина"), main.width.toFloat(), 0.25f..60f, { v -> "%.1f".format(v) },
            { vm.editor.setStrokeProps(strokeWidth = it.toDouble(), mergeKey = "strokeWidth") })
        // сброс переменного профиля толщины, если он есть хоть у одной линии
        if (strokes.any { it.profile != null })
            TextButton({ vm.editor.resetWidthProfile() }) { Text(L("Reset width profile", "Сбросить профиль толщины")) }
        // Rebuilds the style settings from the first stroke's style, dash and gap. The chosen
        // settings are passed as `style` with the merge key "strokeStyle".
        LineStyleControls(LineStyleSettings(main.style, main.dash, main.gap)) { vm.editor.setStrokeProps(mergeKey = "strokeStyle", style = it) }
        // Each dropdown passes only the property it changes to `setStrokeProps`.
        DropRow(L("Line caps", "Концы линии"), main.cap, listOf(LineCap.ROUND to L("Round", "Круглые"), LineCap.SQUARE to L("Square", "Квадратные"), LineCap.BUTT to L("Flat", "Срезанные"))) { vm.editor.setStrokeProps(cap = it) }
        DropRow(L("Joins", "Стыки"), main.join, listOf(LineJoin.ROUND to L("Round", "Круглые"), LineJoin.MITER to L("Miter", "Острые"), LineJoin.BEVEL to L("Bevel", "Скошенные"))) { vm.editor.setStrokeProps(join = it) }
        DropRow(L("When scaling", "При масштабировании"), main.scale, listOf(StrokeScale.NORMAL to L("Width changes", "Толщина меняется"), StrokeScale.NONE to L("Width stays", "Толщина постоянная"), StrokeScale.HORIZONTAL to L("Horizontal only", "Только по ширине"), StrokeScale.VERTICAL to L("Vertical only", "Только по высоте"))) { vm.editor.setStrokeProps(scale = it) }
    }
    // точка вращения одного выделенного объекта; ✕ — сбросить к центру
    sel.singleOrNull()?.let { e ->
        vm.editor.pivotOfSelection()?.let { p ->
            // поля пересоздаются при смене объекта или координаты точки
            var px by remember(e.id, p.x) { mutableStateOf("%.1f".format(Locale.US, p.x)) }
            // Each remembered field is reset when the element id or its own coordinate changes,
            // and keeps the typed draft otherwise. `Locale.US` writes a dot as the decimal mark,
            // for example 12.5, so the parse below can read it back.
            var py by remember(e.id, p.y) { mutableStateOf("%.1f".format(Locale.US, p.y)) }
            // `pivotOfSelection()` still gives a point when `e.pivot` is null. In that case the
            // label gets the "(center)" suffix.
            Text(L("Pivot point", "Опорная точка") + if (e.pivot == null) L(" (center)", " (центр)") else "",
                color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(px, { px = it }, label = { Text("X") }, singleLine = true, modifier = Modifier.weight(1f).padding(end = 4.dp))
                OutlinedTextField(py, { py = it }, label = { Text("Y") }, singleLine = true, modifier = Modifier.weight(1f).padding(end = 4.dp))
                TextButton({
                    // A comma is turned into a dot, so "12,5" reads as 12.5. If either field fails
                    // to parse, nothing is applied and both fields keep their text.
                    val x = px.replace(',', '.').toDoubleOrNull(); val y = py.replace(',', '.').toDoubleOrNull()
                    if (x != null && y != null) vm.editor.setPivot(Vec2(x, y))
                }) { Text("✓") }
            }
            // The "Center" button appears only when an explicit pivot is set. Pressing it passes
            // null to clear that pivot.
            if (e.pivot != null) TextButton({ vm.editor.setPivot(null) }) { Text(L("Center", "Центр")) }
        }
    }
    // The bottom controls sit in a `FlowRow`, so they wrap onto new lines when the panel is
    // narrow.
    FlowRow(Modifier.padding(top = 4.dp)) {
        PropsSectionContent(vm, editorState)
    }
}
