/*
 * Shows paint-type choices for whichever target fillTarget selects, followed by a no-paint swatch.
 * For fill it offers solid, linear and radial chips, matched against state.fillPaint. For line it
 * offers a single Color chip tied to strokeNone. The no-paint swatch takes its highlight from the
 * none constructor argument rather than from state, so the caller must keep that flag in step with
 * the current target.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L

@Composable
fun FlowRowScope.PaintButtons(vm: WorkspaceViewModel, state: EditorState, none: Boolean) {
    if (vm.fillTarget) {
        Chip(
            L("Solid", "Сплошной"),
            state.fillPaint == app.dalririx.core.editor.FillPaint.SOLID,
            onClick = { vm.setFillPaint(app.dalririx.core.editor.FillPaint.SOLID) },
        )
        Chip(
            L("Linear", "Линейный"),
            state.fillPaint == app.dalririx.core.editor.FillPaint.LINEAR,
            onClick = { vm.setFillPaint(app.dalririx.core.editor.FillPaint.LINEAR) },
        )
        Chip(
            L("Radial", "Радиальный"),
            state.fillPaint == app.dalririx.core.editor.FillPaint.RADIAL,
            onClick = { vm.setFillPaint(app.dalririx.core.editor.FillPaint.RADIAL) },
        )
    } else {
        Chip(L("Color", "Цвет"), !state.strokeNone, onClick = { vm.setStrokeNone(false) })
    }
    // A swatch with a null color stands for no paint, and its tap goes to the same target the
    // chips above edit.
    PaintSwatch(
        color = null, stops = null, modifier = Modifier.padding(4.dp).size(44.dp, 30.dp),
        selected = none,
        onClick = {
            if (vm.fillTarget) vm.setFillPaint(app.dalririx.core.editor.FillPaint.NONE)
            else vm.setStrokeNone(true)
        },
    )
}
