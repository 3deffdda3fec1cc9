/*
 * Lets a Boolean flow be collected straight into the editor's mix-colors setting.
 */
package app.dalririx.ui.workspace

import kotlinx.coroutines.flow.FlowCollector

// Forwards each emitted mix-colors flag to the editor.
internal class MixColorsCollector(private val model: WorkspaceViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(on: Boolean) = model.editor.setMixColors(on)
}
