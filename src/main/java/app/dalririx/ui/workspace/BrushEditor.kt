/*
 * Builds a preview stroke for a brush setting and hosts the dialog that edits that setting.
 * brushPreviewFills feeds a fixed stroke with varying pressure into a StrokeBuilder and turns the
 * result into Fill objects. BrushPreview caches those fills, converts them to Compose paths, and
 * scales them to fit its canvas. BrushEditorDialog keeps the edited settings, the delete question
 * and the shape pad's visibility in states it hands to the content composable. The shape pad writes back into that state, and the delete
 * confirmation acts on the brush library and the editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.dalririx.core.draw.BrushKind
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.draw.Planar
import app.dalririx.core.draw.StampShape
import app.dalririx.core.draw.Stamps
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Colors
import app.dalririx.core.model.Fill
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.data.BrushLibrary
import app.dalririx.render.ComposeRenderer

import kotlin.math.sin

/** Size of the preview area the stroke is laid out in. */
private const val PW = 420.0
/**
 * The stroke centreline sits at y = 70, so the 28-unit wave keeps it between 42 and 98 inside this
 * height.
 */
private const val PH = 140.0

/**
 * This brush applied to a fixed preview stroke. Kept separate from the
 * composable below so the geometry can be built without Compose.
 */
fun brushPreviewFills(s: BrushSettings, color: Int, wave: Boolean = true): List<Fill> {
    // The preview is always built as a fill brush. The sine wave is the default
    // preview shape; [wave] drops it to a flat line.
    val probe = StrokeBuilder(s.copy(kind = BrushKind.FILL_BRUSH, stabilizer = 0))
    // The loop bound is inclusive, so the builder gets 91 samples, with t stepping by 1/90 from 0
    // to 1.
    val n = 90
    for (i in 0..n) {
        // At i = 45, t = 0.5, so x = 210. The wave term is sin(π) = 0, giving y = 70, and the
        // pressure reaches 0.35 + 0.65 = 1.0.
        val t = i.toDouble() / n
        val x = 30.0 + 360.0 * t                       // 30..390 — inside the 420-wide preview
        val y = 70.0 + if (wave) 28.0 * sin(t * Math.PI * 2) else 0.0   // one full wave (or a flat line)
        probe.add(x, y, 0.35 + 0.65 * sin(t * Math.PI))   // soft in / full / soft out
    }
    // A stretched brush becomes one closed fill per tone, a stamped one its
    // stamp fills, and anything else the plain stroke outline.
    if (s.style == BrushStyle.STRETCH) {
        // Each entry pairs an optional tone with segments, and all segments of one tone are merged
        // into a single PathData. Non-zero winding keeps overlapping segments filled, whereas
        // even-odd would cut holes where they cross.
        return probe.stretched().map { (tone, segs) ->
            Fill(
                id = "p",
                color = if (s.stampTint || tone == null) color else tone,
                path = PathData(segs.flatMap { seg ->
                    seg.mapIndexed { i, q -> if (i == 0) PathCmd.Move(q.x, q.y) else PathCmd.Line(q.x, q.y) } + PathCmd.Close
                }),
                opacity = s.opacity,
                nonZero = true
            )
        }
    }
    // This is reached only when the style is not STRETCH, since that case has already returned.
    return if (s.isStamped())
        Stamps.toFills(s, probe.stamps(taper = true), color)
    else
        listOf(Fill(id = "p", color = color, path = Planar.toPath(probe.outline().flatten()), opacity = s.opacity))
}

/** Live preview of a brush laid out across its card — stamped brushes as their
 *  individual stamp shapes, the others as the full outline. */
