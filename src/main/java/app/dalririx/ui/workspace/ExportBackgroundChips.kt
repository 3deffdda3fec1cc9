/*
 * Renders two chips that switch the export's transparent flag. The project background chip clears
 * the flag through upd. The transparent chip sets it through pick, tagged with EXPORT_TRANSPARENT.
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
internal fun FlowRowScope.ExportBackgroundChips(state: MutableState<ExportSettings>, vm: WorkspaceViewModel, doc: Document, pro: Boolean) {
    Chip(L("Project background", "Фон проекта"), !state.value.transparent, onClick = remember(vm) {{ updateSettings(vm, state, state.value.copy(transparent = false)) }})
    // It is highlighted only when transparent is set and pro is true. It stays enabled: a free
    // user's tap asks for Pro through the gated update.
    Chip(L("Transparent", "Прозрачный"), state.value.transparent && pro, onClick = remember(vm, doc) {{ updateExportSettingsGated(doc, vm, state, state.value.copy(transparent = true), ProFeature.EXPORT_TRANSPARENT) }})
}
