/*
 * Wraps content in MaterialTheme with a colour scheme built from the Ui palette, using
 * darkColorScheme or lightColorScheme depending on Ui.isDark. Both branches give the same Ui
 * fields to the same roles, so only the palette values change the look. Roles not passed keep each
 * builder's defaults.
 */
package app.dalririx.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun AnixTheme(content: @Composable () -> Unit) {
    // Several roles share one value: both outlines use Ui.line, and the four surface container
    // tiers reduce to panel and panelRaised.
    MaterialTheme(colorScheme = if (Ui.isDark)
        darkColorScheme(
            primary = Ui.accent, onPrimary = Ui.onAccent, background = Ui.bg, onBackground = Ui.text,
            surface = Ui.panel, onSurface = Ui.text, surfaceVariant = Ui.panelRaised, onSurfaceVariant = Ui.muted,
            error = Ui.error, outline = Ui.line, outlineVariant = Ui.line,
            surfaceContainer = Ui.panel, surfaceContainerHigh = Ui.panelRaised, surfaceContainerHighest = Ui.panelRaised, surfaceContainerLow = Ui.panel
        )
    else
        lightColorScheme(
            primary = Ui.accent, onPrimary = Ui.onAccent, background = Ui.bg, onBackground = Ui.text,
            surface = Ui.panel, onSurface = Ui.text, surfaceVariant = Ui.panelRaised, onSurfaceVariant = Ui.muted,
            error = Ui.error, outline = Ui.line, outlineVariant = Ui.line,
            surfaceContainer = Ui.panel, surfaceContainerHigh = Ui.panelRaised, surfaceContainerHighest = Ui.panelRaised, surfaceContainerLow = Ui.panel
        ), content = content)
}
