/*
 * Renders the saved easing curves as chips in a flow row, followed by a chip that saves the
 * current curve. savedState holds the list shown, and every change to it is written through
 * store.save as the whole new list. Tapping a chip replaces segsState with the segments rebuilt
 * from that chip's stored values.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.eval.Easing
import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

/** Saved curves as chips (tap = apply, long-press = delete) + "+ Save this
 *  one". Saving prompts nothing: the current curve is flattened and named
 *  by slot. */
@Composable
fun FlowRowScope.savedCurveChips(
    store: CurvePrefs,
    savedState: MutableState<List<CurvePrefs.Saved>>,
    segsState: MutableState<List<Easing.Seg>>,
) {
    // Chips follow list order. A tap changes nothing when Easing.segments returns null, so the
    // current curve stays.
    savedState.value.forEach { saved ->
        Text(
            saved.name,
            modifier = Modifier
                .padding(end = 6.dp, bottom = 6.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, Ui.line, RoundedCornerShape(8.dp))
                .combinedClickable(
                    onClick = { Easing.segments(saved.values)?.let { segsState.value = it } },
                    onLongClick = { savedState.value = savedState.value - saved; store.save(savedState.value) },
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Ui.text, fontSize = 12.sp,
        )
    }
    Text(
        L("+ Save this one", "+ Сохранить эту"),
        modifier = Modifier
            .padding(bottom = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable {
                // The name is fixed at save time from the list size and the current language. With
                // two saved curves, the new one becomes "Curve 3". The stored values are the
                // flattened current segments.
                savedState.value = savedState.value +
                    CurvePrefs.Saved(L("Curve ${savedState.value.size + 1}", "Кривая ${savedState.value.size + 1}"), Easing.flatten(segsState.value))
                // This runs after the state update, so the store gets the list now on screen, new
                // entry included.
                store.save(savedState.value)
            }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Ui.accent, fontSize = 12.sp,
    )
}
