/*
 * Draws one chip per brush style in a flow row. A chip is selected when the shared brush state's
 * style matches it, and tapping it writes a copied BrushSettings back into that state.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.BrushStyle
import app.dalririx.core.i18n.L

@Composable
internal fun FlowRowScope.BrushStyleChips(brushState: MutableState<BrushSettings>) {
    // ---- Brush style
    Chip(L("Stroke", "Мазок"), brushState.value.style == BrushStyle.STROKE) { brushState.value = brushState.value.copy(style = BrushStyle.STROKE) }
    Chip(L("Stamp", "Штамп"), brushState.value.style == BrushStyle.STAMP) { brushState.value = brushState.value.copy(style = BrushStyle.STAMP) }
    // Choosing the pattern style also turns followLine on and resets patternSpacing to 0.0, so any
    // spacing set earlier is lost when switching to it.
    Chip(L("Pattern along line", "Узор вдоль линии"), brushState.value.style == BrushStyle.PATTERN) { brushState.value = brushState.value.copy(style = BrushStyle.PATTERN, followLine = true, patternSpacing = 0.0) }
    Chip(L("Stretch shape", "Растянуть фигуру"), brushState.value.style == BrushStyle.STRETCH) { brushState.value = brushState.value.copy(style = BrushStyle.STRETCH) }
}
