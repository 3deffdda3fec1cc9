/*
 * Robolectric Compose tests for small shared widgets. One test covers the Stepper's clamping and
 * which Chips react to taps. The other feeds raw Android key events to undoKey and checks which
 * ones call the undo or redo callback.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.KeyEvent as AKey

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val rule = createComposeRule()

    @Test fun stepperStaysInBoundsAndLockedOrDisabledChipsTakeNoTap() {
        // The value starts at 2 inside the range 1..3. This leaves one step up and one step down
        // before each bound is reached.
        var v by mutableIntStateOf(2)
        var taps = 0
        rule.setContent {
            Column {
                Stepper(v, 1, 3) { v = it }
                Chip("Locked", false, locked = true) { taps++ }
                Chip("Off", false, enabled = false) { taps++ }
                Chip("On", false) { taps++ }
            }
        }
        // Three More taps would pass the upper bound, but the value stops at 3.
        repeat(3) { rule.onNodeWithContentDescription("More").performClick() }
        assertEquals(3, v)
        // Four Less taps stop at the lower bound, 1.
        repeat(4) { rule.onNodeWithContentDescription("Less").performClick() }
        assertEquals(1, v)
        rule.onNodeWithText("Locked").performClick()
        rule.onNodeWithText("Off").performClick()
        // Neither the locked chip nor the disabled chip calls its handler. Only the plain chip
        // does.
        assertEquals(0, taps)
        rule.onNodeWithText("On").performClick()
        assertEquals(1, taps)
    }

    @Test fun ctrlZUndoesAndCtrlYRedoes() {
        val log = StringBuilder()
        // Wraps an Android KeyEvent with the given action, key code and meta state in a Compose
        // KeyEvent. It returns whether undoKey handled it, and logs 'u' for undo and 'r' for redo.
        fun key(action: Int, code: Int, meta: Int) =
            undoKey(KeyEvent(AKey(0, 0, action, code, 0, meta)), { log.append('u') }, { log.append('r') })
        val ctrl = AKey.META_CTRL_ON
        assertTrue(key(AKey.ACTION_DOWN, AKey.KEYCODE_Z, ctrl))
        assertTrue(key(AKey.ACTION_DOWN, AKey.KEYCODE_Y, ctrl))
        assertFalse(key(AKey.ACTION_DOWN, AKey.KEYCODE_Z, 0))      // plain Z is typing
        assertFalse(key(AKey.ACTION_UP, AKey.KEYCODE_Z, ctrl))     // only the press acts
        assertFalse(key(AKey.ACTION_DOWN, AKey.KEYCODE_X, ctrl))
        // "ur" shows that exactly two callbacks ran, undo then redo, and that the refused events
        // called neither.
        assertEquals("ur", log.toString())
    }
}
