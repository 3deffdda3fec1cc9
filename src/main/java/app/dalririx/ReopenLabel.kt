/*
 * Picks the confirm label for a reopen prompt: a localized Open when files are waiting to reopen,
 * otherwise a plain OK.
 */
package app.dalririx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.dalririx.core.i18n.L
import java.io.File

class ReopenLabel(private val reopen: List<File>) {
    @Composable
    fun RowScope.Label() {
        Text(if (reopen.isNotEmpty()) L("Open", "Открыть") else "OK")
    }
}
