/*
 * Robolectric tests of the full WorkspaceScreen on a 1000×700 dp landscape configuration. Each
 * test opens a new 640×360 project through ProjectRepository and composes the whole screen with a
 * finished hints state. It drives the screen through content descriptions, text and touch
 * gestures, then checks the view model or AppSettings. Asynchronous results are awaited with
 * until, which advances the main looper in 20 ms steps. Tests that change global settings put them
 * back at the end.
 */
package app.dalririx.ui.workspace

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.model.Vec2
import app.dalririx.core.workspace.Dock
import app.dalririx.data.AppSettings
import app.dalririx.data.ProjectRepository
import app.dalririx.ui.workspace.tools.ToolbarPrefs
import app.dalririx.ui.workspace.tools.ToolbarState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h700dp-land")
class WorkspaceScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** A new project opened through the repository, on screen. */
    private fun open(): WorkspaceViewModel {
        AppSettings.init(ctx)
        val repo = ProjectRepository(ctx)
        // The 12 passed to create is not checked here. The test
        // frameAndPlayAdvanceAndTheOnionDialogEditsTheDocument checks that one Frame press makes
        // the scene 2 frames long.
        val vm = WorkspaceViewModel(repo, repo.create("Film", 640, 360, 12))
        val toolbar = ToolbarState(ToolbarPrefs(ctx))
        // finish() is called on the hints before the screen is composed.
        val hints = HintsState(ctx).apply { finish() }
        rule.setContent { WorkspaceScreen(vm, listOf("Film"), {}, {}, { vm.exportDialog = true }, toolbar, hints, {}) }
        return vm
    }

    /**
     * Each round advances the main looper by 20 ms and waits for Compose. The test fails after 200
     * rounds, about 4 s of looper time.
     */
    private fun until(cond: () -> Boolean) {
        repeat(200) {
            if (cond()) return
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
        }
        fail("condition not reached")
    }

    /**
     * Counts elements over every keyframe of every layer in the first scene.
     */
    private fun elements(vm: WorkspaceViewModel) = vm.state.doc.scenes[0].layers.sumOf { l -> l.keyframes.sumOf { it.elements.size } }

    @Test fun brushStrokeOnTheStageAndUndoInTheTopBar() {
        val vm = open()
        rule.onNodeWithText(vm.state.scene.layers[0].name).assertExists()
        rule.onNodeWithContentDescription("Fill brush (stroke becomes a fill)").performClick()
        // A 300 ms drag from the centre of the screen, meant to land on the stage with the fill
        // brush.
        rule.onRoot().performTouchInput { swipe(center, center + Offset(120f, 60f), 300) }
        until { elements(vm) == 1 }
        rule.onNodeWithContentDescription("Undo").performClick()
        until { elements(vm) == 0 }
    }

    @Test fun frameAndPlayAdvanceAndTheOnionDialogEditsTheDocument() {
        val vm = open()
        rule.onNodeWithContentDescription("Frame").performClick()
        // One press of Frame makes the scene 2 frames long.
        assertEquals(2, vm.state.scene.length)
        rule.onNodeWithContentDescription("Play").performClick()
        until { vm.state.frame == 1 }
        rule.onNodeWithContentDescription("Pause").performClick()
        rule.onNodeWithContentDescription("Onion skin (long-press: settings)").performTouchInput { longClick() }
        // The first toggle in the onion-skin dialog sets the document's onionKeysOnly.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertTrue(vm.state.doc.onionKeysOnly)
    }

    @Test fun theWorkspaceDialogMovesTheTimeline() {
        open()
        // The top edge of the Key button in root coordinates stands for where the timeline sits.
        val timeline = { rule.onNodeWithContentDescription("Key").fetchSemanticsNode().boundsInRoot.top }
        val low = timeline()
        rule.onNodeWithContentDescription("Workspace: tap to switch, long-press to customize").performTouchInput { longClick() }
        rule.onAllNodesWithText("Top")[0].performClick()
        rule.onNodeWithText("Done").performClick()
        assertEquals(Dock.TOP, AppSettings.workspace.timeline)
        // After the dock moves to TOP, the Key button sits higher than before.
        assertTrue(timeline() < low)
        // AppSettings outlives this test, so the timeline is docked at the bottom again.
        AppSettings.updateWorkspace { it.copy(timeline = Dock.BOTTOM) }
    }

    @Test fun theTopBarSwitchesSnappingOffAndOn() {
        val vm = open()
        rule.onNodeWithContentDescription("Snapping").performClick()
        // Pairs the global setting with the view state, so one assertion checks both.
        assertEquals(false to false, AppSettings.snap to vm.state.snap)
        rule.onNodeWithContentDescription("Snapping").performClick()
        assertEquals(true to true, AppSettings.snap to vm.state.snap)
    }

    @Test fun reEditingATextTypesAfterIt() {
        val vm = open()
        // Creates, types and ends a text on the UI thread, so the later re-edit starts from
        // committed text "Hello".
        rule.runOnIdle { vm.startNewText(Vec2(100.0, 100.0), null); vm.typeText("Hello"); vm.endTextEdit() }
        rule.runOnIdle { vm.beginTextEdit(vm.editor.currentElements().single().id) }
        rule.onNode(hasSetTextAction()).performTextInput(" world")
        // The typed input is appended after the existing text, not in front of it.
        rule.runOnIdle { assertEquals("Hello world", vm.editingText()) }
    }

    @Test fun theFrameTimeBadgeShowsWhileItsSettingIsOn() {
        open()
        rule.onNodeWithText("Frame time", substring = true).assertDoesNotExist()
        AppSettings.chooseFrameTime(true)
        rule.onNodeWithText("Frame time", substring = true).assertExists()
        // The setting is global, so it is turned off again.
        AppSettings.chooseFrameTime(false)
    }

    @Test fun longPressOpensTheStageMenuAndEditorMessagesShowInTheSnackBar() {
        val vm = open()
        // A long press in the middle of the screen opens the stage menu. Delete then closes it.
        rule.onRoot().performTouchInput { longClick(center) }
        rule.onNodeWithText("Recolor with current colors").assertExists()
        rule.onNodeWithText("Delete").performClick()
        vm.editor.showMessage("Hello")
        rule.onNodeWithText("Hello").assertExists()
    }
}
