/*
 * Draws a rounded, translucent bar of options for the workspace's current tool, reading the tool
 * from the view model's state and its details from ToolRegistry. The leading tool icon toggles the
 * model's stripCollapsed flag. When the bar is expanded, StripContent fills a scrollable middle
 * row and an optional close button sits at the end.
 *
 * Builds the options strip for the active editing tool. StripContent reads `model.state` once and
 * branches on `st.tool`. Each branch lays out chips, sliders, separators and hint text. Every
 * control's callback either writes a changed copy of a settings value back through `model`,
 * `model.editor` or the helpers `setBrush`, `setPencil` and `setTextStyle`, or it calls an editor
 * action. Because the controls are drawn from the same snapshot, a toggle computes its new value
 * from what is currently shown on screen.
 *
 * Shows a paint-mode picker. A chip is labelled with the current mode's text from a fixed
 * mode-to-label table. A dropdown built from the same table closes and reports the chosen mode
 * through onPick. The open flag is the only state.
 *
 * Building blocks for a horizontal tool strip: a rounded chip with optional icons, a
 * labelled slider paired with a value text, and a thin vertical separator. None of them hold
 * state, so the caller owns every value and selection. MiniSlider hands the same value, range and
 * onChange to both the Slider and ValueText, so both edit one caller-held value.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.draw.EraserMode
import app.dalririx.core.draw.GapSize
import app.dalririx.core.editor.BendLook
import app.dalririx.core.editor.BendMode
import app.dalririx.core.editor.LassoMode
import app.dalririx.core.editor.LightPick
import app.dalririx.core.editor.Tool
import app.dalririx.core.eval.FrameEvaluator
import app.dalririx.core.i18n.L
import app.dalririx.core.model.CameraState
import app.dalririx.core.model.Colors
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPresets
import app.dalririx.core.model.PaintMode
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TextStyle
import app.dalririx.core.draw.BrushSettings
import app.dalririx.data.BrushLibrary
import app.dalririx.data.FontLibrary
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.tools.ToolRegistry
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Emits nothing when the registry spec says the tool has no options, so callers can place the
 * strip unconditionally.
 */
@Composable
fun ToolStrip(model: WorkspaceViewModel, modifier: Modifier, onClose: (() -> Unit)? = null) {
    val s = model.state
    val spec = ToolRegistry.spec(s.tool)
    // Tools without options get no strip at all.
    if (!spec.hasOptions) return
    Row(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Ui.panel.copy(alpha = 0.94f))
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The collapsed flag lives on the model rather than in remembered local state, so its
        // value stays with the model instead of with this composition.
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable { model.stripCollapsed = !model.stripCollapsed },
            contentAlignment = Alignment.Center) {
            Icon(spec.icon, spec.title, Modifier.size(18.dp), tint = Ui.accent)
        }
        if (!model.stripCollapsed) {
            // A weight with fill set to false gives this row only the width its options need, up
            // to what the icon and close button leave over. Wider content scrolls sideways instead
            // of pushing the close button out.
            Row(
                Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState()).height(40.dp),
                verticalAlignment = Alignment.CenterVertically
            ) { StripContent(model) }
            // The close button appears only when a handler is passed. It hides along with the
            // options while collapsed, leaving just the tool icon.
            if (onClose != null) {
                Box(Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClose), contentAlignment = Alignment.Center) {
                    Icon(AnixIcons.close, L("Close", "Закрыть"), Modifier.size(16.dp), tint = Ui.muted)
                }
            }
        }
    }
}

/** The strip's setters of the tool settings it edits: the brush, the pencil and the text style. */
private fun setBrush(model: WorkspaceViewModel, b: BrushSettings) = model.editor.setBrush(b)

private fun setPencil(model: WorkspaceViewModel, b: BrushSettings) = model.editor.setPencil(b)

private fun setTextStyle(model: WorkspaceViewModel, f: (TextStyle) -> TextStyle) = model.setTextStyle(f)

/**
 * Recomposes whenever the state it reads changes, so highlighted chips and slider positions always
 * match the latest `model.state`.
 */
