package app.dalririx.render

import app.dalririx.core.editor.DrawBench
import app.dalririx.core.editor.Editor
import app.dalririx.core.model.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawBenchmarkTest {
    @Test fun reportsEveryTimingAndTimesRealWork() {
        var last = 0f
        val text = DrawBenchmark.run { last = it }
        assertEquals(1f, last, 1e-6f)
        // header, scene line and five timings, each with a number
        val lines = text.lines()
        assertEquals(7, lines.size)
        assertTrue(text, lines.drop(2).all { Regex("\\d+[.,]\\d+").containsMatchIn(it) })
        // the fills it times do fill: a grid cell and the inside of the circle
        val editor = Editor(DrawBench.scene())
        editor.selectLayer("grid")
        assertNotNull(editor.planFill(Vec2(265.0, 280.0), editor.state).doc)
        editor.selectLayer("circle")
        assertNotNull(editor.planFill(Vec2(640.0, 360.0), editor.state).doc)
    }
}