@Composable
fun BrushPreview(s: BrushSettings, color: Int, modifier: Modifier, wave: Boolean = true) {
    // Rebuild the geometry only when the brush, colour or preview shape
    // changes, and convert each PathData to a Path once instead of on every draw.
    val fills = remember(s, color, wave) { runCatching { brushPreviewFills(s, color, wave) }.getOrDefault(emptyList()) }
    // If building the fills throws, the list is empty and the canvas draws nothing.
    val compiled = remember(fills) {
        fills.map { f ->
            val path = with(ComposeRenderer) { f.path.toPath() }
            // Fills not flagged nonZero use even-odd, so overlapping subpaths inside them leave
            // gaps.
            path.fillType = if (f.nonZero) PathFillType.NonZero else PathFillType.EvenOdd
            path to f
        }
    }
    Canvas(modifier) {
        // A uniform fit keeps the aspect ratio. For an 840×140 canvas, the scale is min(2.0, 1.0)
        // = 1.0, ox = (840 − 420) / 2 = 210, and oy = 0.
        val scale = minOf(size.width / PW.toFloat(), size.height / PH.toFloat())
        val ox = (size.width - PW.toFloat() * scale) / 2f
        val oy = (size.height - PH.toFloat() * scale) / 2f
        withTransform({ translate(ox, oy) }) {
            withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
                for ((p, f) in compiled)
                    // Drawn alpha is the colour's own alpha times the brush opacity, clamped to
                    // 0..1. A fully opaque colour at opacity 0.5 draws at 0.5.
                    drawPath(p, Color(f.color).copy(alpha = (Colors.alpha(f.color) * f.opacity).toFloat().coerceIn(0f, 1f)))
            }
        }
    }
}

/**
 * Full brush editor dialog, with the custom stamp shape pad and the
 * delete confirmation it opens.
 */
@Composable
fun BrushEditorDialog(vm: WorkspaceViewModel, initial: BrushSettings, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // b is the working copy. initial stays untouched, so the preset check and the delete both
    // refer to the brush the dialog opened with.
    val b = remember { mutableStateOf(initial) }
    val askDelete = remember { mutableStateOf(false) }
    val showShapePad = remember { mutableStateOf(false) }
    val isPreset = BrushLibrary.isBuiltIn(initial)
    // The preview uses the active colour, falling back to dark grey when that
    // colour is almost fully transparent.
    val activeColor = vm.state.fillColor
    // An active colour with alpha 0.03 previews in dark grey, while alpha 0.05 or more uses the
    // colour itself.
    val previewColor = if (Colors.alpha(activeColor) < 0.05) 0xFF333333.toInt() else activeColor
    // Taps outside the dialog do not close it, and the platform's default width does not constrain
    // its content.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        BrushEditorContent(isPreset, initial, previewColor, b, onDismiss, ctx, vm, askDelete, showShapePad)
    }

    // Sub-editor for the CUSTOM stamp shape; applying a part makes it the
    // brush's only stamp part.
    if (showShapePad.value) {
        // Existing parts are handed over only when the brush already uses the CUSTOM shape.
        // Otherwise the pad starts empty.
        ShapePadDialog(
            initial = if (b.value.stamp == StampShape.CUSTOM) b.value.stampParts else emptyList(),
            onDismiss = { showShapePad.value = false },
            onDone = { part ->
                b.value = b.value.copy(stamp = StampShape.CUSTOM, stampParts = listOf(part), stampTint = true)
                showShapePad.value = false
            }
        )
    }

    // Confirming deletes the opened brush from the library, switches the editor to INK, and then
    // closes both this alert and the editor dialog.
    if (askDelete.value) {
        AlertDialog(
            onDismissRequest = { askDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    BrushLibrary.delete(initial)
                    vm.editor.setBrush(BrushSettings.INK)
                    askDelete.value = false; onDismiss()
                }) { Text(L("Delete", "Удалить")) }
            },
            dismissButton = { TextButton(onClick = { askDelete.value = false }) { Text(L("Cancel", "Отмена")) } },
            title = { Text(L("Delete brush “${initial.name}”?", "Удалить кисть «${initial.name}»?")) },
            text = { Text(L("This cannot be undone.", "Это действие нельзя отменить.")) }
        )
    }
}
