/*
 * Draws a rounded, translucent bar of options for the workspace's current tool, reading the tool
 * from the view model's state and its details from ToolRegistry. The leading tool icon toggles the
 * model's stripCollapsed flag. When the bar is expanded, StripContent fills a scrollable middle
 * row and an optional close button sits at the end.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.dalririx.core.i18n.L
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolRegistry

/**
 * Emits nothing when the registry spec says the tool has no options, so callers can place the
 * strip unconditionally.
 */
@Composable
fun ToolStrip(model: WorkspaceViewModel, modifier: Modifier, onClose: (() -> Unit)? = null) {
    val s = model.state
    val spec = ToolRegistry.spec(s.tool)
    // Tools without options get no strip at all.
    if (!spec.hasOptions) return
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Ui.panel.copy(alpha = 0.94f))
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The collapsed flag lives on the model rather than in remembered local state, so its
        // value stays with the model instead of with this composition.
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable { model.stripCollapsed = !model.stripCollapsed },
            contentAlignment = Alignment.Center) {
            Icon(spec.icon, spec.title, Modifier.size(18.dp), tint = Ui.accent)
        }
        if (!model.stripCollapsed) {
            // A weight with fill set to false gives this row only the width its options need, up
            // to what the icon and close button leave over. Wider content scrolls sideways instead
            // of pushing the close button out.
            Row(
                Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState()).height(40.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { StripContent(model) }
            // The close button appears only when a handler is passed. It hides along with the
            // options while collapsed, leaving just the tool icon.
            if (onClose != null) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
                    Icon(AnixIcons.close, L("Close", "Закрыть"), Modifier.size(16.dp), tint = Ui.muted)
                }
            }
        }
    }
}
