/*
 * Draws the brand artwork with a Compose Canvas from SVG path strings laid out on a 108-unit
 * square grid. Each composable parses its glyph path once with remember. On every draw it scales
 * the canvas so that 108 grid units span the shorter side, then draws in grid coordinates.
 * BrandMark puts the small glyph over a diamond frame, and BrandLogo layers translucent offset
 * copies of the large glyph.
 */
package app.dalririx.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath

// SVG path data for the "S" glyph, authored on a 108x108 grid.
object Brand {
    // Full-size glyph used by the logo.
    const val S_PATH = "M70 30C42 22 30 48 52 54S66 86 36 80"

    // Smaller glyph that fits inside the mark's frame.
    const val SMALL_S_PATH = "M63 42C50 37 44 49 54 53S60 69 45 66"
}

/** The full mark: a rotated rounded-square frame with the accent glyph on top. */
@Composable
fun BrandMark(
    modifier: Modifier,
    accent: Color = Ui.accent,
    rail: Color = Ui.rail,
) {
    // Parsed once and kept across recompositions.
    val sGlyph = remember {
        PathParser().parsePathString(Brand.SMALL_S_PATH).toPath()
    }
    Canvas(modifier) {
        // Scaling about Offset.Zero anchors the art top-left: a 216x144 canvas gives 144/108 ≈
        // 1.33, so the art fills the left 144x144 square.
        val scale = size.minDimension / 108f      // icon authored on a 108 grid
        withTransform({
            scale(scale, scale, Offset.Zero)
        }) {
            // Rounded square rotated 45 degrees around the centre into a diamond.
            withTransform({
                // The 46-unit square from 31 to 77 is centred on (54, 54), so rotating about that
                // point keeps the diamond centred, about 65 units across before corner rounding.
                rotate(45f, pivot = Offset(54f, 54f))
            }) {
                drawRoundRect(
                    color = rail,
                    topLeft = Offset(31f, 31f),
                    size = Size(46f, 46f),
                    cornerRadius = CornerRadius(9f, 9f),
                )
            }
            // This sits outside the rotation block, so the glyph stays upright and paints over the
            // frame.
            drawPath(
                path = sGlyph,
                color = accent,
                style = Stroke(width = 7f, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * The bare glyph with a fading trail: two offset translucent copies,
 * then the full-strength stroke on top. Stroke 11 in 108-grid units.
 */
@Composable
fun BrandLogo(
    modifier: Modifier,
    accent: Color = Ui.accent,
) {
    val sGlyph = remember { PathParser().parsePathString(Brand.S_PATH).toPath() }
    Canvas(modifier) {
        val scale = size.minDimension / 108f
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            // One Stroke is shared by all three passes, and its width scales with the canvas like
            // the path.
            val stroke = Stroke(width = 11f, cap = StrokeCap.Round)
            // The faintest copy is drawn furthest up-left and first, so each later pass paints
            // over it; at scale 2 this shift is 20px left and 8px up.
            translate(-10f, -4f) { drawPath(sGlyph, accent.copy(alpha = .18f), style = stroke) }
            translate(-5f, -2f) { drawPath(sGlyph, accent.copy(alpha = .40f), style = stroke) }
            drawPath(sGlyph, accent, style = stroke)
        }
    }
}