@Composable
internal fun StripContent(model: WorkspaceViewModel) {
    // Every callback below closes over this snapshot. A toggle such as `!st.objectDrawing`
    // therefore inverts the value that was on screen when the strip was drawn.
    val st = model.state
    when (st.tool) {
        Tool.BRUSH -> {
            val b = st.brush
            for (preset in BrushLibrary.fillBrushes()) {
                // A preset chip lights up only when the current brush has the preset's id and, in
                // addition, either has the same name or the preset is built in. A same-id brush
                // under another name therefore lights a non-built-in preset only if the names
                // match.
                SChip(preset.name, b.id == preset.id && (b.name == preset.name || BrushLibrary.isBuiltIn(preset))) {
                    setBrush(model, preset)
                }
            }
            Sep()
            // The label shows a whole number, so a size of 12.4 reads "12". The slider limits the
            // size to 0.5–120.
            MiniSlider(L("Size", "Размер"), b.size.toFloat(), 0.5f..120f, "%.0f".format(b.size)) { setBrush(model, b.copy(size = it.toDouble())) }
            // The percent label truncates, so an opacity of 0.567 reads "56%". The 0.05 floor
            // keeps the brush from becoming fully transparent.
            MiniSlider(L("Opacity", "Непрозр."), b.opacity.toFloat(), 0.05f..1f, "${(b.opacity * 100).toInt()}%") { setBrush(model, b.copy(opacity = it.toDouble())) }
            Sep()
            PaintModeMenu(b.paintMode) { setBrush(model, b.copy(paintMode = it)) }
            SChip(L("Guides", "Разметка"), b.guide, true) { setBrush(model, b.copy(guide = !b.guide)) }
            Sep()
            SChip(L("Objects", "Объекты"), st.objectDrawing) { model.editor.objectDrawing = !st.objectDrawing }
            // Shown only while guides are on. It is an action button, so it is never highlighted.
            if (b.guide) SChip(L("Remove guides", "Удалить разметку"), false) { model.editor.removeGuideLines() }
        }
        Tool.PENCIL -> {
            val pc = st.pencil
            MiniSlider(L("Width", "Толщина"), pc.size.toFloat(), 0.5f..60f, "%.1f".format(pc.size)) { setPencil(model, pc.copy(size = it.toDouble())) }
            MiniSlider(L("Opacity", "Непрозр."), pc.opacity.toFloat(), 0.05f..1f, "${(pc.opacity * 100).toInt()}%") { setPencil(model, pc.copy(opacity = it.toDouble())) }
            // The stabilizer is stored as an Int and the slider value is truncated, so 42.8
            // becomes 42. The range is 0–95.
            MiniSlider(L("Smooth.", "Сглаж."), pc.stabilizer.toFloat(), 0f..95f, "${pc.stabilizer}") { setPencil(model, pc.copy(stabilizer = it.toInt())) }
            Sep()
            SChip(L("Fill closed shapes", "Заливать замкнутое"), pc.fillClosed) { setPencil(model, pc.copy(fillClosed = !pc.fillClosed)) }
            // Shown only when closed shapes are filled. The `fillKeepLine` value is kept in the
            // copy even while this chip is hidden.
            if (pc.fillClosed) SChip(L("Keep the line", "Оставлять линию"), pc.fillKeepLine) { setPencil(model, pc.copy(fillKeepLine = !pc.fillKeepLine)) }
            Sep()
            SChip(L("Objects", "Объекты"), st.objectDrawing) { model.editor.objectDrawing = !st.objectDrawing }
        }
        Tool.FILL -> {
            // Opacity here is the alpha channel of `st.fillColor`, read with `Colors.alpha` and
            // set with `setFillAlpha`. Unlike the brush, 0 is allowed.
            MiniSlider(L("Opacity", "Непрозр."), Colors.alpha(st.fillColor).toFloat(), 0f..1f, "${(Colors.alpha(st.fillColor) * 100).toInt()}%") { model.editor.setFillAlpha(it) }
            Sep(); Text(L("Gaps:", "Промежутки:"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
            // One chip per GapSize entry; exactly one is highlighted, the one equal to
            // `st.fillGap`.
            for (g in GapSize.entries) SChip(g.title, st.fillGap == g) { model.editor.setFillGap(g) }
            Sep(); SChip(L("Lines of all layers", "Линии всех слоёв"), st.fillAllLayers) { model.editor.fillAllLayers = !st.fillAllLayers }
        }
        Tool.ERASER -> {
            val e = st.eraser
            for (m in EraserMode.entries) SChip(m.short, e.mode == m) { model.editor.setEraser(e.copy(mode = m)) }
            // Object mode has no size, so the size slider and its separator appear only in the
            // other eraser modes. The range is 2–200.
            if (e.mode != EraserMode.OBJECTS) { Sep(); MiniSlider(L("Size", "Размер"), e.size.toFloat(), 2f..200f, "%.0f".format(e.size)) { model.editor.setEraser(e.copy(size = it.toDouble())) } }
        }
        Tool.SHAPE_RECT, Tool.SHAPE_ELLIPSE -> {
            val sh = st.shape
            SChip(L("Fill", "Заливка"), sh.filled) { model.editor.shapeSettings = sh.copy(filled = !sh.filled) }
            // This writes the same fill-color alpha as the Fill tool's slider, so changing it here
            // also changes what the Fill tool shows.
            if (sh.filled) MiniSlider(L("Opacity", "Непрозр."), Colors.alpha(st.fillColor).toFloat(), 0f..1f, "${(Colors.alpha(st.fillColor) * 100).toInt()}%") { model.editor.setFillAlpha(it) }
            SChip(L("Outline", "Контур"), sh.stroked) { model.editor.shapeSettings = sh.copy(stroked = !sh.stroked) }
            // The width slider appears only while the outline is on. The stored width stays in
            // `shapeSettings` when the outline is switched off.
            if (sh.stroked) MiniSlider(L("Width", "Толщина"), sh.strokeWidth.toFloat(), 0.5f..40f, "%.1f".format(sh.strokeWidth)) { model.editor.shapeSettings = sh.copy(strokeWidth = it.toDouble()) }
            SChip(L("Even", "Ровно"), sh.equal, icon = AnixIcons.equal) { model.editor.shapeSettings = sh.copy(equal = !sh.equal) }
            SChip(L("From center", "От центра"), sh.fromCenter, icon = AnixIcons.fromCenter) { model.editor.shapeSettings = sh.copy(fromCenter = !sh.fromCenter) }
            Sep()
            SChip(L("Objects", "Объекты"), st.objectDrawing) { model.editor.objectDrawing = !st.objectDrawing }
        }
        Tool.SELECT -> {
            if (st.editingSymbol) {
                // Shown only inside a symbol, ahead of the other selection options.
                SChip(L("Exit symbol", "Выйти из символа"), false) { model.editor.exitSymbol() }
                Sep()
            }
            // These two chips set `allLayers` to a fixed value instead of toggling it, so tapping
            // the chip that is already active changes nothing.
            SChip(L("All layers", "Все слои"), st.select.allLayers) { model.editor.selectSettings = st.select.copy(allLayers = true) }
            SChip(L("Current layer", "Текущий слой"), !st.select.allLayers) { model.editor.selectSettings = st.select.copy(allLayers = false) }
            // Unlike the layer pair, the additive option is a plain toggle of the snapshot's
            // value.
            SChip(L("+ Add", "+ Добавлять"), st.select.additive) { model.editor.selectSettings = st.select.copy(additive = !st.select.additive) }
            SChip(L("Select all", "Выделить всё"), false) { model.editor.selectAllUnlocked() }
            SChip(L("Paste in place", "Вставить на место"), false, icon = AnixIcons.paste, enabled = model.canPaste) { model.pasteInPlace() }
            Sep()
            Text(L("Box:", "Рамка:"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp))
            // Like the layer pair, the box-mode chips set `byContact` to a fixed value and so
            // behave as radio buttons.
            SChip(L("Touch", "Касанием"), st.select.byContact) { model.editor.selectSettings = st.select.copy(byContact = true) }
            SChip(L("Whole", "Целиком"), !st.select.byContact) { model.editor.selectSettings = st.select.copy(byContact = false) }
            Sep()
            // The bend mode and look go through `model.chooseBendMode` and `model.chooseBendLook`
            // rather than writing `selectSettings` directly as the other select chips do.
            for (m in BendMode.entries) SChip(m.title, st.select.bendMode == m) { model.chooseBendMode(m) }
            // Keep corners applies only to EDGE bending, and the radius slider below only to SOFT.
            // The radius range is 10–300.
            if (st.select.bendMode == BendMode.EDGE) SChip(L("Keep corners", "Сохранять углы"), st.select.keepCorners) { model.editor.selectSettings = st.select.copy(keepCorners = !st.select.keepCorners) }
            Sep()
            for (l in BendLook.entries) SChip(l.title, st.select.bendLook == l) { model.chooseBendLook(l) }
            if (st.select.bendMode == BendMode.SOFT) MiniSlider(L("Radius", "Радиус"), st.select.bendRadius.toFloat(), 10f..300f, "%.0f".format(st.select.bendRadius)) { model.editor.selectSettings = st.select.copy(bendRadius = it.toDouble()) }
        }
        Tool.LASSO -> {
            // Switching to freehand also calls `cancelLasso`, discarding any polygon in progress.
            // Switching to polygon does not.
            SChip(L("Freehand", "Свободное"), st.lasso == LassoMode.FREE) { model.editor.lassoMode = LassoMode.FREE; model.cancelLasso() }
            SChip(L("Polygon", "Угловое"), st.lasso == LassoMode.POLYGON) { model.editor.lassoMode = LassoMode.POLYGON }
            // Shown only while a polygon outline exists, that is, while `model.lassoPoly` is
            // non-null.
            if (model.lassoPoly != null) SChip(L("Cancel outline", "Отменить контур"), false) { model.cancelLasso() }
            Sep(); SChip(L("Paste in place", "Вставить на место"), false, icon = AnixIcons.paste, enabled = model.canPaste) { model.pasteInPlace() }
        }
        Tool.TRANSFORM -> {
            SChip(L("Proportions", "Пропорции"), st.transform.keepRatio) { model.editor.transformSettings = st.transform.copy(keepRatio = !st.transform.keepRatio) }
            Sep()
            // Here "All layers" is a single toggle, unlike the fixed-value pair used by the select
            // tool.
            SChip(L("All layers", "Все слои"), st.select.allLayers) { model.editor.selectSettings = st.select.copy(allLayers = !st.select.allLayers) }
            SChip(L("Select all", "Выделить всё"), false) { model.editor.selectAllUnlocked() }
            SChip(L("Paste in place", "Вставить на место"), false, icon = AnixIcons.paste, enabled = model.canPaste) { model.pasteInPlace() }
        }
        Tool.LINE -> {
            val ln = st.line
            // The minimum width is 0.25, lower than the other stroke tools.
            MiniSlider(L("Width", "Толщина"), ln.width.toFloat(), 0.25f..60f, "%.1f".format(ln.width)) { w -> model.editor.lineSettings = ln.copy(width = w.toDouble()) }
            SChip("15°", ln.snap) { model.editor.lineSettings = ln.copy(snap = !ln.snap) }
            Sep(); SChip(L("Objects", "Объекты"), st.objectDrawing) { model.editor.objectDrawing = !st.objectDrawing }
        }
        Tool.WIDTH -> Text(
            L("Drag away from the line for thicker, toward it for thinner",
              "Тяните от линии, чтобы толще, к линии, чтобы тоньше"),
            color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp)
        )
        Tool.SUBSELECT -> {
            Text(
                L("Tap a line for points; drag a point or a handle",
                  "Нажмите на линию, появятся точки; тяните точку или ручку"),
                color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp)
            )
            // Shown only while points are displayed for a target, that is, while `st.pointTarget`
            // is non-null.
            if (st.pointTarget != null) SChip(L("Hide points", "Скрыть точки"), false) { model.editor.clearPoints() }
            SChip(L("Paste in place", "Вставить на место"), false, icon = AnixIcons.paste, enabled = model.canPaste) { model.pasteInPlace() }
            // Placed last, unlike the select tool where exiting a symbol comes first.
            if (st.editingSymbol) { Sep(); SChip(L("Exit symbol", "Выйти из символа"), false) { model.editor.exitSymbol() } }
        }
        Tool.INK -> {
            val ink = st.ink
            MiniSlider(L("Width", "Толщина"), ink.width.toFloat(), 0.5f..40f, "%.1f".format(ink.width)) { w -> model.editor.inkSettings = ink.copy(width = w.toDouble()) }
            Sep()
            // Both chips reflect `ink.replace`. The first is lit when it is false, and each sets a
            // fixed value, so they act as radio buttons.
            SChip(L("Only where there's no line", "Только где нет контура"), !ink.replace) { model.editor.inkSettings = ink.copy(replace = false) }
            SChip(L("Replace outline", "Заменить контур"), ink.replace) { model.editor.inkSettings = ink.copy(replace = true) }
            Sep()
            Text(L("color: the line color in the palette", "цвет: цвет линии в палитре"), color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
        }
        Tool.PIN -> {
            val p = st.pins
            // Read once per composition. The slider and the bones chip capture this target, so
            // they update a target's warp only when one existed when the strip was drawn.
            val target = model.pinTargetNow()
            MiniSlider(L("Stiffness", "Жёсткость"), p.stiffness.toFloat(), 0f..1f, "${(p.stiffness * 100).toInt()}%") {
                val stiff = it.toDouble()
                // The stiffness is stored as the default in `pinSettings` and, when there is a
                // target, also pushed to it with the current bones flag. This call also passes the
                // extra argument "pinstiff", which the bones toggle's call leaves out.
                model.editor.pinSettings = p.copy(stiffness = stiff)
                if (target != null) model.editor.setWarpOptions(target, stiff, p.bones, "pinstiff")
            }
            SChip(L("Show mesh", "Показывать сетку"), p.showMesh) { model.editor.pinSettings = p.copy(showMesh = !p.showMesh) }
            SChip(L("Bones between pins", "Связать булавки костями"), p.bones) {
                model.editor.pinSettings = p.copy(bones = !p.bones)
                // `p` is the value from before the toggle, so `!p.bones` is the new value. Passing
                // `p.bones` would send the old one.
                if (target != null) model.editor.setWarpOptions(target, p.stiffness, !p.bones)
            }
            // Reset, Remove pins and Apply act on an existing warp, so they appear only when there
            // is a target. Apply is drawn as the primary action.
            if (target != null) {
                Sep()
                SChip(L("Reset", "Сбросить"), false) { model.editor.resetWarp(target) }
                SChip(L("Remove pins", "Убрать булавки"), false) { model.editor.removeWarp(target) }
                SChip(L("Apply", "Применить"), false, primary = true) { model.editor.applyWarp(target) }
            }
        }
        Tool.BONE -> {
            // The bone mode lives in `model.bonePose`, not in the editor state. These two chips
            // set it to a fixed value.
            SChip(L("Create bones", "Создать кости"), !model.bonePose) { model.bonePose = false }
            SChip(L("Pose", "Поза"), model.bonePose) { model.bonePose = true }
            // Single-bone (FK) posing is offered only in pose mode. The hint below picks one of
            // three texts from `bonePose` and `boneFk`.
            if (model.bonePose) SChip(L("Single bone", "Одна кость"), model.boneFk) { model.boneFk = !model.boneFk }
            Sep()
            Text(
                if (!model.bonePose) L("drag from symbol to symbol: the start is the joint",
                                       "тяните от символа к символу, начало станет суставом")
                else if (model.boneFk) L("drag a part: only its bone rotates",
                                         "тяните часть, поворачивается только её кость")
                else L("drag a part: the chain follows it; dragging the root moves the whole rig",
                       "тяните часть, цепочка тянется за ней; корень двигает весь риг"),
                color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)
            )
        }
        Tool.CAMERA -> {
            SChip(L("Camera view", "Вид через камеру"), model.cameraView) { model.cameraView = !model.cameraView }
            Sep()
            // The camera is null inside a symbol; otherwise it is the camera evaluated at the
            // current frame, which may also be null. The null branch shows which of the two cases
            // applies.
            val cam = if (st.editingSymbol) null else FrameEvaluator.cameraAt(st.scene, st.frame)
            if (cam == null) {
                Text(
                    if (st.editingSymbol) L("The camera works only on the stage", "Камера работает только на сцене")
                    else L("Drag over the stage and a camera appears",
                           "Потяните по сцене, и появится камера"),
                    color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)
                )
            } else {
                // Zoom is shown with two decimals and rotation is converted from radians to
                // truncated degrees. A zoom of 1.5 and a rotation of 0.5 rad read "×1.50 · 28°".
                Text("×%.2f · %d°".format(cam.zoom, Math.toDegrees(cam.rotation).toInt()),
                    color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
                // Reset replaces this camera's state with a default `CameraState`, found by
                // `cam.id`.
                SChip(L("Reset", "Сбросить"), false) { model.editor.updateCamera(cam.id) { CameraState() } }
                Text(
                    L("drag the frame to move, corners to zoom, the circle to rotate",
                      "тяните рамку, чтобы сдвинуть, углы приближают, кружок поворачивает"),
                    color = Ui.dim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp)
                )
            }
        }
        Tool.TEXT -> {
            val ts = st.textStyle
            // `setTextStyle` takes a transform of the current style (`it`), so the slider value is
            // named `m` to avoid shadowing it. The bold and italic toggles read `it` rather than
            // the snapshot `ts`.
            MiniSlider(L("Size", "Размер"), ts.size.toFloat(), 4f..300f, "%.0f".format(ts.size)) { m -> setTextStyle(model) { it.copy(size = m.toDouble()) } }
            SChip(L("B", "Ж"), ts.bold) { setTextStyle(model) { it.copy(bold = !it.bold) } }
            SChip(L("I", "К"), ts.italic) { setTextStyle(model) { it.copy(italic = !it.italic) } }
            Sep()
            // The alignment chips have empty labels and show only their icons. Exactly one is lit,
            // the one matching `ts.align`.
            SChip("", ts.align == TextAlign.LEFT, icon = AnixIcons.alignLeft) { setTextStyle(model) { it.copy(align = TextAlign.LEFT) } }
            SChip("", ts.align == TextAlign.CENTER, icon = AnixIcons.alignCenter) { setTextStyle(model) { it.copy(align = TextAlign.CENTER) } }
            SChip("", ts.align == TextAlign.RIGHT, icon = AnixIcons.alignRight) { setTextStyle(model) { it.copy(align = TextAlign.RIGHT) } }
            Sep()
            // The font is only displayed here, as the title `FontLibrary` gives for `ts.font`.
            Text(FontLibrary.title(ts.font), color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp))
        }
        // The hint changes once a gradient fill has been picked, that is, once `model.gradTarget`
        // is non-null.
        Tool.GRADIENT -> Text(
            if (model.gradTarget == null) L("Tap a fill with a gradient", "Нажмите на заливку с градиентом")
            else L("square moves, circle rotates and stretches, diamond sets the width",
                   "квадрат сдвигает, круг поворачивает и растягивает, ромб задаёт ширину"),
            color = Ui.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp)
        )
        Tool.PARTICLES -> {
            // The single selected particle emitter, if any, is the one being edited.
            val editing = st.selection.singleOrNull()
                ?.let { sel -> model.editor.currentElements().firstOrNull { it.id == sel } }
                    as? ParticleElement
            val settings = editing?.settings ?: st.particles
            // While an emitter is selected, its title is shown. Done clears the selection, and
            // because `editing` comes from the selection, that ends editing.
            if (editing != null) {
                Text(L("Editing: ", "Правится: ") + model.emitterTitle(editing),
                    color = Ui.accent, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 6.dp))
                SChip(L("Done", "Готово"), false) { model.editor.clearSelection() }
                Sep()
            }
            for (p in ParticlePresets.ALL) {
                // A preset chip is lit when `st.particlePreset` equals its id.
                SChip(p.title, st.particlePreset == p.id) { model.editor.applyParticlePreset(p.id) }
            }
        }
        Tool.LIGHT -> {
            val ed = model.editor
            // The preset and kind chips reflect `editedLight`, while Done and target picking
            // appear only when `selectedLight` is set.
            val light = ed.editedLight
            if (ed.selectedLight != null) {
                SChip(L("Done", "Готово"), false) { model.editor.clearSelection() }
                Sep()
            }
            for (p in LightPresets.ALL) {
                SChip(p.title, light.preset == p.id) { model.editor.applyLightPreset(p.id) }
            }
            Sep()
            // One chip per LightKind. Each one rewrites only the kind, through a transform passed
            // to `setLight` together with the string "light-kind".
            for (k in LightKind.values()) {
                SChip(kindName(k), light.kind == k) {
                    model.editor.setLight("light-kind") { l -> l.copy(kind = k) }
                }
            }
            if (ed.selectedLight != null) {
                Sep()
                // Toggles picking the objects the selected light targets.
                SChip(L("Tap objects to add", "Выбирать цели"),
                      st.lightPick == LightPick.TARGETS) {
                    // Tapping switches between TARGETS and OFF; any other current LightPick value
                    // switches to TARGETS.
                    model.editor.lightPick =
                        if (st.lightPick == LightPick.TARGETS)
                            LightPick.OFF
                        else LightPick.TARGETS
                }
            }
        }
        Tool.HAND -> {
            // Both chips are one-shot view actions with no lasting on state, so they are never
            // highlighted.
            SChip(L("Fit stage", "Вписать сцену"), false) { model.fit() }
            SChip("100 %", false) { model.zoom100() }
        }
    }
}

