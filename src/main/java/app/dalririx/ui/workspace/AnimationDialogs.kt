/*
 * Hosts two editing dialogs and a helper that splits a Bézier segment. CurveEditorDialog keeps the
 * curve as a list of cubic segments in Compose state. The canvas, the preset grid, Reset and the
 * saved-curve chips all replace that list, while a frame-driven phase loop animates the preview.
 * The list is flattened into a CUSTOM Ease for the preview and for onApply. OnionDialog reads
 * onion settings from the view model's document on every recomposition and writes each change back
 * through vm.editor.setOnionSettings, so its controls always show the stored values.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.dalririx.core.eval.Easing
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Ease
import app.dalririx.core.model.EasePreset
import app.dalririx.ui.theme.Ui

// Диапазон значений Y в редакторе кривой, шире [0, 1].
internal const val Y_MAX = 1.35
/**
 * Y_MIN lies as far below 0 as Y_MAX lies above 1, so the visible vertical span is 1.7 units,
 * centred on the usual 0..1 band.
 */
internal const val Y_MIN = -0.35

// Редактор кривой easing'а из кубических сегментов Безье.
@Composable
fun CurveEditorDialog(
    initial: Ease,
    onApply: (Ease) -> Unit,
    title: String? = null,
    onReset: (() -> Unit)? = null,
    onClose: () -> Unit,
) {
    // The composition's Context is needed only to construct CurvePrefs.
    val ctx = LocalContext.current
    // Хранилище сохранённых кривых.
    val store = remember { CurvePrefs(ctx) }
    // The saved list is read from the store once, on first composition. After every save or delete
    // it is reloaded from the store rather than patched locally, so the chips always match what
    // was persisted.
    val saved = remember { mutableStateOf(store.load()) }
    // The editable curve starts from Easing.asCurve(initial). Later edits never touch initial;
    // only onApply hands a result back.
    val segs = remember { mutableStateOf(Easing.asCurve(initial)) }
    // Сейчас перетаскиваемая точка кривой (или null) и фаза превью-анимации.
    val grip = remember { mutableStateOf<Grip?>(null) }

    // Фаза превью: цикл 1.8 с, за первые 80% линейно растёт 0→1, затем держится на 1.
    val t = remember { mutableFloatStateOf(0f) }
    // Keying on Unit starts the loop once for the dialog's lifetime. Compose cancels it when the
    // dialog leaves composition, so the infinite while loop does not outlive it.
    LaunchedEffect(Unit) {
        // The first frame's timestamp is the baseline, so every cycle is measured from the moment
        // the dialog opened.
        val start = withFrameNanos { it }
        while (true) withFrameNanos { nanos ->
            val cycle = (nanos - start) / 1_000_000 % 1800
            // Worked example: at 720 ms, 720 / 1800 × 1.25 = 0.5. At 1440 ms the product reaches
            // 1.0 and is clamped there until the cycle wraps at 1800 ms.
            t.floatValue = (cycle / 1800f * 1.25f).coerceAtMost(1f)
        }
    }

    // This Ease is rebuilt on every recomposition from the current segments, so the preview and
    // "Use this curve" always reflect the latest edit.
    val curveEase = Ease(EasePreset.CUSTOM, Easing.flatten(segs.value))

    // Turning off the platform default width lets the Surface fill the whole window except its 12
    // dp padding.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            shape = RoundedCornerShape(16.dp),
            color = Ui.panel,
        ) {
            CurveEditorDialogContent(segs, grip, curveEase, title, t, store, saved, onReset, onClose, onApply)()
        }
    }
}

/**
 * The older body of the curve editor (canvas over a preset grid, "Save curve" / "Use this curve",
 * saved curves by number); [CurveEditorDialog] shows the newer [CurveEditorDialogContent].
 */
