/*
 * Builds the color panel as a column of controls. From top to bottom it shows the target and paint
 * buttons with their hints, an optional gradient bar, and a collapsible picker made of a
 * saturation/value square, a hue bar and an opacity bar. Below these come a before/now pair with a
 * hex code field, then rows of recent, saved and preset swatches. Every control writes back
 * through vm.setColor. The draggable bars call it with commit = false while the finger moves and
 * call vm.applyPaintToSelection from their onTap handler. The square and the hue bar both read and
 * write dragSV and hue, so a hue drag reuses the saturation and value of an unfinished square
 * drag. ColorPanelContent (the colour panel the workspace shows) sets up that state and the
 * confirmation for deleting a saved colour around this body.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.FillPaint
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Colors
import app.dalririx.data.AppSettings
import app.dalririx.ui.theme.Ui

/**
 * The colour panel: reads the target's paint and colour from [vm], keeps the hue (greys carry
 * none), the square's drag point, the colour "before" the current selection and a pending
 * saved-colour deletion, and draws [ColorPanelBody] in the panel's scroll column.
 */
@Composable
fun ColorPanelContent(vm: WorkspaceViewModel) {
    val context = LocalContext.current
    remember { SavedColors.init(context); true }
    val state = vm.state
    val color = vm.activeColor
    val none = if (vm.fillTarget) state.fillPaint == FillPaint.NONE else state.strokeNone
    val gradient = vm.fillTarget && (state.fillPaint == FillPaint.LINEAR || state.fillPaint == FillPaint.RADIAL)
    val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(color, it) }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    if (hsv[1] > .01f && hsv[2] > .01f) hue.floatValue = hsv[0]
    val dragSV = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val before = remember(vm.fillTarget, state.selection) { mutableStateOf(color) }
    val removeAsk = remember { mutableStateOf<Int?>(null) }
    val drag = remember { "palette-${System.nanoTime()}" }
    val alpha = (color ushr 24 and 0xFF) / 255f
    ScrollColumn(vm, "color") {
        ColorPanelBody(vm, none, gradient, alpha, hsv, state, drag, dragSV, hue, color, before, removeAsk)
            .run { Content() }
    }
    removeAsk.value?.let { col ->
        val hex = Colors.toHex(col).removeSuffix("FF")
        AlertDialog(
            onDismissRequest = { removeAsk.value = null },
            confirmButton = { TextButton(onClick = { SavedColors.remove(col); removeAsk.value = null }) { Text(L("Delete", "Удалить")) } },
            dismissButton = { TextButton(onClick = { removeAsk.value = null }) { Text(L("Cancel", "Отмена")) } },
            title = { Text(L("Delete color $hex?", "Удалить цвет $hex?")) },
        )
    }
}

/**
 * The plain values (none, gradient, alpha, hsv, color, drag) are fixed for this instance, so
 * showing a changed color needs a new instance. dragSV, hue, before and removeAsk are Compose
 * state holders, so writing them recomposes whatever reads them.
 */
