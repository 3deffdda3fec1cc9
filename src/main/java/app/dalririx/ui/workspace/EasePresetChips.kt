/*
 * Shows one chip per easing preset in a flow row. Tapping a chip replaces the whole segment list
 * with that preset converted to curve segments, which discards any custom edits in the editor.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.eval.Easing
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset

// -- мелкие кирпичики UI ------

@Composable
internal fun FlowRowScope.curvePresetChips(segs: MutableState<List<Easing.Seg>>) {
    listOf(
        EasePreset.LINEAR to L("Linear", "Ровно"),
        EasePreset.EASE_IN to L("Ease in", "Разгон"),
        EasePreset.EASE_OUT to L("Ease out", "Торможение"),
        EasePreset.EASE_IN_OUT to L("Smooth", "Плавно"),
        EasePreset.BACK to L("Bounce", "Отскок"),
    ).forEach { (preset, name) ->
        Chip(name, false, onClick = { segs.value = Easing.asCurve(Ease(preset)) })
    }
}
