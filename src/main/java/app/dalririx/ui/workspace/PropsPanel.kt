/*
 * The Properties panel: a row of PropsTab chips over PropsPanelContent, the curve editor for the
 * tween's common curve or one property's curve, and the confirmation of an fps change. Also the
 * sections PropsPanelContent and ObjectContent call: document size and rate, frame label, sound
 * key, instance properties and effects, selection box, outline buttons, text style, line style,
 * layer, rig and depth, and the small curve helpers (CurveThumb, easeNames, propName).
 */
package app.dalririx.ui.workspace

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.eval.Easing
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.Document
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.core.model.Filter
import app.dalririx.core.model.FilterKind
import app.dalririx.core.model.Ids
import app.dalririx.core.model.InstanceElement
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.Layer
import app.dalririx.core.model.LineStyle
import app.dalririx.core.model.LineStyleSettings
import app.dalririx.core.model.Rect
import app.dalririx.core.model.Scene
import app.dalririx.core.model.ShapeElement
import app.dalririx.core.model.Sound
import app.dalririx.core.model.StrokePath
import app.dalririx.core.model.TextAlign
import app.dalririx.core.model.TweenProp
import app.dalririx.core.ops.TimelineOps
import app.dalririx.data.FontLibrary
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.Ui

/** The Properties panel of the workspace (PanelTab.PROPS). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PropsPanel(vm: WorkspaceViewModel) {
    val state = vm.state
    // The property whose curve the editor shows. Null means the tween's common curve. Like
    // curveOpen and fpsDialog, it is handed to PropsPanelContent as a MutableState, and the
    // dialogs below show whatever these states hold.
    val curveProp = remember { mutableStateOf<TweenProp?>(null) }
    val curveOpen = remember { mutableStateOf(false) }
    // The frame rate waiting for confirmation. Null means no dialog is shown.
    val fpsDialog = remember { mutableStateOf<Int?>(null) }
    Column {
        FlowRow(Modifier.padding(horizontal = 6.dp)) {
            // One chip per PropsTab entry; only the chip equal to vm.propsTab is drawn as
            // selected.
            PropsTab.entries.forEach { t -> Chip(t.title, vm.propsTab == t, onClick = { vm.propsTab = t }) }
        }
        ScrollColumn(vm, "props") {
            // PropsPanelContent returns a ColumnScope block, which is invoked here with the scroll
            // column's scope as its receiver.
            PropsPanelContent(state, vm, vm.editor.hasSelection, state.doc, curveProp, curveOpen, fpsDialog)(this)
        }
    }
    // The tween of the key covering the current frame on the current layer. It is null when there
    // is no key or the key has no tween, so the editor stays hidden even while curveOpen is true.
    val tween = TimelineOps.keyframeAt(state.layer, state.frame)?.tween
    if (curveOpen.value && tween != null) {
        // null = the common curve; a property = its own curve, which "Reset" drops again
        val prop = curveProp.value
        // The editor starts from the common ease or from easeOf(prop). Applying writes back to the
        // same target. Only a property curve gets an onReset, which sets that property's ease to
        // null.
        CurveEditorDialog(
            initial = if (prop == null) tween.ease else tween.easeOf(prop),
            onApply = { e -> if (prop == null) vm.editor.setTweenProps { it.copy(ease = e) } else vm.editor.setTweenPropEase(prop, e) },
            title = prop?.let(::propName),
            onReset = prop?.let { p -> { vm.editor.setTweenPropEase(p, null) } },
            onClose = { curveOpen.value = false },
        )
    }
    // Confirming changes only the document's fps. Every button, and a dismiss, clears fpsDialog so
    // the dialog closes.
    fpsDialog.value?.let { fps ->
        AlertDialog(
            onDismissRequest = { fpsDialog.value = null },
            title = { Text(L("Change to $fps fps?", "Сменить на $fps к/с?")) },
            text = { Text(L("Keys keep their frame numbers, so the animation plays faster or slower.",
                "Ключи остаются на своих кадрах, поэтому анимация пойдёт быстрее или медленнее.")) },
            confirmButton = { TextButton({ vm.editor.edit { it.copy(fps = fps) }; fpsDialog.value = null }) { Text(L("Change", "Сменить")) } },
            dismissButton = { TextButton({ fpsDialog.value = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
}

/** Stage size (typed or from the size chips, applied by "Apply") and frame rate of the document. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.DocumentContent(model: WorkspaceViewModel, document: Document, fpsDialog: MutableState<Int?>) {
    // Keyed on the document's width, so the field reloads whenever the stored width changes, for
    // example after Apply.
    val w = remember(document.width) { mutableStateOf(document.width.toString()) }
    val h = remember(document.height) { mutableStateOf(document.height.toString()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only digits are kept, at most 5 of them, so toIntOrNull never overflows; "99999" is the
        // largest possible entry.
        OutlinedTextField(w.value, { w.value = it.filter(Char::isDigit).take(5) }, Modifier.weight(1f).padding(end = 4.dp),
            label = { Text(L("Width", "Ширина")) }, singleLine = true)
        OutlinedTextField(h.value, { h.value = it.filter(Char::isDigit).take(5) }, Modifier.weight(1f).padding(end = 4.dp),
            label = { Text(L("Height", "Высота")) }, singleLine = true)
        // Values outside 16..8192 become null. For example, "10000" or "8" disables Apply.
        val nw = w.value.toIntOrNull()?.takeIf { it in 16..8192 }
        val nh = h.value.toIntOrNull()?.takeIf { it in 16..8192 }
        // The `!!` relies on the enabled condition: the button can only be pressed when both
        // values are in range and at least one differs from the document.
        TextButton({ model.editor.edit { it.copy(width = nw!!, height = nh!!) } },
            enabled = nw != null && nh != null && (nw != document.width || nh != document.height)) { Text(L("Apply", "Применить")) }
    }
    // StageSizeChips gets the typed size, using 0 for an empty field, and also the two field
    // states.
    FlowRow { StageSizeChips(document, w.value.toIntOrNull() ?: 0, h.value.toIntOrNull() ?: 0, w, h)(this) }
    Label(L("Frame rate", "Частота кадров"))
    // The fps chips get fpsDialog, through which a change is confirmed in PropsPanel.
    FlowRow { PropsPanelFpsChips(document, fpsDialog) }
}

/** The name of the label at the current frame; typing sets it, an empty name removes it. */
@Composable
internal fun FrameLabelRow(model: WorkspaceViewModel) {
    val st = model.state
    // The name of the label on the current frame of the current scene, or "" when the frame has
    // none.
    val current = st.scene.labels.firstOrNull { it.frame == st.frame }?.name.orEmpty()
    // Keyed on scene, frame and the stored name, so moving to another frame, or a change made
    // elsewhere, replaces the typed text.
    var text by remember(st.sceneId, st.frame, current) { mutableStateOf(current) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(text, { text = it }, Modifier.weight(1f), singleLine = true,
            label = { Text(L("Frame ${st.frame + 1} label", "Метка кадра ${st.frame + 1}")) })
        // The trimmed text is compared with the stored name. For example, with the name "walk",
        // typing "walk " leaves ✓ disabled. A trimmed empty text is passed as it is.
        TextButton({ model.editor.setLabel(st.frame, text.trim()) }, enabled = text.trim() != current) { Text("✓") }
    }
}

