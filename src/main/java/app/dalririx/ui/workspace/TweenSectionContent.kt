/*
 * Renders the tween settings for one keyframe span inside a column. With a tween present, it shows
 * the tween kind, the frame range, any evaluator warning, the common curve, per-property curve
 * overrides and, for non-shape tweens, the rotation controls; with no tween, it shows only an
 * explanation. Every edit goes through vm.editor rather than changing the Tween directly. The
 * curveProp and curveOpen states are shared with the property chips, and the "continue" switch
 * always renders last.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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

import app.dalririx.core.editor.EditorState
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Rotation
import app.dalririx.core.model.Tween
import app.dalririx.core.model.TweenProp
import app.dalririx.core.model.TweenType
import app.dalririx.ui.theme.Ui

/**
 * curveProp and curveOpen are MutableState objects owned by the caller, so the writes made here
 * are seen wherever the caller reads them.
 */
@Composable
fun ColumnScope.AnimationContent(
    tween: Tween?,
    next: Keyframe?,
    kf: Keyframe,
    editorState: EditorState,
    vm: WorkspaceViewModel,
    curveProp: MutableState<TweenProp?>,
    curveOpen: MutableState<Boolean>,
) {
    // When tween is null, only the explanation and the trailing switch render.
    if (tween != null) {
        // Tween kind: motion or shape
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Motion counts as selected for any type other than SHAPE, but tapping it always sets
            // CLASSIC.
            Chip(L("Motion", "Движения"), tween.type != TweenType.SHAPE,
                onClick = { vm.editor.setTweenProps { t -> t.copy(type = TweenType.CLASSIC) } })
            Chip(L("Shape", "Формы"), tween.type == TweenType.SHAPE,
                onClick = { vm.editor.setTweenProps { t -> t.copy(type = TweenType.SHAPE) } })
        }

        // Frames are shown 1-based; for example, kf.start 0 and next.start 11 display as "Frames
        // 1-12".
        Text(
            if (next != null) L("Frames ${kf.start + 1}-${next.start + 1}",
                "Кадры ${kf.start + 1}-${next.start + 1}")
            else L("Frame ${kf.start + 1} → waiting for the next key",
                "Кадр ${kf.start + 1} → ждёт следующий ключ"),
            color = Ui.muted, fontSize = 12.sp
        )
        // Show a warning when the evaluator reports a problem with this tween
        FrameEvaluator.tweenProblem(editorState.layer, kf)?.let { msg ->
            Text(msg, color = Ui.warn, fontSize = 11.sp)
        }
        // The curve row: thumbnail and current speed name; a tap opens the
        // editor for the common curve
        val openCurve = { curveProp.value = null; curveOpen.value = true }
        // The clip comes before border and clickable so the tap ripple stays inside the rounded
        // corners, and the inner padding after clickable keeps the padded area tappable.
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Ui.line, RoundedCornerShape(8.dp))
                .clickable { openCurve() }
                .padding(6.dp)) {
            CurveThumb(tween.ease, Modifier.size(44.dp))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(L("Speed", "Скорость"), color = Ui.muted, fontSize = 11.sp)
                // The speed name is found by matching the ease preset; if no entry matches, the
                // text is empty.
                Text(easeNames.firstOrNull { it.first == tween.ease.preset }?.second ?: "",
                    color = Ui.text, fontSize = 13.sp)
            }
            Text(L("Edit ›", "Изменить ›"), color = Ui.accent, fontSize = 12.sp)
        }

        // Per-property curve overrides
        Text(
            L("Own curve for a property (others follow the common one):",
                "Своя кривая у свойства (остальные идут по общей):"),
            color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp)
        )
        // The chips get the same curveProp and curveOpen states that the curve row sets.
        FlowRow {
            TweenPropEaseChips(tween = tween, curveProp = curveProp, curveOpen = curveOpen)
        }
        // The reset button appears only while some override exists, and it clears overrides by
        // calling setTweenPropEase with null once for every TweenProp entry.
        if (tween.propEases.isNotEmpty()) {
            TextButton(
                onClick = {
                    TweenProp.entries.forEach { vm.editor.setTweenPropEase(it, null) }
                },
                content = {
                    Text(L("Drop overrides", "Сбросить переопределения"),
                        color = Ui.accent, fontSize = 12.sp)
                }
            )
        }

        // Rotation settings are skipped entirely for shape tweens.
        if (tween.type != TweenType.SHAPE) {
            DropRow(
                L("Rotation", "Вращение"), tween.rotate,
                listOf(Rotation.AUTO to L("As in keys", "Как в ключах"),
                    Rotation.NONE to L("None", "Нет"),
                    Rotation.CW to L("Clockwise", "По часовой"),
                    Rotation.CCW to L("Counterclockwise", "Против часовой"))
            ) { r -> vm.editor.setTweenProps { t -> t.copy(rotate = r) } }
            // The extra turns stepper appears only for the explicit clockwise and counterclockwise
            // directions, not for AUTO or NONE.
            if (tween.rotate == Rotation.CW || tween.rotate == Rotation.CCW) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Extra turns", "Доп. оборотов"), color = Ui.muted, fontSize = 12.sp,
                        modifier = Modifier.weight(1f))
                    // Turns are limited to the range 0 to 50 by the Stepper arguments.
                    Stepper(tween.turns, 0, 50) { v -> vm.editor.setTweenProps { t -> t.copy(turns = v) } }
                }
            }
        }
    } else {
        Explain(L("There's no animation in this span. Set two keys and choose “Animation” in the timeline.",
            "На этом промежутке анимации нет. Поставьте два ключа и выберите «Анимация» на шкале."))
    }

    // Whether new keys continue the animation
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(L("New keys continue the animation", "Новые ключи продолжают анимацию"),
            color = Ui.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // The switch reads its value from editorState but writes through vm.editor, so it renders
        // whether or not a tween exists.
        Switch(editorState.continueTween, { vm.editor.continueTween = it })
    }
}
