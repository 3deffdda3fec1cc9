/*
 * The drawing benchmark's scene and timings: five layers (a grid of lines, a circle, 60 fills,
 * lines of variable width, an empty layer to paint on) at 1280×720, and the median of 5 runs of
 * each job the editor does while drawing: a frame (plan and drawing), one finger move of a bend,
 * a fill of a grid cell and of the large inside of the circle, and a brush stroke across it all.
 */
package app.dalririx.core.editor

import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.draw.StrokeBuilder
import app.dalririx.core.model.Document
import app.dalririx.core.model.Fill
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.DrawOp
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object DrawBench {
    /** Milliseconds, each the median of [RUNS] runs. */
    data class Result(val frameMs: Double, val bendMs: Double, val fillCellMs: Double, val fillBigMs: Double, val strokeMs: Double)

    private const val RUNS = 5
    private const val W = 1280
    private const val H = 720

    private fun line(vararg p: Vec2) = PathData(listOf(PathCmd.Move(p[0].x, p[0].y)) + p.drop(1).map { PathCmd.Line(it.x, it.y) })

    /** The benchmark document; the layers' ids are their jobs: grid, circle, fills, widths, paint. */
    fun scene(): Document {
        val ink = 0xFF202028.toInt()
        val grid = (0..8).map { i -> line(Vec2(40.0 + i * 150, 40.0), Vec2(40.0 + i * 150, 680.0)) } +
            (0..4).map { j -> line(Vec2(40.0, 40.0 + j * 160), Vec2(1240.0, 40.0 + j * 160)) }
        val circle = line(*Array(65) { k -> Vec2(640 + 300 * cos(2 * PI * k / 64), 360 + 300 * sin(2 * PI * k / 64)) })
        val fills = (0 until 60).map { i ->
            val x = 20.0 + (i % 12) * 105; val y = 30.0 + (i / 12) * 135
            Fill("bf$i", 0xFF000000.toInt() or (0x4070A0 + i * 0x030507), RenderPlan.rectPath(Rect(x, y, x + 80, y + 100)))
        }
        val widths = (0 until 12).map { i ->
            StrokePath("bw$i", line(Vec2(60.0, 60.0 + i * 55), Vec2(640.0, 30.0 + i * 60), Vec2(1220.0, 60.0 + i * 55)),
                ink, 12.0, profile = listOf(Vec2(0.0, 0.2), Vec2(0.5, 1.0), Vec2(1.0, 0.2)))
        }
        fun layer(id: String, vararg e: ShapeElement) = Layer(id, id, keyframes = listOf(Keyframe(0, 1, e.toList())))
        val layers = listOf(
            Layer("paint", "paint"),
            layer("widths", ShapeElement("${Parts.DRAWING}widths", strokes = widths)),
            layer("fills", ShapeElement("${Parts.DRAWING}fills", fills = fills)),
            layer("circle", ShapeElement("${Parts.DRAWING}circle", strokes = listOf(StrokePath("bc", circle, ink, 4.0)))),
            layer("grid", ShapeElement("${Parts.DRAWING}grid", strokes = grid.mapIndexed { i, p -> StrokePath("bg$i", p, ink, 3.0) })),
        )
        return Document(name = "Drawing benchmark", width = W, height = H, scenes = listOf(Scene("sc", "Scene", layers)))
    }

    private fun median(progress: () -> Unit, job: () -> Unit): Double {
        job() // warm-up
        val times = (0 until RUNS).map {
            val t = System.nanoTime(); job(); progress()
            (System.nanoTime() - t) / 1e6
        }
        return times.sorted()[RUNS / 2]
    }

    /** Times each job with [draw] as the renderer of a frame; [progress] rises from 0 to 1. */
    fun run(draw: (List<DrawOp>) -> Unit, progress: (Float) -> Unit): Result {
        var done = 0
        val tick = { done++; progress(done / (5f * RUNS)) }
        val editor = Editor(scene())
        val doc = editor.state.doc
        val frame = median(tick) { draw(RenderPlan.build(doc, doc.scenes.first(), 0, RenderOptions())) }

        editor.selectLayer("grid")
        val grid = editor.currentElements()
        val bend = median(tick) { editor.bentElements(grid, Vec2(340.0, 300.0), Vec2(12.0, 8.0), 120.0, 20.0) }
        val cell = median(tick) { editor.planFill(Vec2(265.0, 280.0), editor.state) }
        editor.selectLayer("circle")
        val big = median(tick) { editor.planFill(Vec2(640.0, 360.0), editor.state) }

        editor.selectLayer("paint")
        val stroke = median(tick) {
            val b = StrokeBuilder(BrushSettings.INK)
            for (k in 0..200) b.add(40.0 + k * 6, 100.0 + 500 * sin(k / 30.0).let { it * it }, 1.0)
            editor.planStroke(b, editor.state, emptyList())
        }
        return Result(frame, bend, cell, big, stroke)
    }
}
