/*
 * Shows a paint-mode picker. A chip is labelled with the current mode's text from a fixed
 * mode-to-label table. A dropdown built from the same table closes and reports the chosen mode
 * through onPick. The open flag is the only state.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.dalririx.core.i18n.L
import app.dalririx.core.model.PaintMode
import app.dalririx.ui.icons.AnixIcons

// Chip showing the current paint mode; opens a dropdown to pick another one.
@Composable
internal fun PaintModeMenu(mode: PaintMode, onPick: (PaintMode) -> Unit) {
    // Remembered across recompositions, so the menu stays open until an item is picked or the menu
    // is dismissed.
    var open by remember { mutableStateOf(false) }
    // This list's order sets the order of the dropdown items. A mode missing from it falls back to
    // the NORMAL label on the chip.
    val names = listOf(
        PaintMode.NORMAL to L("Everywhere", "\u0412\u0435\u0437\u0434\u0435"),
        PaintMode.INSIDE to L(
            "Inside fill only",
            "\u0422\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u0437\u0430\u043b\u0438\u0432\u043a\u0435",
        ),
        PaintMode.FILLS to L(
            "On all fills",
            "\u041d\u0430 \u0432\u0441\u0435\u0445 \u0437\u0430\u043b\u0438\u0432\u043a\u0430\u0445",
        ),
        PaintMode.BEHIND to L("Behind", "\u041f\u043e\u0437\u0430\u0434\u0438"),
    )
    Box {
        // The second argument is true for every mode except NORMAL.
        SChip(
            L("Where: ", "\u0413\u0434\u0435: ") +
                (names.firstOrNull { it.first == mode }?.second ?: L("Everywhere", "\u0412\u0435\u0437\u0434\u0435")),
            mode != PaintMode.NORMAL,
            trailing = AnixIcons.chevronDown,
            onClick = { open = true },
        )
        // Dismissing only clears the flag, without calling onPick, so the mode is unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            names.forEach { (m, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        open = false
                        onPick(m)
                    },
                )
            }
        }
    }
}
