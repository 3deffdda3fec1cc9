/*
 * Building blocks for a horizontal tool strip: a rounded chip with optional icons, a
 * labelled slider paired with a value text, and a thin vertical separator. None of them hold
 * state, so the caller owns every value and selection. MiniSlider hands the same value, range and
 * onChange to both the Slider and ValueText, so both edit one caller-held value.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.ui.theme.Ui
import kotlin.ranges.ClosedFloatingPointRange

// Chip with optional leading and trailing icons; a selected chip takes the
// error colour when `danger` is set, the accent colour otherwise.
@Composable
internal fun SChip(text: String, selected: Boolean, danger: Boolean = false, icon: ImageVector? = null, trailing: ImageVector? = null, enabled: Boolean = true, onClick: () -> Unit) {
        // One colour serves both text/icons and border when selected, while the background stays
        // accentSoft even for a danger chip.
        val errorOrAccent = if (danger) Ui.error else Ui.accent
        val contentColor = if (selected) errorOrAccent else Ui.text
        // Modifier order matters: the outer 2dp padding spaces chips outside the clipped border,
        // clip precedes background so the fill is rounded, and the inner 9/6dp padding sits inside
        // the border.
        Row(
            Modifier
                .padding(horizontal = 2.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (selected) Ui.accentSoft else Color.Transparent)
                .border(1.dp, if (selected) errorOrAccent else Ui.line, RoundedCornerShape(8.dp))
                .alpha(if (enabled) 1f else 0.4f)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Icon(it, null, Modifier.size(16.dp), tint = contentColor) }
            // An empty label skips the Text entirely, giving an icon-only chip.
            if (text.isNotEmpty()) Text(text, color = contentColor, fontSize = 12.sp, maxLines = 1)
            // The trailing icon is 2dp smaller than the leading one.
            trailing?.let { Icon(it, null, Modifier.padding(start = 3.dp).size(14.dp), tint = contentColor) }
        }
    }

@Composable
internal fun MiniSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, display: String, onChange: (Float) -> Unit) {
        // The Slider moves only when onChange feeds a new value back into value.
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Ui.muted, fontSize = 11.sp)
            Slider(
                value = value, onValueChange = onChange, valueRange = range,
                modifier = Modifier.width(120.dp).height(32.dp),
                colors = SliderDefaults.colors(thumbColor = Ui.accent, activeTrackColor = Ui.accent, inactiveTrackColor = Ui.line),
            )
            // The fixed 38dp width keeps the row's width constant whatever the display length.
            ValueText(display, value, range, onChange, Modifier.width(38.dp), label = label)
        }
    }

/**
 * Takes 9dp of width in total: a 1dp line with 4dp padding on each side.
 */
@Composable
internal fun Sep() = Box(Modifier.padding(horizontal = 4.dp).size(width = 1.dp, height = 22.dp).background(Ui.line))
