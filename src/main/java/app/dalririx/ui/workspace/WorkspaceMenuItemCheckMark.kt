/*
 * Draws the leading slot of a menu item: an accent-tinted check icon for the current workspace,
 * otherwise empty space of equal size.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

@Composable
internal fun MenuItemCheck(active: Boolean) {
    // A spacer of the same size keeps the labels aligned when there is no check mark
    if (active) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(AnixIcons.check, null, Modifier.size(18.dp), tint = Ui.accent)
    } else {
        Spacer(Modifier.size(18.dp))
    }
}