/** Volume and looping of the sound started by the key [skf] on the current layer. */
@Composable
internal fun SoundProps(model: WorkspaceViewModel, skf: Keyframe) {
    // A key without a sound draws nothing.
    val sound = skf.sound ?: return
    // Falls back to the raw media id when the library has no media entry with that id.
    val name = model.state.doc.library.media.firstOrNull { it.id == sound.mediaId }?.name ?: sound.mediaId
    Label(L("Sound: $name", "Звук: $name"))
    // Rewrites the sound of the key on the current layer whose start equals skf.start. The merge
    // string goes to editLayer: volume drags pass "sound-volume" and the loop switch passes null.
    fun set(merge: String?, f: (Sound) -> Sound) =
        model.editor.editLayer(model.state.layerId, merge) { l ->
            l.copy(keyframes = l.keyframes.map { k -> if (k.start == skf.start) k.copy(sound = k.sound?.let(f)) else k })
        }
    // Volume 0..1 is shown as a truncated percent. For example, 0.456 shows "45%".
    SliderRow(L("Volume", "Громкость"), sound.volume.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) { v ->
        set("sound-volume") { it.copy(volume = v.toDouble()) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(L("Loop", "По кругу"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
        Switch(sound.loop, { on -> set(null) { it.copy(loop = on) } })
    }
}

/** Edits the instance [id] on the current layer and frame. */
private fun editInstance(vm: WorkspaceViewModel, id: String, merge: String?, f: (InstanceElement) -> InstanceElement) =
    vm.editor.editElements(merge) { els -> els.map { if (it.id == id && it is InstanceElement) f(it) else it } }

/** Colour effect, blend mode and filters of the selected symbol instance. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InstanceEffects(model: WorkspaceViewModel, inst: InstanceElement) {
    // The header summary is the lowercase blend name, or null for NORMAL, so the default blend
    // shows no summary.
    Section(model, "fx", L("Effects", "Эффекты"), inst.blend.takeIf { it != BlendMode.NORMAL }?.name?.lowercase()) {
        SliderRow(L("Opacity", "Непрозрачность"), inst.alpha.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) { v ->
            editInstance(model, inst.id, "inst-alpha") { it.copy(alpha = v.toDouble()) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // the tint takes the current fill colour, like the camera's tint
            val fill = model.state.fillColor
            // Tapping the swatch keeps a positive tintAmount. When tintAmount is 0 it becomes 0.3,
            // so the new tint shows at once.
            Canvas(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).border(1.dp, Ui.line, RoundedCornerShape(6.dp))
                .clickable { editInstance(model, inst.id, null) { it.copy(tint = fill, tintAmount = if (it.tintAmount > 0) it.tintAmount else 0.3) } }
            ) { drawRect(Color(inst.tint)) }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                SliderRow(L("Tint", "Тонировка"), inst.tintAmount.toFloat(), 0f..1f, { "${(it * 100).toInt()}%" }) { v ->
                    editInstance(model, inst.id, "inst-tint") { it.copy(tintAmount = v.toDouble()) }
                }
            }
        }
        // Each blend mode is offered under its enum name with only the first letter capitalised,
        // for example NORMAL becomes "Normal".
        DropRow(L("Blending", "Наложение"), inst.blend, BlendMode.entries.map { it to it.name.lowercase().replaceFirstChar(Char::uppercase) }) { b ->
            editInstance(model, inst.id, null) { it.copy(blend = b) }
        }
        Label(L("Filters", "Фильтры"))
        FlowRow {
            listOf(FilterKind.BLUR to L("Blur", "Размытие"), FilterKind.SHADOW to L("Shadow", "Тень"), FilterKind.GLOW to L("Glow", "Свечение"))
                .forEach { (k, title) ->
                    val on = inst.filters.any { it.kind == k }
                    Chip(title, on, onClick = {
                        editInstance(model, inst.id, null) { e -> e.copy(filters = if (on) e.filters.filter { it.kind != k } else e.filters + Filter(k)) }
                    })
                }
        }
    }
}

/** X, Y, width and height of the selection; "✓" moves and scales it to the typed box. */
@Composable
internal fun BoxFields(vm: WorkspaceViewModel, bounds: Rect) {
    // The US locale keeps a dot as the decimal sign in every system language. For example, 12.345
    // becomes "12.3".
    fun f(v: Double) = "%.1f".format(java.util.Locale.US, v)
    val fields = listOf(bounds.left, bounds.top, bounds.width, bounds.height)
    // Keyed on bounds, so the typed texts reset whenever the selection's box changes.
    val texts = remember(bounds) { fields.map { mutableStateOf(f(it)) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        listOf("X", "Y", L("W", "Ш"), L("H", "В")).forEachIndexed { i, name ->
            OutlinedTextField(texts[i].value, { texts[i].value = it }, Modifier.weight(1f).padding(end = 2.dp),
                label = { Text(name) }, singleLine = true)
        }
        TextButton({
            // A comma is accepted as the decimal sign. Any text that doesn't parse becomes null.
            val v = texts.map { it.value.replace(',', '.').toDoubleOrNull() }
            // Nothing happens unless all four values parse and the width and height are above 0.
            if (v.all { it != null } && v[2]!! > 0 && v[3]!! > 0) {
                // scale about the box's top-left corner, then move that corner to (x, y)
                val sx = if (bounds.width > 0) v[2]!! / bounds.width else 1.0
                val sy = if (bounds.height > 0) v[3]!! / bounds.height else 1.0
                // For example, a box at (10, 20), 50×40, typed as 0, 0, 100, 40: its left edge at
                // x 10 moves to 0, and its right edge at x 60 scales to 100.
                vm.editor.transformSelection(Affine.translate(v[0]!!, v[1]!!) * Affine(sx, 0.0, 0.0, sy, 0.0, 0.0) *
                    Affine.translate(-bounds.left, -bounds.top))
            }
        }) { Text("✓") }
    }
}

/** "Outline": gives each selected fill a line along its edge, in the line colour and ink width. */
@Composable
internal fun ContourButtons(vm: WorkspaceViewModel) {
    // The button is hidden when no fills are selected.
    val fills = vm.editor.selectedFills()
    if (fills.isEmpty()) return
    TextButton({
        val ids = fills.map { it.id }.toSet()
        val st = vm.state
        // Every shape holding a selected fill gets one new stroke per selected fill, along the
        // fill's path, in the current stroke colour and ink width. All other elements pass through
        // unchanged.
        vm.editor.editElements { els ->
            els.map { e ->
                if (e !is ShapeElement || e.fills.none { it.id in ids }) e
                else e.copy(strokes = e.strokes + e.fills.filter { it.id in ids }
                    .map { StrokePath(Ids.next("st"), it.path, st.strokeColor, st.ink.width) })
            }
        }
    }) { Text(L("Outline the fills", "Обвести заливки")) }
}

/**
 * Font (a system family, a loaded one, or "Add font" to load a .ttf/.otf, which is then chosen),
 * size, bold / italic and alignment of the selected text (and of new texts).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TextStyleControls(vm: WorkspaceViewModel) {
    // With exactly one text selected, its style is shown and edited. With none or several
    // selected, the style for new texts is used.
    val style = vm.editor.selectedTexts.singleOrNull()?.style ?: vm.state.textStyle
    val askDelete = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // A successful import returns the family, which becomes the chosen font. A failure shows its
    // message, or a fixed one when it has none.
    val pickFont = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching { FontLibrary.import_(context, uri) }
            .onSuccess { fam -> vm.setTextStyle { it.copy(font = fam) } }
            .onFailure { vm.editor.showMessage(it.message ?: L("Couldn't read the file", "Файл не удалось прочитать")) }
    }
    FlowRow {
        // One chip per system family; the chip matching the style's font is selected.
        FontLibrary.SYSTEM.keys.forEach { fam -> Chip(FontLibrary.title(fam), style.font == fam, onClick = { vm.setTextStyle { it.copy(font = fam) } }) }
        // FontChipsContent gets askDelete, which opens the delete confirmation below.
        FontChipsContent(style, vm, askDelete).run { invoke() }
        Chip(L("Add font", "Добавить шрифт"), false, AnixIcons.plus, onClick = {
            runCatching { pickFont.launch(arrayOf("font/*", "application/x-font-ttf", "application/x-font-otf", "application/octet-stream")) }
        })
    }
    // Sizes range from 6 to 300 and are shown as whole numbers.
    SliderRow(L("Size", "Размер"), style.size.toFloat(), 6f..300f, { "%.0f".format(it) }) { v ->
        vm.setTextStyle { it.copy(size = v.toDouble()) }
    }
    FlowRow {
        // Bold and Italic toggle from the style read in this composition, so each tap flips the
        // value that is currently shown.
        Chip(L("Bold", "Жирный"), style.bold, onClick = { vm.setTextStyle { it.copy(bold = !style.bold) } })
        Chip(L("Italic", "Курсив"), style.italic, onClick = { vm.setTextStyle { it.copy(italic = !style.italic) } })
        listOf(TextAlign.LEFT to L("Left", "Влево"), TextAlign.CENTER to L("Center", "По центру"), TextAlign.RIGHT to L("Right", "Вправо"))
            .forEach { (a, t) -> Chip(t, style.align == a, onClick = { vm.setTextStyle { it.copy(align = a) } }) }
    }
    // Confirming removes the family through FontLibrary.delete and closes the dialog.
    askDelete.value?.let { fam ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            title = { Text(L("Delete the font “$fam”?", "Удалить шрифт «$fam»?")) },
            confirmButton = { TextButton({ FontLibrary.delete(fam); askDelete.value = null }) { Text(L("Delete", "Удалить")) } },
            dismissButton = { TextButton({ askDelete.value = null }) { Text(L("Cancel", "Отмена")) } },
        )
    }
}

/** The symbol of an instance: its first frame (picked from the frame row), looping, and "Edit symbol". */
@Composable
internal fun InstanceProps(vm: WorkspaceViewModel, inst: InstanceElement) {
    val doc = vm.state.doc
    // An instance whose symbol is not in the library draws nothing.
    val sym = doc.library.symbol(inst.symbolId) ?: return
    // The frame picker and the loop switch appear only for symbols longer than one frame. "Edit
    // symbol" is always shown.
    if (sym.length > 1) {
        Label(L("First frame", "Первый кадр"))
        // Wraps the symbol's layers in a Scene under the symbol's id and name, for the frame
        // thumbnails.
        val scene = remember(sym) { Scene(sym.id, sym.name, sym.layers) }
        // The instance's bounds with no transform and first frame 0, passed to every
        // SymbolFrameItem.
        val box = remember(sym, inst.firstFrame) { vm.editor.boundsOf(inst.copy(transform = Affine.IDENTITY, firstFrame = 0)) }
        LazyRow {
            items(sym.length) { i ->
                SymbolFrameItem(inst.firstFrame, { f -> editInstance(vm, inst.id, null) { it.copy(firstFrame = f) } }, box, doc, scene, vm)
                    .run { invoke(i) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Loop", "По кругу"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
            Switch(inst.loop, { on -> editInstance(vm, inst.id, null) { it.copy(loop = on) } })
        }
    }
    // Opens the symbol for editing and then calls fit.
    TextButton({ vm.editor.editSymbol(sym.id); vm.fit() }) { Text(L("Edit symbol", "Изменить символ")) }
}

/** Solid, dashed or dotted, with the dash and gap lengths of the broken styles. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LineStyleControls(s: LineStyleSettings, onChange: (LineStyleSettings) -> Unit) {
    FlowRow {
        listOf(LineStyle.SOLID to L("Solid", "Сплошная"), LineStyle.DASHED to L("Dashed", "Штрих"), LineStyle.DOTTED to L("Dotted", "Точки"))
            .forEach { (st, t) -> Chip(t, s.style == st, onClick = { onChange(s.copy(style = st)) }) }
    }
    // Dash and gap are shown only for the dashed and dotted styles, each from 0.5 to 60.
    if (s.style != LineStyle.SOLID) {
        SliderRow(L("Dash", "Штрих"), s.dash.toFloat(), 0.5f..60f, { "%.1f".format(it) }) { onChange(s.copy(dash = it.toDouble())) }
        SliderRow(L("Gap", "Промежуток"), s.gap.toFloat(), 0.5f..60f, { "%.1f".format(it) }) { onChange(s.copy(gap = it.toDouble())) }
    }
}

/**
 * A layer's name, its visibility and lock (left out with [animOnly], where the timeline row has
 * them) and its keys; "Speed curve" calls [onOpenCurve] when the current key has a tween.
 */
@Composable
internal fun LayerPropsContent(vm: WorkspaceViewModel, layer: Layer, onOpenCurve: () -> Unit, animOnly: Boolean) {
    // Keyed on layer.id, so the text survives edits to the same layer and resets for another
    // layer.
    var name by remember(layer.id) { mutableStateOf(layer.name) }
    // Each non-blank change stores the trimmed name under a merge tag per layer. A blank text
    // stays only in the field, so the layer keeps its last name.
    OutlinedTextField(name, { t -> name = t; if (t.isNotBlank()) vm.editor.editLayer(layer.id, "layer-name-${layer.id}") { it.copy(name = t.trim()) } },
        label = { Text(L("Name", "Имя")) }, singleLine = true)
    if (!animOnly) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Visible", "Видим"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
            Switch(layer.visible, { on -> vm.editor.updateLayer(layer.id) { it.copy(visible = on) } })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Locked", "Заблокирован"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
            Switch(layer.locked, { on -> vm.editor.updateLayer(layer.id) { it.copy(locked = on) } })
        }
    }
    val tweens = layer.keyframes.count { it.tween != null }
    Text(L("Keys: ${layer.keyframes.size}, animated: $tweens", "Ключей: ${layer.keyframes.size}, с анимацией: $tweens"),
        color = Ui.muted, fontSize = 12.sp)
    // Speed curve is shown only when the key at the current frame has a tween.
    if (TimelineOps.keyframeAt(layer, vm.state.frame)?.tween != null)
        TextButton(onOpenCurve) { Text(L("Speed curve ›", "Кривая скорости ›")) }
}

/** The rig's bone tool modes: create bones or pose them, one bone at a time or as a chain. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RigPanel(model: WorkspaceViewModel) {
    FlowRow {
        // "Create bones" is the mode where bonePose is false; the two chips are mutually
        // exclusive.
        Chip(L("Create bones", "Создать кости"), !model.bonePose, onClick = { model.bonePose = false })
        Chip(L("Pose", "Поза"), model.bonePose, onClick = { model.bonePose = true })
        // The single-bone chip exists only in pose mode and toggles boneFk.
        if (model.bonePose) Chip(L("Single bone", "Одна кость"), model.boneFk, onClick = { model.boneFk = !model.boneFk })
    }
    // selectedBone counts from 0, so it is shown plus one.
    model.selectedBone?.let { Text(L("Bone ${it + 1} selected", "Выбрана кость ${it + 1}"), color = Ui.muted, fontSize = 12.sp) }
    Explain(L("Poses are stored on keys of the rig layer: set a key, then bend the joints on the stage.",
        "Позы хранятся в ключах слоя рига: поставьте ключ и гните суставы на сцене."))
}

/** Focal length of the camera, which sets how strongly the layers' depth shifts them. */
@Composable
internal fun DepthPanel(model: WorkspaceViewModel) {
    val doc = model.state.doc
    // Focal length ranges from 50 to 5000. Drags pass the merge tag "focal" to edit.
    SliderRow(L("Focal length", "Фокусное расстояние"), doc.focalLength.toFloat(), 50f..5000f, { "%.0f".format(it) }) { v ->
        model.editor.edit("focal") { it.copy(focalLength = v.toDouble()) }
    }
    Explain(L("Layers further away move less when the camera moves: that gives parallax.",
        "Дальние слои сдвигаются меньше при движении камеры: так получается объём."))
}

/** A small drawing of [ease]'s curve. */
@Composable
internal fun CurveThumb(ease: Ease, modifier: Modifier) {
    Canvas(modifier.clip(RoundedCornerShape(6.dp)).background(Ui.panelRaised)) {
        val p = Path()
        // 41 samples with u running from 0 to 1 in steps of 1/40.
        for (i in 0..40) {
            val u = i / 40.0
            val y = Easing.custom(ease.bezier, u)
            // Eased value 0 sits at 85% of the height and 1 at 15%, leaving margin for overshoot.
            // For example, y = 1.2 lands at 1% from the top.
            val at = Offset((u * size.width).toFloat(), (size.height * (0.85 - 0.7 * y)).toFloat())
            if (i == 0) p.moveTo(at.x, at.y) else p.lineTo(at.x, at.y)
        }
        drawPath(p, Ui.accent, style = Stroke(2.dp.toPx()))
    }
}

/** Each ease preset with its name in the current language. */
internal val easeNames: List<Pair<EasePreset, String>> get() = EasePreset.entries.map { it to L(it.labelEn, it.labelRu) }

/** A tween property's name. */
internal fun propName(p: TweenProp): String = when (p) {
    // One name per TweenProp; the `when` must cover every entry.
    TweenProp.POSITION -> L("Position", "Положение")
    TweenProp.ROTATION -> L("Rotation", "Поворот")
    TweenProp.SCALE -> L("Scale", "Масштаб")
    TweenProp.SKEW -> L("Skew", "Наклон")
    TweenProp.COLOR -> L("Color", "Цвет")
}
