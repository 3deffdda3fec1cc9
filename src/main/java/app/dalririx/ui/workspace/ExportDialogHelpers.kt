/*
 * Holds helpers for editing export settings and the progress pill shown while audio opens or an
 * export runs. Edits go through updateExportSettings, which writes the new settings to the local
 * Compose state and then to the view model. The gated variant first checks the candidate against
 * Pro limits derived from the document's width, height and fps, and drops over-limit edits.
 * ExportProgress reads two nullable progress values from the view model and draws a single pill,
 * with audio loading taking priority.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document
import app.dalririx.ui.theme.Ui

private fun readExportSettings(state: MutableState<ExportSettings>) = state.value

internal fun updateSettings(
    vm: WorkspaceViewModel,
    state: MutableState<ExportSettings>,
    next: ExportSettings,
) {
    // Local state is set first so the UI reflects the edit at once, and the view model then
    // receives the same settings.
    state.value = next
    vm.exportSettings = next
}

/** Which features the candidate [next] settings use beyond the current limits. */
internal fun proFeaturesOver(document: Document, next: ExportSettings): Set<ProFeature> =
    ProLimits.exportOverLimits(next, document.width, document.height, document.fps)

/**
 * Apply [next] only if [feature] stays within the limits; otherwise ask for Pro and drop the edit.
 */
internal fun updateExportSettingsGated(
    document: Document,
    vm: WorkspaceViewModel,
    state: MutableState<ExportSettings>,
    next: ExportSettings,
    feature: ProFeature,
) {
    // The candidate settings are checked, not the current ones, so an edit that would cross a
    // limit is refused before anything is stored.
    if (feature in proFeaturesOver(document, next)) {
        // Nothing is written on this path, so the state and the view model keep the old settings.
        ProLimits.onProNeeded(feature)
        return
    }
    updateSettings(vm, state, next)
}

@Composable
internal fun Lbl(text: String) {
    // Small muted caption with extra top padding to separate groups of controls.
    Text(text, color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
}

/** Shows audio loading progress, or else export progress with a cancel button. */
@Composable
fun ExportProgress(vm: WorkspaceViewModel, modifier: Modifier) {
    // A non-null value means audio is still loading and is used as a fraction from 0 to 1.
    val audio = vm.audioLoading
    if (audio != null) {
        Row(
            modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Ui.panelRaised)
                .border(1.dp, Ui.line, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Truncates toward zero, so 0.999 shows as 99 % and only 1.0 shows 100 %.
            val pct = (audio * 100).toInt()
            Text(
                L("Opening audio $pct %", "Открываю звук $pct %"),
                color = Ui.text,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(10.dp))
            LinearProgressIndicator(
                progress = { audio }, modifier = Modifier.width(140.dp),
                color = Ui.accent, trackColor = Ui.line
            )
        }
        // Returning here keeps audio and export progress from being shown together.
        return
    }
    // When neither value is set, the composable emits nothing.
    val p = vm.exportProgress ?: return
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Ui.panelRaised)
            .border(1.dp, Ui.line, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val pct = (p * 100).toInt()
        Text(L("Exporting $pct %", "Экспорт $pct %"), color = Ui.text, fontSize = 12.sp)
        Spacer(Modifier.width(10.dp))
        LinearProgressIndicator(
            progress = { p }, modifier = Modifier.width(140.dp),
            color = Ui.accent, trackColor = Ui.line
        )
        // Only export offers a cancel button; audio loading does not.
        TextButton(onClick = { vm.cancelExport() }) { Text(L("Cancel", "Отмена"), color = Ui.text, fontSize = 12.sp) }
    }
}
