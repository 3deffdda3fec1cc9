/*
 * What floats over the stage: the guides and the rulers they are pulled from, the bars of the
 * particle drawing, the symbol being edited, the selection and in-place text, the eyedropper's
 * loupe, the long-press menu, the status badges, the on-screen "Even" and "From centre"
 * modifiers, the message bar and the example's tour card.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Vec2
import app.dalririx.data.AppSettings
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.icons.IconAction
import app.dalririx.ui.theme.Ui
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * This shape is shared by Bar and by the tour card's clip and border.
 */
private val barShape = RoundedCornerShape(12.dp)

/** A rounded translucent bar like the top bar. */
@Composable
private fun Bar(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    // The clip comes before the background so that the 94%-opaque fill takes the rounded shape.
    Row(
        modifier.clip(barShape).background(Ui.panel.copy(alpha = 0.94f)).border(1.dp, Ui.line, barShape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** The document's guides and the one being dragged, as lines across the stage. */
@Composable
fun GuidesOverlay(vm: WorkspaceViewModel) {
    val guides = vm.state.doc.guides
    val drag = vm.guideDrag
    // Nothing is drawn before the view exists, or when there are no guides and no drag.
    val view = vm.view ?: return
    if (guides.isEmpty() && drag == null) return
    Canvas(Modifier.fillMaxSize()) {
        guides.forEachIndexed { i, g ->
            if (drag?.index == i) return@forEachIndexed
            // The guide's position is fed through the view as both x and y; only x is used for a
            // vertical guide and only y for a horizontal one.
            val p = view.apply(Vec2(g.pos, g.pos))
            if (g.vertical) drawLine(Ui.accent, Offset(p.x.toFloat(), 0f), Offset(p.x.toFloat(), size.height))
            else drawLine(Ui.accent, Offset(0f, p.y.toFloat()), Offset(size.width, p.y.toFloat()))
        }
        drag?.let {
            // The dragged guide is drawn 2 px wide in the selection colour, at the finger's screen
            // position.
            if (it.vertical) drawLine(Ui.select, Offset(it.screen.x, 0f), Offset(it.screen.x, size.height), 2f)
            else drawLine(Ui.select, Offset(0f, it.screen.y), Offset(size.width, it.screen.y), 2f)
        }
    }
}

/** The rulers along the top and left edges; dragging out of one pulls a new guide. */
@Composable
fun Rulers(vm: WorkspaceViewModel) {
    // The ruler's thickness comes in pixels and is converted to dp for layout; it is also used as
    // pixels for the tick lengths below.
    val px = vm.rulerPx()
    val d = with(LocalDensity.current) { px.toDp() }
    // false builds the top ruler and true the left one; each gets its own input key.
    for (vertical in listOf(false, true)) {
        Canvas(
            (if (vertical) Modifier.fillMaxHeight().width(d) else Modifier.fillMaxWidth().height(d))
                .background(Ui.panel.copy(alpha = 0.9f))
                .pointerInput(vm, vertical) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // A null index makes startGuide pull a new guide rather than move an
                        // existing one. The loop follows the first pointer until it lifts or
                        // disappears, and dropGuide then runs once.
                        vm.startGuide(vertical, null, down.position)
                        while (true) {
                            val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!ch.pressed) break
                            vm.moveGuideTo(ch.position); ch.consume()
                        }
                        vm.dropGuide()
                    }
                },
        ) {
            val v = vm.view ?: return@Canvas
            // A tick each 10 scene units when they are far enough apart, else each 50 or 100.
            val k = v.apply(Vec2(1.0, 1.0)).let { o -> v.apply(Vec2(0.0, 0.0)).let { z -> kotlin.math.hypot(o.x - z.x, o.y - z.y) / kotlin.math.sqrt(2.0) } }
            // The first step whose ticks fall at least 8 px apart wins, with 500 as the fallback.
            // At k = 0.5, 10 gives 5 px and is skipped, while 50 gives 25 px and is chosen.
            val step = listOf(10, 50, 100, 500).first { it * k >= 8 || it == 500 }
            val len = if (vertical) size.height else size.width
            // The scene coordinate at the ruler's starting edge, found through the inverse view.
            val first = v.inverse().apply(Vec2(0.0, 0.0)).let { if (vertical) it.y else it.x }
            // Truncated to a multiple of step toward zero: 37 with a step of 10 gives 30.
            var u = (first / step).toInt() * step
            while (true) {
                val p = v.apply(Vec2(u.toDouble(), u.toDouble())).let { if (vertical) it.y else it.x }.toFloat()
                // Ticks stop at the first one past the far edge.
                if (p > len) break
                // Every fifth tick is long: 70% of the ruler's thickness against 30%. Ticks are
                // drawn up to the inner edge.
                val long = u % (step * 5) == 0
                val t = if (long) px * 0.7f else px * 0.3f
                if (vertical) drawLine(Ui.muted, Offset(px - t, p), Offset(px, p)) else drawLine(Ui.muted, Offset(p, px - t), Offset(p, px))
                u += step
            }
        }
    }
}

