/*
 * Chooses the text for the export delivery button from the selected format.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.i18n.L

/** The "to file…" button label: a PNG sequence is delivered as an *archive* of frames, not a file. */
@Composable
internal fun RowScope.ExportFormatLabel(format: ExportFormat) {
    // PNG_SEQUENCE alone gets the archive wording; every other format falls through to the plain
    // file label.
    val label =
        if (format == ExportFormat.PNG_SEQUENCE) {
            L("As archive…", "Архивом…")
        } else {
            L("To file…", "В файл…")
        }
    Text(label)
}
