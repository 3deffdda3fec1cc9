/*
 * Builds the options strip for the active editing tool. StripContent reads `model.state` once and
 * branches on `st.tool`. Each branch lays out chips, sliders, separators and hint text. Every
 * control's callback either writes a changed copy of a settings value back through `model`,
 * `model.editor` or the helpers `setBrush`, `setPencil` and `setTextStyle`, or it calls an editor
 * action. Because the controls are drawn from the same snapshot, a toggle computes its new value
 * from what is currently shown on screen.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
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
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.ParticlePresets
import app.dalririx.core.model.TextAlign
import app.dalririx.data.BrushLibrary
import app.dalririx.data.FontLibrary
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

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