@Composable
private fun CurveEditorClassic(
    segs: MutableState<List<Easing.Seg>>, grip: MutableState<Grip?>, t: MutableFloatState, curveEase: Ease,
    title: String?, onReset: (() -> Unit)?, onClose: () -> Unit, onApply: (Ease) -> Unit,
    store: CurvePrefs, saved: MutableState<List<CurvePrefs.Saved>>,
) {
    Column(Modifier.fillMaxSize().padding(18.dp).verticalScroll(rememberScrollState())) {
        // Шапка: заголовок (свой, если передан), справа — сброс и крестик.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title ?: L("Easing curve", "Кривая easing'а"), color = Ui.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    L("Drag to the top/bottom to overshoot; drag left/right sets the time range. Double-tap a point to break the handles.",
                        "Тяните за точку: вверх/вниз — овершут, по X — диапазон времени. Двойной тап по точке — раздельные ручки."),
                    color = Ui.muted, fontSize = 11.sp, lineHeight = 15.sp,
                )
            }
            Text(
                L("Reset", "Сброс"), color = Ui.accent, fontSize = 13.sp,
                modifier = Modifier.clickable { segs.value = Easing.asCurve(Ease.EASE_IN_OUT) }.padding(10.dp),
            )
            // Closing here discards edits: onApply is not called.
            Text("✕", color = Ui.muted, fontSize = 18.sp, modifier = Modifier.clickable(onClick = onClose).padding(10.dp))
        }

        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The canvas gets the segs and grip state holders themselves rather than their
            // values, plus the current preview phase.
            CurveCanvas(
                segs, grip, t.floatValue,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // Превью движения по кривой в текущей фазе t.
            EasePreviewPattern(curveEase, t.floatValue, Modifier.padding(start = 12.dp).width(80.dp))
        }

        Spacer(Modifier.height(12.dp))
        Text(L("Presets", "Пресеты"), color = Ui.muted, fontSize = 11.sp)
        Spacer(Modifier.height(6.dp))
        // CUSTOM is excluded because it has no fixed shape to load. The list is remembered
        // so it is built only once.
        val presets = remember { EasePreset.values().filter { it != EasePreset.CUSTOM } }
        Column(Modifier.fillMaxWidth()) {
            // chunked(4) lays the presets out four per row. For example, 10 presets give
            // rows of 4, 4 and 2, and the last row then gets two padding spacers.
            presets.chunked(4).forEach { row ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    row.forEach { p ->
                        Box(
                            Modifier.weight(1f).padding(2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .border(1.dp, Ui.line, RoundedCornerShape(6.dp))
                                .clickable { segs.value = Easing.asCurve(p) }
                                .padding(vertical = 8.dp),
                        ) {
                            Text(L(p.labelEn, p.labelRu), color = Ui.muted,
                                fontSize = 11.sp, maxLines = 1, modifier = Modifier.align(Alignment.Center))
                        }
                    }
                    // Добить последнюю строку до 4 ячеек, чтобы сетка не плыла.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f).padding(2.dp)) }
                }
            }
        }

        // A curve is savable only if at least one segment has a nonzero X span. An empty
        // list also yields false, because all() is true for an empty collection.
        val canSave = !segs.value.all { it.p0x == it.p3x }
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).height(44.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Ui.line)
                    .then(
                        if (canSave) Modifier.clickable(onClick = {
                            val n = saved.value.size + 1
                            store.save(saved.value + CurvePrefs.Saved(L("Curve $n", "Кривая $n"), Easing.flatten(segs.value)))
                            saved.value = store.load()
                        }) else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(L("Save curve", "Сохранить кривую"), color = if (canSave) Ui.muted else Ui.muted.copy(alpha = 0.4f),
                    fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.weight(1f).height(44.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Ui.accent)
                    .clickable { onClose(); onApply(curveEase) },
                contentAlignment = Alignment.Center,
            ) {
                Text(L("Use this curve", "Использовать кривую"), color = Color.White,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // «Удалить» — только если вызывающий передал onReset.
        if (onReset != null) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text(
                    L("Remove", "Удалить"), color = Ui.accent, fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // Remove closes the dialog without applying. The edited segments
                        // are discarded, and what removal means is left to onReset.
                        onClose(); onReset.invoke()
                    }.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }

        // Сохранённые кривые — внизу окна, под кнопками «Сохранить»/«Использовать».
        if (saved.value.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Text(L("Saved curves", "Сохранённые кривые"), color = Ui.muted, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                // The index i serves both as the 1-based label and as the position passed
                // of the curve dropped from the store. Reloading after a delete renumbers the remaining chips.
                saved.value.forEachIndexed { i, s ->
                    // Тап — взять кривую в редактор (не закрывая окно); × — убрать из сохранённого.
                    Row(
                        Modifier.padding(end = 6.dp).height(34.dp)
                            .clip(RoundedCornerShape(6.dp)).background(Ui.panelRaised)
                            .border(1.dp, Ui.line, RoundedCornerShape(6.dp))
                            .clickable { Easing.segments(s.values)?.let { segs.value = it } },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            L("Curve ${i + 1}", "Кривая ${i + 1}"), color = Ui.text, fontSize = 11.sp,
                            modifier = Modifier.padding(start = 10.dp),
                        )
                        Text(
                            "×", color = Ui.muted, fontSize = 14.sp,
                            modifier = Modifier
                                .clickable { store.save(saved.value.filterIndexed { j, _ -> j != i }); saved.value = store.load() }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

// Делит сегмент Безье в точке с абсциссой x: параметр ищется бисекцией по X,
// затем сегмент режется по де Кастельжо на два.
internal fun split(s: Easing.Seg, x: Double): List<Easing.Seg> {
    // This evaluates a cubic in Bernstein form. Because k = 3u, u·k·t equals 3u²t and k·t·t equals
    // 3ut².
    fun cub(a: Double, b: Double, c: Double, d: Double, t: Double): Double {
        val u = 1 - t
        val k = 3 * u
        return u * u * u * a + u * k * t * b + k * t * t * c + t * t * t * d
    }
    // Linear interpolation from a to b: t = 0 gives a and t = 1 gives b.
    fun l(t: Double, a: Double, b: Double): Double = a + (b - a) * t

    // Clamping both X control points into [p0x, p3x] keeps x(t) inside that span, with x(0) = p0x
    // and x(1) = p3x. Any target x in the span therefore has a parameter in [0, 1] for the
    // bisection to approach.
    val c1x = s.c1x.coerceIn(s.p0x, s.p3x)
    val c2x = s.c2x.coerceIn(s.p0x, s.p3x)
    var lo = 0.0
    var hi = 1.0
    // Forty halvings shrink the bracket to 2⁻⁴⁰, about 9e-13, of the parameter range. Each step
    // keeps the half where x(t) crosses the target, on the assumption that x(t) < x means the
    // answer lies later.
    repeat(40) {
        val mid = (lo + hi) / 2
        if (cub(s.p0x, c1x, c2x, s.p3x, mid) < x) lo = mid else hi = mid
    }
    // The midpoint of the final bracket is taken as the split parameter.
    val t = (lo + hi) / 2
    // This is the first de Casteljau level: a, b and c interpolate along the three control-polygon
    // edges. X uses the clamped controls, while Y uses the original c1y and c2y.
    val ax = l(t, s.p0x, c1x)
    val ay = l(t, s.p0y, s.c1y)
    val bx = l(t, c1x, c2x)
    val by = l(t, s.c1y, s.c2y)
    val cx = l(t, c2x, s.p3x)
    val cy = l(t, s.c2y, s.p3y)
    // This is the second level: ab and bc become the inner handles of the two halves.
    val abx = l(t, ax, bx)
    val aby = l(t, ay, by)
    val bcx = l(t, bx, cx)
    val bcy = l(t, by, cy)
    // m is the point on the curve at t. Both halves share it, so the split curve stays continuous
    // there.
    val mx = l(t, abx, bcx)
    val my = l(t, aby, bcy)
    // The first half runs p0 → a → ab → m and the second m → bc → c → p3. If x equals p0x, t is
    // about 0 and the first half collapses to a point.
    return listOf(
        Easing.Seg(s.p0x, s.p0y, ax, ay, abx, aby, mx, my),
        Easing.Seg(mx, my, bcx, bcy, cx, cy, s.p3x, s.p3y),
    )
}

// === Диалог «Луковая кожа» =======================================================================

// Цвета палитры.
private val onionPalette = listOf(
    0xFFE0564B, 0xFFFF9F43, 0xFFFFD166, 0xFF3FBF8A, 0xFF4CC9F0,
    0xFF5B8CFF, 0xFFB57BFF, 0xFF8A8D96,
).map { it.toInt() }

/**
 * Builds the onion-skin settings dialog. It has no local state: every control reads vm.state.doc
 * and writes through setOnionSettings with a copy() of the one field it changes. The switches and
 * colour pickers pass null as the first argument, while the steppers and the slider use the
 * single-lambda form.
 */
@Composable
fun OnionDialog(vm: WorkspaceViewModel, onClose: () -> Unit) {
    // doc is re-read on every recomposition, so after each edit the controls redraw with the
    // stored values.
    val doc = vm.state.doc
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(L("Done", "Готово")) } },
        title = { Text(L("Onion skin", "Луковая кожа")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    L("Neighboring frames are shown faintly under the current one to help draw motion.",
                        "Соседние кадры видны полупрозрачно под текущим, чтобы рисовать движение."),
                    color = Ui.muted, fontSize = 11.sp, )
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Frames before", "Кадров до"), color = Ui.text, fontSize = 13.sp,
                        modifier = Modifier.weight(1f))
                    // The counts are limited to 0..20 by the stepper. Each count updates only its
                    // own field, leaving the others untouched.
                    Stepper(doc.onionBefore, 0, 20) { vm.editor.setOnionSettings { p -> p.copy(onionBefore = it) } }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Frames after", "Кадров после"), color = Ui.text, fontSize = 13.sp,
                        modifier = Modifier.weight(1f))
                    Stepper(doc.onionAfter, 0, 20) { vm.editor.setOnionSettings { p -> p.copy(onionAfter = it) } }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Keyframes only", "Только ключевые кадры"), color = Ui.text, fontSize = 13.sp,
                        modifier = Modifier.weight(1f))
                    Switch(checked = doc.onionKeysOnly,
                        onCheckedChange = { v -> vm.editor.setOnionSettings(null) { p -> p.copy(onionKeysOnly = v) } })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Opacity", "Прозрачность"), color = Ui.text, fontSize = 13.sp,
                        modifier = Modifier.width(110.dp))
                    // Opacity is limited to 0.05..0.9. The float from the slider is widened to
                    // Double before it is stored.
                    Slider(value = doc.onionOpacity.toFloat(), onValueChange = { v -> vm.editor.setOnionSettings { it.copy(onionOpacity = v.toDouble()) } },
                        valueRange = 0.05f..0.9f, modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(thumbColor = Ui.accent, activeTrackColor = Ui.accent, inactiveTrackColor = Ui.line))
                    // The percentage is truncated, not rounded: 0.456 shows as 45%. The text
                    // control gets the same range and setter, so either control edits the same
                    // field.
                    ValueText("${(doc.onionOpacity * 100).toInt()}%", doc.onionOpacity.toFloat(), 0.05f..0.9f,
                        { v -> vm.editor.setOnionSettings { it.copy(onionOpacity = v.toDouble()) } },
                        color = Ui.muted, fontSize = 12.sp, label = L("Opacity", "Прозрачность"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(L("Tint", "Окрашивать"), color = Ui.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = doc.onionTint, onCheckedChange = { v -> vm.editor.setOnionSettings(null) { p -> p.copy(onionTint = v) } })
                }
                // The colour rows appear only while tinting is on. Turning it off hides them but
                // keeps the stored colours.
                if (doc.onionTint) {
                    Text(L("Past frames color", "Цвет прошлых кадров"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
                    ColorRow(doc.onionColorBefore) { c -> vm.editor.setOnionSettings(null) { it.copy(onionColorBefore = c) } }
                    Text(L("Future frames color", "Цвет будущих кадров"), color = Ui.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
                    ColorRow(doc.onionColorAfter) { c -> vm.editor.setOnionSettings(null) { it.copy(onionColorAfter = c) } }
                }
            }
        },
    )
}

/**
 * Palette entries are Long literals narrowed with toInt, which gives the signed ARGB Int that
 * Color(Int) accepts. A swatch is highlighted only on exact Int equality, so a current colour
 * outside the palette leaves none selected. FlowRow wraps the swatches onto new lines when the row
 * runs out of width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColorRow(current: Int, onPick: (Int) -> Unit) {
    FlowRow {
        onionPalette.forEach { c ->
            Box(
                Modifier.padding(end = 6.dp, bottom = 6.dp).size(30.dp).clip(CircleShape)
                    .background(Color(c))
                    .border(if (c == current) 3.dp else 1.dp, if (c == current) Ui.text else Ui.line, CircleShape)
                    .clickable { onPick(c) },
            )
        }
    }
}
