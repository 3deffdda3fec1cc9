/*
 * Maps one CameraState onto inspector controls and sends every change back through
 * vm.editor.setCamera as a whole new CameraState, built by copying the cam this instance holds
 * with one or a few fields replaced. The zoom, rotation and position sliders tag their writes
 * "cam", the effect sliders tag theirs "cam-fx", and the swatch clicks and the reset send no tag.
 * The view-through toggle is stored on the view model, not in the camera.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.EditorState
import app.dalririx.core.i18n.L
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Document
import app.dalririx.ui.theme.Ui

/** Inspector section for the camera: a view-through toggle, zoom / rotation / X / Y sliders and the
 *  whole-frame effects (blur / brightness / tint / vignette). The colour squares take the current
 *  fill colour. */
@Composable
internal fun ColumnScope.CameraContent(cam: CameraState, vm: WorkspaceViewModel, doc: Document, editorState: EditorState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(L("Camera view", "Вид через камеру"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
        // Flips only vm.cameraView and leaves the camera state unchanged.
        Switch(
            checked = vm.cameraView,
            onCheckedChange = { vm.cameraView = it },
            colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent),
        )
    }
    // The slider is limited to 0.25..4, so zoom can never reach zero from here.
    SliderRow(L("Zoom", "Зум"), cam.zoom.toFloat(), 0.25f..4f, { "%.2f".format(it) }) {
        vm.editor.setCamera(cam.copy(zoom = it.toDouble()), "cam")
    }
    // Rotation is stored in radians but edited in degrees. A slider value of 90 is saved as
    // Math.toRadians(90.0), about 1.5708, and a stored π is shown as 180°.
    SliderRow(L("Rotation", "Поворот"), Math.toDegrees(cam.rotation).toFloat(), -180f..180f, { "${it.toInt()}°" }) {
        vm.editor.setCamera(cam.copy(rotation = Math.toRadians(it.toDouble())), "cam")
    }
    // The range spans one document width on either side of the page. For a width of 800 it
    // runs from -800 to 1600, so the camera centre can sit outside the page.
    SliderRow("X", cam.cx.toFloat(), -doc.width.toFloat()..doc.width * 2f, { it.toInt().toString() }) {
        vm.editor.setCamera(cam.copy(cx = it.toDouble()), "cam")
    }
    SliderRow("Y", cam.cy.toFloat(), -doc.height.toFloat()..doc.height * 2f, { it.toInt().toString() }) {
        vm.editor.setCamera(cam.copy(cy = it.toDouble()), "cam")
    }
    Label(L("Whole-frame effects", "Эффекты на весь кадр"))
    SliderRow(L("Blur", "Размытие"), cam.blur.toFloat(), 0f..40f, { "%.1f".format(it) }) {
        vm.editor.setCamera(cam.copy(blur = it.toDouble()), "cam-fx")
    }
    // Brightness runs from -1 to 1 and is shown as a percentage, so 0.5 reads 50% and -1 reads
    // -100%.
    SliderRow(L("Brightness", "Яркость"), cam.brightness.toFloat(), -1f..1f, { "${(it * 100).toInt()}%" }) {
        vm.editor.setCamera(cam.copy(brightness = it.toDouble()), "cam-fx")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.padding(end = 6.dp).size(22.dp).clip(RoundedCornerShape(5.dp))
                .background(Color(cam.tintColor)).border(1.dp, Ui.line, RoundedCornerShape(5.dp))
                .clickable {
                    // This keeps an existing tint strength, or uses 0.3 when the tint is at 0,
                    // so that picking a colour makes it visible at once.
                    val a = if (cam.tintAmount > 0.0) cam.tintAmount else 0.3
                    // OR-ing with 0xFF000000 forces full alpha. A fill of 0x00FF0000 becomes
                    // 0xFFFF0000, so a transparent fill still gives an opaque tint colour.
                    vm.editor.setCamera(cam.copy(tintColor = editorState.fillColor or 0xFF000000.toInt(), tintAmount = a))
                },
        )
        Box(Modifier.weight(1f)) {
            SliderRow(L("Tint", "Тон"), cam.tintAmount.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) {
                vm.editor.setCamera(cam.copy(tintAmount = it.toDouble()), "cam-fx")
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.padding(end = 6.dp).size(22.dp).clip(RoundedCornerShape(5.dp))
                .background(Color(cam.vignetteColor)).border(1.dp, Ui.line, RoundedCornerShape(5.dp))
                .clickable {
                    // This works like the tint swatch, but the fallback strength is 0.5.
                    val a = if (cam.vignette > 0.0) cam.vignette else 0.5
                    vm.editor.setCamera(cam.copy(vignette = a, vignetteColor = editorState.fillColor or 0xFF000000.toInt()))
                },
        )
        Box(Modifier.weight(1f)) {
            SliderRow(L("Vignette", "Виньетка"), cam.vignette.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) {
                vm.editor.setCamera(cam.copy(vignette = it.toDouble()), "cam-fx")
            }
        }
    }
    Explain(L("The square on the left takes the fill color. Effects are visible in \u201ccamera view\u201d and in the export; between camera keys with motion animation they change smoothly.",
        "Квадратик слева берёт цвет заливки. Эффекты видны в «виде через камеру» и в экспорте; между ключами камеры с анимацией движения меняются плавно."))
    // The button only appears while cam.hasEffects is true. Its reset zeroes the four effect
    // amounts but keeps tintColor and vignetteColor, so a later swatch click or slider change
    // brings back the previous colours.
    if (cam.hasEffects) {
        TextButton(onClick = {
            vm.editor.setCamera(cam.copy(blur = 0.0, brightness = 0.0, tintAmount = 0.0, vignette = 0.0))
        }) { /* camera effects off */ }
    }
}
