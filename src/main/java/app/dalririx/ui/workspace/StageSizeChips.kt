/*
 * Draws one chip per preset short side, scaled so the document's own aspect ratio is preserved.
 * Tapping a chip only fills the width and height text states; a chip is active when the current
 * size equals its computed size.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.dalririx.core.model.Document

// Пресеты HD/Full HD/2K/4K для размера стейджа. Пропорции берём из
// текущего документа, а не хардкод 16:9.
internal class StageSizeChips(
    private val document: Document,
    private val currentWidth: Int,
    private val currentHeight: Int,
    private val widthText: MutableState<String>,
    private val heightText: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
            for ((targetShort, label) in listOf(720 to "HD", 1080 to "Full HD", 1440 to "2K", 2160 to "4K")) {
                // The shorter document side is scaled to the target. For example, a 1000×500
                // document gives a scale of 1.44 for HD, so the chip shows 1440×720 after
                // rounding.
                val scale = targetShort.toDouble() / minOf(document.width, document.height)
                val w = Math.round(document.width * scale).toInt()
                val h = Math.round(document.height * scale).toInt()
                Chip(
                    "$label $w×$h",
                    selected = currentWidth == w && currentHeight == h,
                    onClick = remember(w, h) {
                        {
                            // The click only writes text, leaving the document untouched; remember
                            // is keyed on w and h so the lambda updates when they change.
                            widthText.value = w.toString()
                            heightText.value = h.toString()
                        }
                    },
                )
            }
    }
}
