/*
 * A collapsible section of the Properties panel: a header with the title, a one-line summary and a
 * chevron, over the section's controls. Whether each section is open is kept by key in AppSettings,
 * so a section stays as the user left it across documents and launches.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.data.AppSettings
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

/** Tapping the header opens or closes the section; `summary` (when given) says what it holds. */
@Suppress("UNUSED_PARAMETER")   // vm: the callers' panel model; the open flags are app-wide
@Composable
fun Section(vm: WorkspaceViewModel, key: String, title: String, summary: String?, content: @Composable ColumnScope.() -> Unit) {
    val open = AppSettings.sectionOpen(key)
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clickable { AppSettings.setSectionOpen(key, !open) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = Ui.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(summary.orEmpty(), color = Ui.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            Icon(if (open) AnixIcons.chevronUp else AnixIcons.chevronDown, null, Modifier.size(16.dp), tint = Ui.muted)
        }
        if (open) Column(Modifier.padding(bottom = 8.dp), content = content)
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
    }
}