// Chip showing the current paint mode; opens a dropdown to pick another one.
@Composable
internal fun PaintModeMenu(mode: PaintMode, onPick: (PaintMode) -> Unit) {
    // Remembered across recompositions, so the menu stays open until an item is picked or the menu
    // is dismissed.
    var open by remember { mutableStateOf(false) }
    // This list's order sets the order of the dropdown items. A mode missing from it falls back to
    // the NORMAL label on the chip.
    val names = listOf(
        PaintMode.NORMAL to L("Everywhere", "\u0412\u0435\u0437\u0434\u0435"),
        PaintMode.INSIDE to L(
            "Inside fill only",
            "\u0422\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u0437\u0430\u043b\u0438\u0432\u043a\u0435",
        ),
        PaintMode.FILLS to L(
            "On all fills",
            "\u041d\u0430 \u0432\u0441\u0435\u0445 \u0437\u0430\u043b\u0438\u0432\u043a\u0430\u0445",
        ),
        PaintMode.BEHIND to L("Behind", "\u041f\u043e\u0437\u0430\u0434\u0438"),
    )
    Box {
        // The second argument is true for every mode except NORMAL.
        SChip(
            L("Where: ", "\u0413\u0434\u0435: ") +
                (names.firstOrNull { it.first == mode }?.second ?: L("Everywhere", "\u0412\u0435\u0437\u0434\u0435")),
            mode != PaintMode.NORMAL,
            trailing = AnixIcons.chevronDown,
            onClick = { open = true },
        )
        // Dismissing only clears the flag, without calling onPick, so the mode is unchanged.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            names.forEach { (m, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        open = false
                        onPick(m)
                    },
                )
            }
        }
    }
}