/** While a particle's sprite is drawn: what is drawn, and Done. */
@Composable
fun ParticleDrawingBar(vm: WorkspaceViewModel, modifier: Modifier) {
    // The bar is absent unless a particle drawing is in progress.
    val pd = vm.state.particleDrawing ?: return
    Bar(modifier) {
        Text(if (pd.fromConstructor) L("Drawing a particle for the builder", "Рисунок частицы для конструктора")
            else L("Drawing a particle", "Рисунок частицы"), color = Ui.text, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 6.dp))
        TextButton(onClick = { vm.finishParticleDrawing() }) { Text(L("Done", "Готово"), color = Ui.accent) }
    }
}

/** While a symbol is edited: the path from the scene to it, and the way back. */
@Composable
fun SceneBar(vm: WorkspaceViewModel, modifier: Modifier) {
    val s = vm.state
    // The bar is hidden outside symbol editing, and also while drawing a particle, which has its
    // own bar.
    if (!s.editingSymbol || s.particleDrawing != null) return
    // The path is the root scene's name, then the symbol name for each stack level after the first
    // (empty if the library lacks it), then the current scene's name. With a second level named
    // "Arm" and a current scene "Hand" it reads "Main › Arm › Hand".
    val names = listOf(s.doc.scene(s.rootSceneId).name) +
        s.editStack.drop(1).map { lv -> s.doc.library.symbol(lv.sceneId)?.name ?: "" } + s.scene.name
    Bar(modifier) {
        IconAction(icon = AnixIcons.back, title = L("Back", "Назад"), onClick = { vm.editor.exitSymbol() })
        Text(names.joinToString(" › "), color = Ui.text, fontSize = 13.sp, maxLines = 1, modifier = Modifier.widthIn(max = 320.dp).padding(end = 6.dp))
    }
}

/** Puts the selection on the app clipboard with the media bytes it needs; false with nothing selected. */
private fun copySelection(vm: WorkspaceViewModel): Boolean {
    // When the editor returns nothing to copy, the clipboard is left as it was.
    val c = vm.editor.copySelection() ?: return false
    AppClipboard.elements = c
    // Only media whose key matches a file the copied content references is carried: with a.png and
    // b.png loaded and only a.png referenced, just a.png goes.
    AppClipboard.mediaBytes = vm.media.filterKeys { k -> c.media.any { it.file == k } }
    return true
}

/** Actions on the selection, at the bottom of the stage while something is selected. */
@Composable
fun SelectionBar(vm: WorkspaceViewModel, modifier: Modifier) {
    val s = vm.state
    // The bar is hidden during playback, and when selection, parts and others are all empty.
    if (s.playing || (s.selection.isEmpty() && s.parts.isEmpty() && s.others.isEmpty())) return
    Bar(modifier) {
        IconAction(icon = AnixIcons.copy, title = L("Copy", "Копировать"), onClick = { copySelection(vm) })
        // The selection is deleted only after it was copied.
        IconAction(icon = AnixIcons.cut, title = L("Cut", "Вырезать"), onClick = { if (copySelection(vm)) vm.editor.deleteSelection() })
        IconAction(icon = AnixIcons.paste, title = L("Paste in place", "Вставить на место"), onClick = { vm.pasteInPlace() }, enabled = vm.canPaste)
        IconAction(icon = AnixIcons.palette, title = L("Recolor with current colors", "Перекрасить текущими цветами"), onClick = { vm.repaintSelection() })
        IconAction(icon = AnixIcons.graphic, title = L("To symbol", "В символ"), onClick = { vm.editor.toSymbol() })
        IconAction(icon = AnixIcons.trash, title = L("Delete", "Удалить"), onClick = { vm.editor.deleteSelection() })
    }
}

