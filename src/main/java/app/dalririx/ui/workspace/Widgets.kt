/*
 * The small controls shared by the workspace panels and dialogs (and by Home's new-project chips):
 * a selectable chip, a labelled slider with a typed-value reading, a −/+ stepper, a labelled
 * dropdown, a muted caption, a two-line format choice, and a click-or-long-press modifier. None of
 * them hold the value they show: the caller owns it and gets every change through a callback.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.i18n.L
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui
import kotlin.math.roundToInt

/**
 * Selectable pill. `locked` marks a Pro feature on a free install: the chip shows a lock and, like
 * a disabled chip, ignores taps, so a locked choice is never applied.
 */
@Composable
fun Chip(
    label: String, selected: Boolean, icon: ImageVector? = null, trailing: ImageVector? = null,
    locked: Boolean = false, enabled: Boolean = true, onClick: () -> Unit,
) {
    val tint = if (locked) Ui.muted else if (selected) Ui.accent else Ui.text
    // Same build as the tool strip's SChip, with 2dp all round so wrapped FlowRow lines keep apart.
    Row(
        Modifier
            .padding(2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Ui.accentSoft else Color.Transparent)
            .border(1.dp, if (selected) Ui.accent else Ui.line, RoundedCornerShape(8.dp))
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled && !locked, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.padding(end = 4.dp).size(16.dp), tint = tint) }
        Text(label, color = tint, fontSize = 12.sp, maxLines = 1)
        if (locked) Icon(AnixIcons.lock, "Pro", Modifier.padding(start = 4.dp).size(14.dp), tint = Ui.accent)
        trailing?.let { Icon(it, null, Modifier.padding(start = 3.dp).size(14.dp), tint = tint) }
    }
}

/** Label and typed-value reading over a full-width slider; `format` turns the value into the reading. */
@Composable
fun SliderRow(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String, onChange: (Float) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Ui.muted, fontSize = 12.sp, maxLines = 1, modifier = Modifier.weight(1f))
            ValueText(format(value), value, range, onChange, label = label)
        }
        Slider(
            value = value, onValueChange = onChange, valueRange = range,
            modifier = Modifier.fillMaxWidth().height(28.dp),
            colors = SliderDefaults.colors(thumbColor = Ui.accent, activeTrackColor = Ui.accent, inactiveTrackColor = Ui.line),
        )
    }
}

/** −, the value (tap to type it) and +. Every value handed to onChange lies in min..max. */
@Composable
fun Stepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepButton(AnixIcons.minus, L("Less", "Меньше"), value > min) { onChange((value - 1).coerceIn(min, max)) }
        ValueText(value.toString(), value.toFloat(), min.toFloat()..max.toFloat(),
            { onChange(it.roundToInt().coerceIn(min, max)) },
            Modifier.widthIn(min = 28.dp).padding(horizontal = 4.dp), fontSize = 13.sp)
        StepButton(AnixIcons.plus, L("More", "Больше"), value < max) { onChange((value + 1).coerceIn(min, max)) }
    }
}

@Composable
private fun StepButton(icon: ImageVector, title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).border(1.dp, Ui.line, RoundedCornerShape(8.dp))
            .alpha(if (enabled) 1f else 0.4f).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, title, Modifier.size(16.dp), tint = Ui.text) }
}

/** Label and the current option's text; a tap opens the options, and picking one calls onPick. */
@Composable
fun <T> DropRow(label: String, value: T, options: List<Pair<T, String>>, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ui.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Box {
            Row(
                Modifier.clip(RoundedCornerShape(8.dp)).background(Ui.panelRaised).clickable { open = true }
                    .padding(start = 10.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(options.firstOrNull { it.first == value }?.second ?: value.toString(),
                    color = Ui.text, fontSize = 12.sp, maxLines = 1)
                Icon(AnixIcons.chevronDown, null, Modifier.padding(start = 2.dp).size(14.dp), tint = Ui.muted)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (v, text) ->
                    DropdownMenuItem(text = { Text(text, color = if (v == value) Ui.accent else Ui.text) },
                        onClick = { open = false; onPick(v) })
                }
            }
        }
    }
}

/** Small muted caption over a group of controls. */
@Composable
fun Label(text: String) {
    Text(text, color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

/** Two-line choice tile: the title, and under it a short caption that an empty `sub` leaves out. */
@Composable
fun FormatChoice(title: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .padding(3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Ui.accentSoft else Ui.panelRaised)
            .border(1.dp, if (selected) Ui.accent else Ui.line, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(title, color = if (selected) Ui.accent else Ui.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (sub.isNotEmpty()) Text(sub, color = Ui.muted, fontSize = 10.sp)
    }
}

/** Tap and long press on one element. */
fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    combinedClickable(onClick = onClick, onLongClick = onLongClick)
