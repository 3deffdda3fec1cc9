/*
 * Robolectric Compose tests that drive individual workspace panels against a real
 * WorkspaceViewModel and then check the document, the editor or the settings. Each test builds its
 * model from a small Document through ProjectRepository.createFrom and composes only the panel
 * under test. It acts on the panel through semantics nodes and reads the outcome back from
 * vm.editor or vm.state. Background work such as media import and export is awaited with settle,
 * which pumps the main looper and the compose rule until a condition holds. ProLimits,
 * BrushLibrary, FontLibrary and AppSettings are process-wide objects, so some tests reset them
 * first or restore them in a finally block.
 */
package app.dalririx.ui.workspace

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import app.dalririx.core.model.GradientStop
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.dalririx.core.draw.BrushSettings
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.editor.Tool
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Element
import app.dalririx.core.model.Fill
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LayerType
import app.dalririx.core.model.Library
import app.dalririx.core.model.Symbol
import app.dalririx.core.model.PathCmd
import app.dalririx.core.model.PathData
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.TextElement
import app.dalririx.core.model.Tween
import app.dalririx.data.AppSettings
import app.dalririx.data.BrushLibrary
import app.dalririx.data.FontLibrary
import app.dalririx.data.ProjectRepository
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes view.draw paint real pixels, which
 * gradientBarDrawsStopsThatAreOutOfOrder reads back from a bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
class PanelsTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val repo = ProjectRepository(ctx)
    /**
     * Three points closed into a triangle that lies within 0..20 on both axes. It serves as the
     * outline of every fill in these tests.
     */
    private val box = PathData(listOf(PathCmd.Move(0.0, 0.0), PathCmd.Line(20.0, 0.0), PathCmd.Line(20.0, 20.0), PathCmd.Close))

    /** A model of one layer "l" whose 5-frame key holds [els], with [tween] on the key. */
    private fun model(vararg els: Element, tween: Tween? = null, lib: Library = Library()) = WorkspaceViewModel(repo, repo.createFrom(Document(
        width = 64, height = 36, library = lib, scenes = listOf(Scene("s", "S", listOf(Layer("l", "Sky", keyframes = listOf(Keyframe(0, 5, els.toList(), tween)))))))))

    /**
     * Each round idles the main looper and the compose rule, tests the condition, then sleeps 10
     * ms. After 1500 rounds (at least about 15 s of sleeping) the test fails instead of hanging.
     */
    private fun settle(until: () -> Boolean) {
        repeat(1500) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); if (until()) return; Thread.sleep(10) }
        fail("background work did not finish")
    }

    /**
     * single() throws unless the frame holds exactly one element and that shape has exactly one
     * fill, so any test that uses this helper also checks those counts.
     */
    private fun fill(vm: WorkspaceViewModel) = (vm.editor.currentElements().single() as ShapeElement).fills.single()

    @Test fun colourPanelRepaintsTheSelectedShapeAndGivesItAGradient() {
        val vm = model(ShapeElement("sq", Affine.IDENTITY, listOf(Fill("f", -16777216, box))))
        vm.editor.tool = Tool.SELECT
        vm.editor.select(setOf("sq"))
        rule.setContent { ColorPanelContent(vm) }
        // typed a key at a time: "00F" already reads as a colour, and the field keeps it as typed
        rule.onNode(hasSetTextAction()).performTextClearance()
        "00FF00".forEach { rule.onNode(hasSetTextAction()).performTextInput("$it") }
        // Typing "00FF00" into the hex field yields an opaque colour: the alpha byte is FF, giving
        // 0xFF00FF00.
        assertEquals(0xFF00FF00.toInt(), fill(vm).color)
        // Choosing Linear turns the selected fill into a gradient with at least two stops.
        rule.onNodeWithText("Linear").performClick()
        assertTrue(fill(vm).gradient!!.stops.size >= 2)
    }

    @Test fun gradientBarDrawsStopsThatAreOutOfOrder() {
        val vm = model()
        // The stops are listed out of order on purpose: offset 1.0 (red) comes before offset 0.0
        // (blue).
        vm.editor.gradientStops = listOf(GradientStop(1.0, 0xFFFF0000.toInt()), GradientStop(0.0, 0xFF0000FF.toInt()))
        lateinit var view: View
        rule.setContent { view = LocalView.current; GradientBar(vm) }
        rule.waitForIdle()
        // The bar is drawn into an ARGB bitmap the size of the host view so that single pixels can
        // be read.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // the left end of the bar shows the stop at 0
        val px = with(rule.density) { bmp.getPixel(16.dp.roundToPx(), 12.dp.roundToPx()) }
        // The low byte of an ARGB int is blue and bits 16 to 23 are red. Blue above 200 with red
        // below 60 means the blue stop, offset 0, is painted at the left even though it was listed
        // second.
        assertTrue(Integer.toHexString(px), (px and 0xFF) > 200 && (px shr 16 and 0xFF) < 60)
    }

    @Test fun scrollGripTapFollowsContentThatGrew() {
        val vm = model()
        var tall by mutableStateOf(600.dp)
        rule.setContent { Box(Modifier.size(200.dp, 400.dp)) { ScrollColumn(vm, "grow") { Box(Modifier.height(tall)) } } }
        // The tap lands 192 dp across the 200 dp box, on the grip track, and 300 dp down.
        val tap = { with(rule.density) { rule.onRoot().performTouchInput { click(Offset(192.dp.toPx(), 300.dp.toPx())) } } }
        // The first tap happens while the content is still 600 dp tall. The second tap checks that
        // the grip uses the new height, not the old one.
        tap()
        tall = 2000.dp
        rule.waitForIdle()
        // a 400 track over 2000 of content: the thumb is 80 tall, so a tap at 300 asks for (300 - 40) / 320 of the range
        tap()
        val s = vm.scrollOf("grow")
        // (300 - 40) / 320 = 0.8125 of maxValue, with a 3 px tolerance for rounding dp to px.
        assertEquals(s.maxValue * 0.8125f, s.value.toFloat(), 3f)
    }

    @Test fun exportChipsOfferTheSizesWithinTheFreeLimitsAndTransparencyWithPro() {
        val vm = model()
        val state = mutableStateOf(vm.exportSettings)
        rule.setContent { FlowRow { ExportSizeChips(state, vm, vm.state.doc, false, ProFeature.EXPORT_SIZE, 64, 64); ExportBackgroundChips(state, vm, vm.state.doc, true) } }
        // 720p is enabled while 4K is not, because only sizes within the free limits can be chosen
        // without Pro.
        rule.onNodeWithText("720p").assertIsEnabled()
        rule.onNodeWithText("4K").assertIsNotEnabled()
        ProLimits.setPro { true }
        // ProLimits is global, so Pro is switched off again in finally even if the click fails.
        // This keeps later tests running as a free user.
        try { rule.onNodeWithText("Transparent").performClick() } finally { ProLimits.setPro { false } }
        assertTrue(state.value.transparent)
    }

    @Test fun propertiesChangeTextSizeLayerNameAndTheTweenCurve() {
        val vm = model(TextElement("t", Affine.IDENTITY, "Hi"), tween = Tween())
        vm.editor.tool = Tool.SELECT
        vm.editor.select(setOf("t"))
        // The "anim" section is set open and the FRAME tab is chosen before composition, so both
        // are already showing when PropsPanel first draws.
        AppSettings.setSectionOpen("anim", true)
        vm.propsTab = PropsTab.FRAME
        // With autoAdvance off, the clock moves only through the explicit advanceTimeBy calls
        // below.
        rule.mainClock.autoAdvance = false
        rule.setContent {
            Column {
                PropsPanel(vm)
                TextStyleControls(vm)
                LayerPropsContent(vm, vm.state.layer, {}, false)
            }
        }
        // onNode requires exactly one match, so the text size slider must be the only node on
        // screen with a SetProgress action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(48f) }
        assertEquals(48.0, (vm.editor.currentElements().single() as TextElement).style.size, 0.5)
        // The layer name field is found by its current text "Sky" and replaced with "Sea". This
        // renames layer "l" in the scene.
        rule.onNode(hasSetTextAction() and hasText("Sky")).performTextReplacement("Sea")
        assertEquals("Sea", vm.state.scene.layers.single().name)
        // Opening Speed and pressing Set changes the key's tween ease. The 100 ms steps let each
        // step's composition settle before the next one.
        rule.onNodeWithText("Speed").performClick()
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Set").performSemanticsAction(SemanticsActions.OnClick)
        rule.mainClock.advanceTimeBy(100)
        assertEquals(EasePreset.CUSTOM, vm.state.scene.layers.single().keyframes.single().tween!!.ease.preset)
    }

    @Test fun textSettingsChooseASystemFontAndLoadOneFromAFile() {
        val vm = model()
        FontLibrary.init(ctx)
        rule.setContent { Column { TextStyleControls(vm) } }
        rule.onNodeWithText("Serif").performClick()
        assertEquals("serif", vm.state.textStyle.font)
        // The rule is cast to reach its host activity. The Robolectric shadow can then return the
        // picker's intent and deliver a result to it.
        val act = shadowOf((rule as AndroidComposeTestRule<*, *>).activity as Activity)
        // Presses Add font, writes the given bytes to a cache file, and answers the pending picker
        // request with RESULT_OK and that file's Uri.
        fun load(bytes: ByteArray) {
            rule.onNodeWithText("Add font").performClick()
            val f = File(ctx.cacheDir, "pick.ttf").apply { writeBytes(bytes) }
            act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // Bytes that are not a font are refused with a message, and the text style keeps its font.
        load("not a font".toByteArray())
        assertEquals("This doesn't look like a font file (.ttf or .otf)", vm.state.message)
        // A real TrueType font from the test resources is accepted, and it becomes the current
        // font as the newest custom entry.
        load(javaClass.classLoader!!.getResourceAsStream("fonts/Arvo-Regular.ttf")!!.readBytes())
        assertEquals(FontLibrary.custom.last(), vm.state.textStyle.font)
    }

    @Test fun timelineRefusesFrameEditsOnALockedLayerAndItsMoreMenuAddsAMask() {
        val vm = model(tween = Tween())
        // Locking layer "l" goes through the editor, so the frame buttons below act on a locked
        // layer.
        vm.editor.updateLayer("l") { it.copy(locked = true) }
        val doc = vm.state.doc
        rule.setContent { TimelineBar(vm, Modifier) }
        // Adding a frame, removing a frame and then choosing no animation (None) are all refused
        // on the locked layer.
        listOf("Frame", "Remove frame", "Animation").forEach { rule.onNodeWithContentDescription(it).performClick() }
        rule.onNodeWithText("None").performClick()
        // assertSame shows that the document object was not replaced at all, so none of the edits
        // reached it.
        assertSame(doc, vm.state.doc)
        assertEquals(Editor.MSG_LOCKED, vm.state.message)
        rule.onNodeWithContentDescription("More").performClick()
        // The layer type can still be switched to MASK from the More menu while the layer is
        // locked.
        rule.onNodeWithText("Mask").performClick()
        assertEquals(LayerType.MASK, vm.state.layer.type)
    }

    @Test fun toSymbolPutsAnInstanceOfANewLibrarySymbolInTheSelectionsPlace() {
        val vm = model(ShapeElement("sq", Affine.translate(5.0, 5.0), listOf(Fill("f", -16777216, box))))
        vm.editor.select(setOf("sq"))
        // Captured before the conversion, so the instance's bounds can be compared with the shape
        // it replaces.
        val was = vm.editor.selectionBounds()
        rule.setContent { Column { SelectionBar(vm, Modifier); LibraryPanel(vm) } }
        rule.onNodeWithContentDescription("To symbol").performClick()
        val inst = vm.editor.currentElements().single() as InstanceElement
        assertEquals(was, vm.editor.boundsOf(inst))
        // The library panel lists the new symbol by the name stored in the document's library.
        rule.onNodeWithText(vm.state.doc.library.symbol(inst.symbolId)!!.name).assertExists()
        vm.editor.updateLayer("l") { it.copy(visible = false) }
        // Once the layer is hidden, the same button refuses with a message.
        rule.onNodeWithContentDescription("To symbol").performClick()
        assertEquals("The layer is hidden", vm.state.message)
        // Two undo steps are enough to bring back the original square "sq".
        vm.editor.undo()
        vm.editor.undo()
        assertEquals("sq", vm.editor.currentElements().single().id)
    }

    @Test fun tappingALibraryImagePlacesItAndASymbolsEditOpensIt() {
        val vm = model(lib = Library(listOf(Symbol("sy", "Star", listOf(Layer("sl", "L"))))))
        val png = File(ctx.cacheDir, "pic.png")
        // Writes a real 8×6 PNG, so the import decodes an actual image.
        png.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.importMedia(ctx, Uri.fromFile(png))
        // Importing places one element on the frame. Tapping the library item later places a
        // second one.
        settle { vm.editor.currentElements().size == 1 }
        rule.setContent { LibraryPanel(vm) }
        // The library entry's label contains "pic", so it is matched by substring.
        rule.onNodeWithText("pic", substring = true).performClick()
        assertEquals(2, vm.editor.currentElements().size)
        rule.onNodeWithText("Edit").performClick()
        // Edit on the "Star" symbol puts the view model into symbol editing.
        assertTrue(vm.state.editingSymbol)
    }

    @Test fun exportDialogSavesAGifOfARangeAndSendsMp4ToTheProCard() {
        val vm = model(ShapeElement("sq", Affine.IDENTITY, listOf(Fill("f", -16777216, box))))
        vm.exportDialog = true
        rule.setContent { ExportDialog(vm); ProCard(vm) {} }
        rule.onNodeWithText("GIF").performClick()
        rule.onNodeWithText("Range").performClick()
        // The first More stepper belongs to the range start, and one tap takes it to frame 1.
        rule.onAllNodesWithContentDescription("More")[0].performClick()
        assertEquals(1, vm.exportSettings.from)
        rule.onNodeWithText("Save GIF").performClick()
        settle { vm.exportProgress == null }
        // If there is no result, the failure shows the state message so the reason is visible.
        val res = vm.exportDone?.first ?: error(vm.state.message.toString())
        assertEquals(ExportFormat.GIF, res.format)
        // The first four bytes of the saved file are the GIF signature.
        assertEquals("GIF8", String(res.file.readBytes().copyOf(4)))
        vm.exportDialog = true
        rule.onNodeWithText("MP4").performClick()
        // MP4 is a Pro feature for a free user. Choosing it sets proNeeded, shows the Pro card
        // with the feature's title, and leaves the export format as GIF.
        assertEquals(ProFeature.EXPORT_MP4, vm.proNeeded)
        rule.onNodeWithText(ProFeature.EXPORT_MP4.title.get()).assertExists()
        assertEquals(ExportFormat.GIF, vm.exportSettings.format)
    }

    @Test fun brushEditorSavesANewBrushUntilTheFreeLimit() {
        val vm = model()
        // BrushLibrary is shared, so it is cleared to make the count start at zero.
        BrushLibrary.custom.clear()
        var closed = false
        rule.setContent { BrushEditorDialog(vm, BrushSettings.FILL_PRESETS.first()) { closed = true } }
        rule.onNodeWithText("Save").performClick()
        assertTrue(closed)
        assertEquals(1, BrushLibrary.custom.size)
        // Copies of the first brush are added until ProLimits allows no more custom brushes.
        while (ProLimits.canAddCustomBrush(BrushLibrary.custom.size)) BrushLibrary.custom += BrushLibrary.custom.first()
        val full = BrushLibrary.custom.size
        closed = false
        rule.onNodeWithText("Save").performClick()
        // At the limit, Save neither closes the dialog nor adds a brush.
        assertFalse(closed)
        assertEquals(full, BrushLibrary.custom.size)
    }
}
