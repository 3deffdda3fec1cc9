/*
 * Shows a slider's formatted reading as underlined text that opens a dialog for typing an exact
 * number. ValueText keeps the editing flag and shows NumberDialog while that flag is set.
 * NumberDialog parses the typed text, shows the allowed range, and hands a clamped value to onSet.
 * ValueText then clears the flag. formatNum rounds to two decimals for the starting text and the
 * range hint.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

import kotlin.ranges.ClosedFloatingPointRange

/** Tap-to-type number field for a slider value.
 *  Percent readings are edited scaled by 100. */
@Composable
fun ValueText(
    valueText: String, value: Float, range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier, color: Color = Ui.text, fontSize: TextUnit = 11.sp,
    label: String = L("Value", "Значение"),
) {
    // The flag is set by a tap and cleared both on dismiss and after a value is set, so the dialog
    // closes either way.
    var editing by remember { mutableStateOf(false) }
    Text(
        valueText,
        modifier = modifier.clip(RoundedCornerShape(4.dp)).clickable { editing = true }
            .padding(horizontal = 2.dp, vertical = 4.dp),
        color = color, fontSize = fontSize,
        textDecoration = TextDecoration.Underline,
        maxLines = 1,
    )
    if (editing) {
        // onChange runs before the flag is cleared, so the new value reaches the caller in the
        // same click.
        NumberDialog(label, valueText, value, range, onDismiss = { editing = false },
            onSet = { onChange(it); editing = false })
    }
}

/**
 * The dialog never hides itself; it only calls onDismiss or onSet, and the caller must stop
 * composing it.
 */
@Composable
fun NumberDialog(title: String, valueText: String, value: Float,
                 range: ClosedFloatingPointRange<Float>,
                 onDismiss: () -> Unit, onSet: (Float) -> Unit) {
    // Percent mode needs both a trailing "%" and a range top of at most 2. For example, value 0.35
    // shown as "35%" is edited as "35", and typing 50 sets 0.5.
    val percent = valueText.trim().endsWith("%") && range.endInclusive <= 2f
    val factor = if (percent) 100f else 1f
    // Unit suffix shown in the input (e.g. "k" from "3.2k", "s" from "30s").
    val unit = valueText.trim().takeLastWhile { !(it.isDigit() || it == '.' || it == ',' || it == ' ') }.take(3)
    // The starting text is in the displayed scale, so it matches what the user saw.
    val seed = formatNum(value * factor)
    var tf by remember {
        mutableStateOf(TextFieldValue(seed, TextRange(0, seed.length)))   // preselect all
    }
    // The unit suffix is stripped and a comma is accepted as the decimal mark, so "3,2k" with unit
    // "k" parses as 3.2. A null result marks the field as an error and disables Set.
    val num = tf.text.trim().removeSuffix(unit).trim().replace(',', '.').toFloatOrNull()
    // These bounds appear only in the hint; the returned value is clamped against the unscaled
    // range.
    val lo = range.start * factor; val hi = range.endInclusive * factor
    val requester = remember { FocusRequester() }
    // With a Unit key this runs once when the dialog enters composition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // Done and Set share one path: divide by factor, then coerceIn the range. Out-of-range input
    // is clamped, not rejected; 150 in percent mode on a 0..1 range gives 1.0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = tf,
                onValueChange = { tf = it },
                modifier = Modifier.focusRequester(requester),
                singleLine = true,
                suffix = if (unit.isNotEmpty()) ({ Text(unit) }) else null,
                supportingText = { Text(if (num != null) "${formatNum(lo)} – ${formatNum(hi)}" else L("invalid number", "некорректное число")) },
                isError = num == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { num?.let { onSet((it / factor).coerceIn(range.start, range.endInclusive)) } }),
            )
        },
        confirmButton = {
            TextButton(onClick = { num?.let { onSet((it / factor).coerceIn(range.start, range.endInclusive)) } }, enabled = num != null)
            { Text(L("Set", "Задать")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("Cancel", "Отмена")) } },
    )
}

fun formatNum(v: Float): String {
    // Scales by 100 and rounds to an integer, so 3.14159 becomes 314 and then 3.14.
    val r = (Math.round(v * 100) / 100.0)
    // Whole results print without a fraction: 2.0 gives "2".
    return if (r == Math.floor(r)) r.toLong().toString() else r.toString()
}