// Chip with optional leading and trailing icons; a selected chip takes the
// error colour when `danger` is set, the accent colour otherwise.
@Composable
internal fun SChip(text: String, selected: Boolean, danger: Boolean = false, icon: ImageVector? = null, trailing: ImageVector? = null, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
        // One colour serves both text/icons and border when selected, while the background stays
        // accentSoft even for a danger chip.
        val errorOrAccent = if (danger) Ui.error else Ui.accent
        val contentColor = if (primary) Ui.onAccent else if (selected) errorOrAccent else Ui.text
        // Modifier order matters: the outer 2dp padding spaces chips outside the clipped border,
        // clip precedes background so the fill is rounded, and the inner 9/6dp padding sits inside
        // the border.
        Row(
            Modifier
                .padding(horizontal = 2.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (primary) Ui.accent else if (selected) Ui.accentSoft else Color.Transparent)
                .border(1.dp, if (selected) errorOrAccent else Ui.line, RoundedCornerShape(8.dp))
                .alpha(if (enabled) 1f else 0.4f)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Icon(it, null, Modifier.size(16.dp), tint = contentColor) }
            // An empty label skips the Text entirely, giving an icon-only chip.
            if (text.isNotEmpty()) Text(text, color = contentColor, fontSize = 12.sp, maxLines = 1)
            // The trailing icon is 2dp smaller than the leading one.
            trailing?.let { Icon(it, null, Modifier.padding(start = 3.dp).size(14.dp), tint = contentColor) }
        }
    }

@Composable
internal fun MiniSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, display: String, onChange: (Float) -> Unit) {
        // The Slider moves only when onChange feeds a new value back into value.
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Ui.muted, fontSize = 11.sp)
            Slider(
                value = value, onValueChange = onChange, valueRange = range,
                modifier = Modifier.width(120.dp).height(32.dp),
                colors = SliderDefaults.colors(thumbColor = Ui.accent, activeTrackColor = Ui.accent, inactiveTrackColor = Ui.line),
            )
            // The fixed 38dp width keeps the row's width constant whatever the display length.
            ValueText(display, value, range, onChange, Modifier.width(38.dp), label = label)
        }
    }

/**
 * Takes 9dp of width in total: a 1dp line with 4dp padding on each side.
 */
@Composable
internal fun Sep() = Box(Modifier.padding(horizontal = 4.dp).size(width = 1.dp, height = 22.dp).background(Ui.line))
