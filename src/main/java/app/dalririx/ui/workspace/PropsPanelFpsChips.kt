/*
 * Draws preset frame-rate chips and highlights the one that matches the document's fps. A click
 * writes its rate into the shared dialog state instead of changing the document itself.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.dalririx.core.model.Document

@Composable
internal fun FlowRowScope.PropsPanelFpsChips(document: Document, fpsDialog: MutableState<Int?>) {
    for (fps in listOf(12, 24, 30, 60)) {
        // Keyed on fps alone, because the dialog state is fixed for each call site.
        val onClick: () -> Unit = remember(fps) {
            { fpsDialog.value = fps }
        }
        Chip(fps.toString(), document.fps == fps, onClick = onClick)
    }
}