/** The eyedropper's magnifier above the finger, filled with the colour under it. */
@Composable
fun EyeLoupe(vm: WorkspaceViewModel) {
    val at = vm.eyeAt ?: return
    val c = vm.eyeColor ?: return
    Box(
        Modifier.offset { IntOffset(at.x.roundToInt() - 28.dp.roundToPx(), at.y.roundToInt() - 96.dp.roundToPx()) }
            .size(56.dp).clip(CircleShape).background(Color(c)).border(3.dp, Color.White, CircleShape),
    )
}

/** The long-press menu at [at] (stage pixels). */
@Composable
fun StageMenu(vm: WorkspaceViewModel, at: Offset) {
    // Clearing menuAt is the only way this menu closes; outside taps and every item call it.
    val close = { vm.menuAt = null }
    val has = vm.editor.hasSelection
    // A zero-size box at the press point anchors the dropdown there.
    Box(Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }) {
        DropdownMenu(expanded = true, onDismissRequest = close) {
            @Composable fun item(text: String, enabled: Boolean = true, action: () -> Unit) =
                DropdownMenuItem(text = { Text(text) }, enabled = enabled, onClick = { close(); action() })
            item(L("Copy", "Копировать"), has) { copySelection(vm) }
            item(L("Cut", "Вырезать"), has) { if (copySelection(vm)) vm.editor.deleteSelection() }
            item(L("Paste in place", "Вставить на место"), vm.canPaste) { vm.pasteInPlace() }
            item(L("Select all", "Выделить всё")) { vm.editor.selectAllUnlocked() }
            item(L("Recolor with current colors", "Перекрасить текущими цветами"), has) { vm.repaintSelection() }
            // The merge item is left out entirely when not possible; the other items stay,
            // disabled.
            if (vm.editor.canMergeIntoDrawing) item(L("Drawing", "В рисунок")) { vm.mergeIntoDrawing() }
            item(L("Delete", "Удалить"), has) { vm.editor.deleteSelection() }
        }
    }
}

/** Typing into the text being edited on the stage. */
@Composable
fun TextEditBar(vm: WorkspaceViewModel, modifier: Modifier) {
    val focus = remember { FocusRequester() }
    // Focus is requested each time the edited text changes; runCatching swallows the failure
    // requestFocus raises if the field isn't attached yet.
    LaunchedEffect(vm.textEdit) { runCatching { focus.requestFocus() } }
    val text = vm.editingText()
    // The caret starts after the text, and goes there again when the text changes elsewhere (undo).
    var field by remember(vm.textEdit) { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }
    Bar(modifier) {
        OutlinedTextField(
            value = field.takeIf { it.text == text } ?: TextFieldValue(text, TextRange(text.length)),
            onValueChange = { field = it; vm.typeText(it.text) },
            modifier = Modifier.weight(1f, fill = false).widthIn(min = 160.dp, max = 420.dp).focusRequester(focus),
            placeholder = { Text(L("Text", "Текст")) },
        )
        TextButton(onClick = { vm.endTextEdit() }) { Text(L("Done", "Готово"), color = Ui.accent) }
    }
}

/** Status: a locked layer hit, images or sound loading, symbol and camera views, the drawing rate and the frame time. */
@Composable
fun StageBadges(vm: WorkspaceViewModel, modifier: Modifier) {
    val s = vm.state
    // listOfNotNull drops badges that don't apply; the rest keep this order from top to bottom.
    val badges = listOfNotNull(
        vm.lockFlash?.let { id -> L("Layer locked: ", "Слой заблокирован: ") + (s.scene.layers.firstOrNull { it.id == id }?.name ?: "") },
        if (vm.imagesLoading > 0) L("Loading images: ${vm.imagesLoading}", "Загрузка картинок: ${vm.imagesLoading}") else null,
        vm.audioLoading?.let { L("Sound ${(it * 100).toInt()}%", "Звук ${(it * 100).toInt()}%") },
        if (s.editingSymbol) L("Symbol", "Символ") else null,
        if (vm.cameraView) L("Camera view", "Вид через камеру") else null,
        if (AppSettings.showMetrics) "${vm.fps} fps" else null,
        if (AppSettings.frameTime) L("Frame time: %.1f ms", "Время кадра: %.1f мс").format(vm.frameMs) else null,
    )
    if (badges.isEmpty()) return
    Column(modifier) {
        badges.forEach {
            Text(it, color = Ui.text, fontSize = 11.sp, modifier = Modifier.padding(2.dp).clip(RoundedCornerShape(6.dp))
                .background(Ui.panel.copy(alpha = 0.9f)).padding(horizontal = 6.dp, vertical = 3.dp))
        }
    }
}

