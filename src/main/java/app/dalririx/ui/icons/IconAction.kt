/*
 * The round icon button of the workspace's bars: the title is its description, an active button is
 * drawn in the accent colour with the icon's filled variant, and a long press has its own action.
 */
package app.dalririx.ui.icons

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.dalririx.ui.theme.Ui

/** Icon button; a disabled one is dimmed and takes no taps. */
@Composable
fun IconAction(
    icon: ImageVector, title: String, onClick: () -> Unit,
    active: Boolean = false, onLongClick: (() -> Unit)? = null, enabled: Boolean = true,
) {
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
            .background(if (active) Ui.accentSoft else Color.Transparent)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (active) AnixIcons.activeOf(icon) else icon, title, Modifier.size(20.dp),
            tint = if (!enabled) Ui.dim else if (active) Ui.accent else Ui.text)
    }
}
