/*
 * Renders the export resolution chips: one that matches the stage size, four fixed-height presets
 * and one custom-width chip. Each chip builds a candidate copy of the current ExportSettings, and
 * the click handler for that chip is remembered against the copy. The stage and preset chips are
 * enabled only when proFeaturesOver(doc, candidate) does not contain sizeF.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Document

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ExportSizeChips(state: MutableState<ExportSettings>, vm: WorkspaceViewModel, doc: Document, pro: Boolean, sizeF: ProFeature, w: Int, ew: Int) {
    // Clears height and custom width and resets scale to 1.0, keeping every other field. For
    // example, height 1080 at scale 2.0 becomes null, null, 1.0.
    val sameSettings = state.value.copy(videoHeight = null, customWidth = null, scale = 1.0)
    val same: () -> Unit = remember(doc, vm, sameSettings) {{ updateExportSettingsGated(doc, vm, state, sameSettings, sizeF) }}
    Chip(L("Same as stage ${doc.width}×${doc.height}", "Как сцена ${doc.width}×${doc.height}"), state.value.videoHeight == null && state.value.customWidth == null && state.value.scale == 1.0, onClick = same, enabled = !proFeaturesOver(doc, sameSettings).contains(sizeF))
    listOf(720, 1080, 1440, 2160).forEach { th ->
        val thSettings = state.value.copy(videoHeight = th, customWidth = null)
        val onTap: () -> Unit = remember(doc, vm, thSettings) {{ updateExportSettingsGated(doc, vm, state, thSettings, sizeF) }}
        // Only 2160 is labelled "4K", and the other heights read like "1080p". Presets keep the
        // current scale, unlike the stage chip.
        Chip(if (th == 2160) "4K" else "${th}p", state.value.videoHeight == th && state.value.customWidth == null, onClick = onTap, enabled = !proFeaturesOver(doc, thSettings).contains(sizeF))
    }
    // Keys do not include state, so the lambda reads state.value at click time. The custom width
    // is w when pro is true and ew otherwise.
    val custom: () -> Unit = remember(vm, pro, w, ew) {{ updateSettings(vm, state, state.value.copy(customWidth = if (pro) w else ew)) }}
    Chip(L("Custom", "Свой"), state.value.customWidth != null, onClick = custom)
}