private class ColorPanelBody(
    private val vm: WorkspaceViewModel,
    private val none: Boolean,
    private val gradient: Boolean,
    private val alpha: Float,
    private val hsv: FloatArray,
    private val editorState: EditorState,
    private val drag: String,
    private val dragSV: MutableState<Pair<Float, Float>?>,
    private val hue: MutableFloatState,
    private val color: Int,
    private val before: MutableState<Int>,
    private val removeAsk: MutableState<Int?>,
) {
    /**
     * This is an extension on ColumnScope, so it must be called inside a Column, where each
     * top-level element below stacks as one row of the panel. The opt-ins cover FlowRow and
     * combinedClickable.
     */
    @OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
    @Composable
    fun ColumnScope.Content() {
        FlowRow(Modifier, verticalArrangement = Arrangement.Center) {
            TargetButtons(vm)
        }
        // While the eyedropper is active, the hint names fill or line depending on vm.fillTarget.
        if (vm.eyedropper) {
            Text(
                if (vm.fillTarget) {
                    L(
                        "Touch the stage: the color under your finger becomes the fill color.",
                        "Коснитесь сцены: цвет под пальцем станет цветом заливки."
                    )
                } else {
                    L(
                        "Touch the stage: the color under your finger becomes the line color.",
                        "Коснитесь сцены: цвет под пальцем станет цветом линии."
                    )
                },
                color = Ui.accent,
                fontSize = 11.sp
            )
        }
        FlowRow(Modifier, verticalArrangement = Arrangement.Center) {
            PaintButtons(vm, editorState, none)
        }
        // With a selection, this tells the user that picking a color recolors the selected fills
        // or lines rather than only setting the brush.
        if (vm.editor.hasSelection) {
            Explain(
                if (vm.fillTarget) {
                    L(
                        "The color applies to the selected fills.",
                        "Цвет применяется к выделенным заливкам."
                    )
                } else {
                    L(
                        "The color applies to the selected lines.",
                        "Цвет применяется к выделенным линиям."
                    )
                }
            )
        }
        // When the target's paint is none, this explains what "no color" means for the current
        // target.
        if (none) {
            Explain(
                if (vm.fillTarget) {
                    L(
                        "“No color”: selected fills disappear, the bucket " +
                            "removes fills, shapes are drawn without fill. " +
                            "Pick a color below to bring it back.",
                        "«Нет цвета»: выделенные заливки исчезнут, ведро " +
                            "убирает заливку, фигуры рисуются без заливки. " +
                            "Выберите цвет ниже, чтобы вернуть."
                    )
                } else {
                    L(
                        "“No color”: the selection loses its lines, shapes " +
                            "are drawn without an outline.",
                        "«Нет цвета»: у выделенного исчезнут линии, фигуры " +
                            "рисуются без контура."
                    )
                }
            )
        }
        // Рельс настроек градиента.
        if (gradient) {
            GradientBar(vm)
        }
        // Палитру можно свернуть.
        PaletteToggle()
        // All three picker sections below test this same value, so the square, hue bar and opacity
        // row always hide or show together.
        val paletteCollapsed = AppSettings.paletteCollapsed
        // Квадрат насыщенности и яркости для текущего оттенка.
        if (!paletteCollapsed) {
            // The drawing area is 118 dp tall minus the 6 dp top padding. Because followFinger
            // appends to this modifier after the clip, touch offsets are measured from the same
            // padded area that is drawn.
            val canvas = Modifier
                .fillMaxWidth()
                .padding(horizontal = PALETTE_MARGIN)
                .height(118.dp)
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(8.dp))
            // Saturation runs left to right and value runs bottom to top, clamped so a finger
            // dragged past an edge stays on it. For a 200 × 100 px area, a touch at (50, 25) gives
            // s = 0.25 and v = 0.75. The pair is stored in dragSV so the marker sits under the
            // finger while the color is set with commit = false.
            fun pickAt(off: Offset, size: IntSize) {
                val s = (off.x / size.width).coerceIn(0f, 1f)
                val v = 1f - (off.y / size.height).coerceIn(0f, 1f)
                dragSV.value = s to v
                val pick = Colors.fromHsv(hue.floatValue, s, v, alpha)
                vm.setColor(pick, drag, commit = false)
            }
            // Clearing dragSV makes the marker fall back to hsv again. The color is then applied
            // to the selection, and vm.activeColor is passed to SavedColors.use.
            fun commitPick() {
                dragSV.value = null
                vm.applyPaintToSelection()
                SavedColors.use(vm.activeColor)
            }
            Box(canvas.followFinger(::pickAt, ::commitPick)) {
                Canvas(Modifier.fillMaxSize()) {
                    // White fading to the pure hue gives saturation along x. The
                    // transparent-to-black layer drawn on top darkens toward the bottom, which
                    // gives value along y.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            listOf(Color.White, Color(Colors.fromHsv(hue.floatValue, 1f, 1f, 1f)))
                        )
                    )
                    drawRect(
                        brush = Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black)
                        )
                    )
                    // During a drag the marker uses the finger's pair. Otherwise it uses hsv[1]
                    // and hsv[2].
                    val (s, v) = dragSV.value ?: (hsv[1] to hsv[2])
                    val x = s * size.width
                    val y = (1 - v) * size.height
                    // A white ring inside a slightly larger black ring keeps the marker visible on
                    // both light and dark parts of the square.
                    drawCircle(
                        Color.White,
                        7.dp.toPx(),
                        Offset(x, y),
                        style = Stroke(2.dp.toPx())
                    )
                    drawCircle(
                        Color.Black,
                        8.5.dp.toPx(),
                        Offset(x, y),
                        style = Stroke(1.dp.toPx())
                    )
                }
            }
        }

        // Полоса оттенка.
        if (!paletteCollapsed) {
            val bar = Modifier
                .fillMaxWidth()
                .padding(horizontal = PALETTE_MARGIN)
                .height(26.dp)
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(6.dp))
            // The hue is the touch fraction times 360, so a touch a quarter of the way across
            // gives 90. Saturation and value come from an ongoing square drag or from hsv, and are
            // floored at 0.02 before the color is rebuilt. The tap handler only applies paint;
            // unlike the square, it does not call SavedColors.use.
            Box(
                bar.followFinger(
                    onMove = { x, size ->
                        val fraction = (x.x / size.width).coerceIn(0f, 1f)
                        hue.floatValue = fraction * 360f
                        val (s, v) = dragSV.value ?: (hsv[1] to hsv[2])
                        val pick = Colors.fromHsv(
                            hue.floatValue,
                            s.coerceAtLeast(0.02f),
                            v.coerceAtLeast(0.02f),
                            alpha
                        )
                        vm.setColor(pick, drag, commit = false)
                    },
                    onEnd = { vm.applyPaintToSelection() }
                )
            ) {
                Canvas(Modifier.fillMaxSize()) {
                    // Seven stops at 0, 60 … 360 degrees spread the full hue circle across the
                    // bar, and the first and last stops share the same hue.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            (0..6).map { Color(Colors.fromHsv(it * 60f, 1f, 1f, 1f)) }
                        )
                    )
                    // The marker is a 4 dp outlined rectangle centered on the current hue's
                    // position.
                    val x = hue.floatValue / 360f * size.width
                    drawRect(
                        Color.White,
                        Offset(x - 2.dp.toPx(), 0f),
                        androidx.compose.ui.geometry.Size(4.dp.toPx(), size.height),
                        style = Stroke(1.5.dp.toPx())
                    )
                }
            }
        }

        // Непрозрачность: полоса и поле ввода в процентах.
        if (!paletteCollapsed) {
            Row(
                Modifier.padding(top = 6.dp, end = PALETTE_MARGIN),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    L("Opac.", "Прозр."),
                    Modifier.width(48.dp),
                    color = Ui.muted,
                    fontSize = 11.sp
                )
                val alphaBar = Modifier
                    .weight(1f)
                    .height(24.dp)
                    .clip(RoundedCornerShape(6.dp))
                // The opacity is the touch fraction across the bar, so a touch at 30% of the width
                // gives alpha 0.3. Colors.withAlpha keeps the RGB of the color parameter and
                // changes only its alpha.
                Box(
                    alphaBar.followFinger(
                        onMove = { pos, size ->
                            val a = (pos.x / size.width).coerceIn(0f, 1f)
                            vm.setColor(Colors.withAlpha(color, a), drag, commit = false)
                        },
                        onEnd = { vm.applyPaintToSelection() }
                    )
                ) {
                    Canvas(Modifier.fillMaxSize()) {
                        // The checkers are drawn first so the transparent end of the gradient
                        // visibly shows through.
                        drawCheckers(this)
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(Color(color).copy(alpha = 0f), Color(color).copy(alpha = 1f))
                            )
                        )
                        // The marker follows the alpha parameter. A white and a black outline of
                        // different widths keep it visible over any color.
                        val x = alpha * size.width
                        drawRect(
                            Color.White, Offset(x - 2.dp.toPx(), 0f),
                            androidx.compose.ui.geometry.Size(4.dp.toPx(), size.height),
                            style = Stroke(1.5.dp.toPx())
                        )
                        drawRect(
                            Color.Black, Offset(x - 3.dp.toPx(), 0f),
                            androidx.compose.ui.geometry.Size(6.dp.toPx(), size.height),
                            style = Stroke(1.dp.toPx())
                        )
                    }
                }
                // The label truncates, so alpha 0.999 shows as 99%. Typed values in 0..1 go to
                // vm.setColor without a drag key or commit flag.
                ValueText(
                    "${(alpha * 100).toInt()}%",
                    alpha,
                    0f..1f,
                    { vm.setColor(Colors.withAlpha(color, it)) },
                    Modifier.width(40.dp).padding(start = 4.dp),
                    label = L("Color opacity", "Прозрачность цвета")
                )
            }
        }

        // «Было / сейчас»: было слева, сейчас справа, тап по «было»
        // возвращает старый цвет.
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Ui.line, RoundedCornerShape(8.dp))
            ) {
                // The left box shows before.value, and tapping it sets that color again. The right
                // box shows the current color.
                Box(
                    Modifier
                        .size(30.dp, 32.dp)
                        .background(Color(before.value))
                        .combinedClickable(onClick = { vm.setColor(before.value) })
                )
                Box(Modifier.size(30.dp, 32.dp).background(Color(color)))
            }
            Spacer(Modifier.width(8.dp))
            // Поле кода сбрасывается, когда цвет меняется снаружи.
            val hex = Colors.toHex(color).removeSuffix("FF")
            var typedHex by remember { mutableStateOf(hex) }
            LaunchedEffect(color) { if (parseColorCode(typedHex) != color) typedHex = hex }
            // Drives only the field's error outline. Text that doesn't parse stays in the field
            // but never reaches vm.setColor.
            val validHex = parseColorCode(typedHex) != null
            // The stored text keeps at most 9 characters, enough for "#" plus eight hex digits. A
            // code that parses is applied immediately under the drag key "palette-code".
            OutlinedTextField(
                value = typedHex,
                onValueChange = {
                    typedHex = it.take(9)
                    parseColorCode(it)?.let { c ->
                        vm.setColor(c, "palette-code")
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                textStyle = LocalTextStyle.current.copy(
                    color = Ui.text,
                    fontSize = 13.sp
                ),
                placeholder = { Text("#RRGGBB") },
                isError = !validHex,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters
                ),
            )
        }
        // This hint always shows, because the before/now pair has no label of its own.
        Explain(
            L(
                "“Before” is on the left: tap it to restore the previous color.",
                "«Было» слева: нажмите, чтобы вернуть прежний цвет."
            )
        )

        // Недавно взятые цвета.
        if (SavedColors.recent.isNotEmpty()) {
            Text(
                L("Recent", "Недавние"),
                Modifier.padding(top = 10.dp, bottom = 4.dp),
                color = Ui.muted,
                fontSize = 11.sp
            )
            // Rows wrap after eight swatches. The current color is passed in so the swatches can
            // compare against it.
            FlowRow(maxItemsInEachRow = 8) {
                RecentSwatches(color, vm)
            }
        }

        // Свои цвета пользователя, общие для всех проектов.
        Row(
            Modifier.padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                L("My colors", "Мои цвета"),
                Modifier.weight(1f),
                color = Ui.muted,
                fontSize = 11.sp
            )
            // "+" passes the current color to SavedColors.add. The empty-list hint below describes
            // these saved colors as shared across all projects.
            TextButton(
                onClick = { SavedColors.add(color) },
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) { Text("+") }
        }
        // The hint replaces the empty swatch row, so the "My colors" header never stands alone
        // with nothing under it.
        if (SavedColors.colors.isEmpty()) {
            Explain(
                L(
                    "Empty. “+” saves the current color for all projects.",
                    "Пусто. «+» сохранит текущий цвет для всех проектов."
                )
            )
        }
        // removeAsk is passed through so the saved swatches can hold a pending removal request in
        // state shared with the panel.
        FlowRow(maxItemsInEachRow = 8) {
            SavedSwatches(color, vm, removeAsk)
        }

        Text(
            L("Swatches", "Образцы"),
            Modifier.padding(top = 10.dp, bottom = 4.dp),
            color = Ui.muted,
            fontSize = 11.sp
        )
        // The preset swatches use the same eight-per-row layout as the recent and saved rows.
        FlowRow(maxItemsInEachRow = 8) {
            PresetSwatches(color, vm)
        }
        // This closing hint sits below the swatches, with 6 dp of space above it and none below,
        // so it ends the panel.
        Explain(
            L(
                "A semi-transparent fill with “Multiply” blends with the " +
                    "color below it: that's how shadows are made.",
                "Полупрозрачная заливка с «Умножением» смешивается с цветом " +
                    "под ней, так делаются тени."
            ),
            modifier = Modifier.padding(top = 6.dp, bottom = 0.dp)
        )
    }
}
