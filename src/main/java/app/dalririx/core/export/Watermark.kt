/*
 * The mark a free export carries: a small round badge with a play sign in the bottom-right
 * corner of the stage, drawn after the scene.
 */
package app.dalririx.core.export

import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.render.DrawOp

object Watermark {
    /** Ops of the mark for a [docW]×[docH] stage, in document units. */
    fun ops(docW: Int, docH: Int): List<DrawOp> {
        val r = maxOf(6.0, minOf(docW, docH) * 0.035)
        val cx = docW - 1.8 * r
        val cy = docH - 1.8 * r
        // A circle of four cubic arcs (0.5523 = the control distance of a quarter circle).
        val k = 0.5523 * r
        val circle = PathData(listOf(
            PathCmd.Move(cx + r, cy),
            PathCmd.Cubic(cx + r, cy + k, cx + k, cy + r, cx, cy + r),
            PathCmd.Cubic(cx - k, cy + r, cx - r, cy + k, cx - r, cy),
            PathCmd.Cubic(cx - r, cy - k, cx - k, cy - r, cx, cy - r),
            PathCmd.Cubic(cx + k, cy - r, cx + r, cy - k, cx + r, cy),
            PathCmd.Close,
        ))
        val play = PathData(listOf(
            PathCmd.Move(cx - 0.3 * r, cy - 0.45 * r),
            PathCmd.Line(cx + 0.5 * r, cy),
            PathCmd.Line(cx - 0.3 * r, cy + 0.45 * r),
            PathCmd.Close,
        ))
        return listOf(
            DrawOp.FillOp(circle, 0xFF202020.toInt(), opacity = 0.6, elementId = "watermark"),
            DrawOp.FillOp(play, -1, opacity = 0.9, elementId = "watermark"),
        )
    }
}