/**
 * On-screen stand-ins for Shift and Alt: "Even" and "From centre". Holding a button applies it
 * while held; a short tap locks it on or off.
 */
@Composable
fun ModifierButtons(vm: WorkspaceViewModel, modifier: Modifier) {
    val tool = vm.state.tool
    // The buttons appear only for the rectangle, ellipse, line and Transform tools.
    if (tool !in setOf(Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE, Tool.LINE, Tool.TRANSFORM)) return
    Column(modifier) {
        // The hold callback sets the held flag, the tap flips the locked one, and equalOn decides
        // the highlight.
        ModifierButton(AnixIcons.equal, L("Even", "Ровно"), vm.equalOn, { vm.equalHeld = it }) { vm.equalLocked = !vm.equalLocked }
        Spacer(Modifier.height(8.dp))
        ModifierButton(AnixIcons.fromCenter, L("From centre", "От центра"), vm.centerOn, { vm.centerHeld = it }) { vm.centerLocked = !vm.centerLocked }
    }
}

@Composable
private fun ModifierButton(icon: ImageVector, title: String, on: Boolean, hold: (Boolean) -> Unit, toggle: () -> Unit) {
    val longMs = LocalViewConfiguration.current.longPressTimeoutMillis
    Box(
        Modifier.size(48.dp).clip(CircleShape).background(if (on) Ui.accent else Ui.panel.copy(alpha = 0.94f))
            .border(1.dp, Ui.line, CircleShape)
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // hold(true) runs at touch-down, so the modifier applies at once, even if the
                    // press turns into a tap.
                    hold(true)
                    var up = down
                    while (true) {
                        // The loop tracks the last change of the first pointer; if that pointer
                        // vanishes, its last seen change ends the press.
                        val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        up = ch
                        if (!ch.pressed) break
                    }
                    hold(false)
                    // A press shorter than the long-press timeout also flips the lock. With 500
                    // ms, a 120 ms tap toggles it, while an 800 ms hold only applied the modifier
                    // while held.
                    if (up.uptimeMillis - down.uptimeMillis < longMs) toggle()
                }
            },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, title, Modifier.size(22.dp), tint = if (on) Ui.onAccent else Ui.text) }
}

/** The editor's message; it goes by itself after a few seconds or with ×. */
@Composable
fun Snack(msg: String, modifier: Modifier, onDismiss: () -> Unit) {
    // Keyed on msg: a new message restarts the 4-second timer, while the same message shown again
    // doesn't.
    LaunchedEffect(msg) { delay(4000); onDismiss() }
    Bar(modifier.widthIn(max = 520.dp)) {
        Text(msg, color = Ui.text, fontSize = 13.sp, modifier = Modifier.weight(1f, fill = false).padding(horizontal = 8.dp, vertical = 8.dp))
        IconAction(icon = AnixIcons.close, title = L("Close", "Закрыть"), onClick = onDismiss)
    }
}

/** The tip card of an example's tour: the step's text, back, next and close. */
@Composable
fun TourCard(vm: WorkspaceViewModel, stripVisible: Boolean) {
    val steps = vm.state.doc.tour
    val i = vm.tourStep
    // applyTour runs on every step change, before the guard below, so it also runs for -1 when the
    // tour is closed.
    LaunchedEffect(i) { vm.applyTour() }
    // An index outside the steps, such as -1, hides the card.
    val step = steps.getOrNull(i) ?: return
    // The card sits lower when the strip is visible.
    Box(Modifier.fillMaxWidth().padding(top = if (stripVisible) 112.dp else 62.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 420.dp).padding(horizontal = 12.dp).clip(barShape).background(Ui.panel)
                .border(1.dp, Ui.accent, barShape).padding(12.dp),
        ) {
            Text(step.text, color = Ui.text, fontSize = 14.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${i + 1} / ${steps.size}", color = Ui.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Back is offered only after the first step and Next only before the last. Close
                // sets -1, which hides the card, and reads "Got it" on the last step.
                if (i > 0) TextButton(onClick = { vm.tourStep = i - 1 }) { Text(L("Back", "Назад")) }
                if (i < steps.lastIndex) TextButton(onClick = { vm.tourStep = i + 1 }) { Text(L("Next", "Далее")) }
                TextButton(onClick = { vm.tourStep = -1 }) { Text(if (i < steps.lastIndex) L("Close", "Закрыть") else L("Got it", "Понятно")) }
            }
        }
    }
}
