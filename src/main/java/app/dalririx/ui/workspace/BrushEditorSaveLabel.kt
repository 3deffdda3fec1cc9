/*
 * Draws the text inside the brush editor's main save button, adding a badge under the condition
 * below; it only renders, while saving happens in the button's click handler.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.ProLimits
import app.dalririx.core.i18n.L
import app.dalririx.data.BrushLibrary

/** "Save" label plus a small Pro badge for a built-in brush when a free user already has 3 or more custom brushes. */
@Composable
internal fun BrushEditorSaveLabel(builtIn: Boolean) {
    Text(L("Save", "Сохранить"))
    // All three must hold: a user-made brush never shows the badge, and a free user with 2 custom
    // brushes and a built-in brush sees only the plain label.
    if (builtIn && !ProLimits.pro && BrushLibrary.custom.size >= 3) {
        Spacer(Modifier.width(6.dp)); Text("Pro", fontSize = 10.sp)
    }
}
