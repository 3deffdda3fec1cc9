/*
 * Wraps the brush editor body in a panel surface that fills the available space, with 12 dp
 * padding and 14 dp rounded corners, passing every argument through unchanged.
 */
package app.dalririx.ui.workspace

import android.content.Context

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dalririx.core.draw.BrushSettings
import app.dalririx.ui.theme.Ui

@Composable
private fun BrushEditorContent(builtIn: Boolean, initial: BrushSettings, color: Int, brushState: MutableState<BrushSettings>, onDismiss: () -> Unit, context: Context, vm: WorkspaceViewModel, askDeleteState: MutableState<Boolean>, drawShapeState: MutableState<Boolean>) {
    Surface(Modifier.fillMaxSize().padding(12.dp), RoundedCornerShape(14.dp), Ui.panel) {
        // The body gets the same brush, delete-confirmation and draw-shape states the caller owns,
        // so changes made inside it are seen by whoever created those states.
        BrushEditorBody(builtIn, initial, color, brushState, onDismiss, context, vm, askDeleteState, drawShapeState)
    }
}
