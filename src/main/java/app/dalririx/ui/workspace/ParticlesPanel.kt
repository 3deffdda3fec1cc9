/*
 * The particle emitter's settings: the gallery and builder chips (or, inside the builder, the
 * presets), emission, shape and source, motion, look and sprite, size and opacity over life,
 * colour over life, floor, blending and simulation step. Every edit goes through
 * particlesPanelSet: to the selected emitter's shown part, else to the settings the next emitter
 * gets. The panel works on any editor: the workspace's own or the builder's sandbox.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.EditorState
import app.dalririx.core.editor.Grab
import app.dalririx.core.i18n.L
import app.dalririx.core.model.BlendMode
import app.dalririx.core.model.EmitMode
import app.dalririx.core.model.EmitShape
import app.dalririx.core.model.GradientStop
import app.dalririx.core.model.ParticleCurve
import app.dalririx.core.model.ParticleFloor
import app.dalririx.core.model.ParticleLook
import app.dalririx.core.model.ParticleSettings
import app.dalririx.ui.theme.Ui

/** Changes the particle settings of [editor] under the merge key "particles-[key]". */
internal fun particlesPanelSet(editor: Editor, key: String, transform: (ParticleSettings) -> ParticleSettings) =
    editor.setParticles("particles-$key", transform)

/**
 * The particles panel for [editor] and its [state] ([scrollable]: the panel scrolls by itself).
 * Outside the builder it starts with the gallery and the builder chips; [inConstructor] shows the
 * presets instead and lets every user draw a particle. [onDraw] (edit = true: the existing
 * drawing) replaces the workspace's own "draw a particle".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParticlesPanel(
    vm: WorkspaceViewModel, scrollable: Boolean, editor: Editor = vm.editor, state: EditorState = vm.state,
    inConstructor: Boolean = false, onDraw: ((Boolean) -> Unit)? = null,
) {
    // Null when the editor has no emitter selected.
    val emitter = editor.selectedEmitter
    // With an emitter selected, the controls show the settings of its part chosen by
    // state.particlePart. With none selected, they show state.particles.
    val st = emitter?.partSettings(state.particlePart) ?: state.particles
    // Taken from the given state, which may be the sandbox's rather than the workspace's.
    val lib = state.doc.library
    // Every key is prefixed: a Speed drag reaches the editor as "particles-speed".
    fun set(key: String, f: (ParticleSettings) -> ParticleSettings) = particlesPanelSet(editor, key, f)
    // Truncates: 0.357 shows "35%".
    fun pct(v: Float) = "${(v * 100).toInt()}%"
    // Rounds to a whole number: 12.6 shows "13".
    fun num(v: Float) = "%.0f".format(v)
    MaybeScrollColumn(vm, scrollable, "particles") {
        // The builder gets presets; the workspace gets the gallery and builder chips.
        if (inConstructor) { Label(L("Presets", "Заготовки")); FlowRow { PresetChips(editor) } }
        else { ParticleGallery(vm); FlowRow { ConstructorChips(vm) } }
        Label(L("Emission", "Выброс"))
        FlowRow { EmitModeChips(st, editor) }
        // CONTINUOUS and DURATION edit a rate per second. Every other mode edits the count per
        // burst, where v.toInt() truncates, so 12.9 stores 12.
        when (st.emitMode) {
            EmitMode.CONTINUOUS, EmitMode.DURATION ->
                SliderRow(L("Per second", "В секунду"), st.rate.toFloat(), 1f..500f, ::num) { v -> set("rate") { it.copy(rate = v.toDouble()) } }
            else -> SliderRow(L("Per burst", "За выброс"), st.count.toFloat(), 1f..500f, ::num) { v -> set("count") { it.copy(count = v.toInt()) } }
        }
        // Only BURSTS mode adds the number of bursts and the pause between them.
        if (st.emitMode == EmitMode.BURSTS) {
            // Truncated to an Int within 2..20.
            SliderRow(L("Bursts", "Выбросов"), st.bursts.toFloat(), 2f..20f, ::num) { v -> set("bursts") { it.copy(bursts = v.toInt()) } }
            // The pause is shown with two decimals, 0.05 to 5 seconds.
            SliderRow(L("Between bursts, s", "Между выбросами, с"), st.burstGap.toFloat(), 0.05f..5f, { "%.2f".format(it) }) { v ->
                set("burstGap") { it.copy(burstGap = v.toDouble()) }
            }
        }
        Label(L("Shape", "Форма"))
        FlowRow { ParticlesShapeChips(st, editor) }
        // Shape size applies only to LINE and CIRCLE.
        if (st.shape == EmitShape.LINE || st.shape == EmitShape.CIRCLE)
            SliderRow(L("Shape size", "Размер формы"), st.shapeSize.toFloat(), 1f..1000f, ::num) { v -> set("shapeSize") { it.copy(shapeSize = v.toDouble()) } }
        // PATH shows its own mode chips instead of a size.
        if (st.shape == EmitShape.PATH) FlowRow { ParticlesPathModeChips(st, editor) }
        // The selection-based controls are hidden in the builder. Source chips appear only while
        // something is selected.
        if (!inConstructor) {
            Row(verticalAlignment = Alignment.CenterVertically) { TakeFromSelectionText(vm) }
            if (state.selection.isNotEmpty()) FlowRow { ParticlesEmitSourceChips(editor) }
        }
        Label(L("Motion", "Движение"))
        // Life shows one decimal, from 0.1 to 10 seconds.
        SliderRow(L("Life, s", "Жизнь, с"), st.life.toFloat(), 0.1f..10f, { "%.1f".format(it) }) { v -> set("life") { it.copy(life = v.toDouble()) } }
        SliderRow(L("Speed", "Скорость"), st.speed.toFloat(), 0f..1000f, ::num) { v -> set("speed") { it.copy(speed = v.toDouble()) } }
        // Shown as truncated whole degrees; -180 and 180 are both allowed ends.
        SliderRow(L("Direction", "Направление"), st.direction.toFloat(), -180f..180f, { "${it.toInt()}°" }) { v -> set("direction") { it.copy(direction = v.toDouble()) } }
        SliderRow(L("Spread", "Разброс"), st.spread.toFloat(), 0f..360f, { "${it.toInt()}°" }) { v -> set("spread") { it.copy(spread = v.toDouble()) } }
        SliderRow(L("Gravity", "Тяжесть"), st.gravity.toFloat(), -1000f..1000f, ::num) { v -> set("gravity") { it.copy(gravity = v.toDouble()) } }
        // Drag is a 0..1 fraction shown as a percent.
        SliderRow(L("Drag", "Торможение"), st.drag.toFloat(), 0f..1f, ::pct) { v -> set("drag") { it.copy(drag = v.toDouble()) } }
        SliderRow(L("Spin", "Вращение"), st.spin.toFloat(), -720f..720f, { "${it.toInt()}°/s" }) { v -> set("spin") { it.copy(spin = v.toDouble()) } }
        Label(L("Look", "Вид"))
        FlowRow { LookChips(st, editor, inConstructor) }
        // The drawing, shape and sprite chips exist only for the SPRITE look.
        if (st.look == ParticleLook.SPRITE) {
            // Outside the builder the drawing chips belong to Pro; in it every user may draw.
            FlowRow { ParticlesPanelDrawChips(onDraw, vm, st, lib).run { invoke() } }
            // The same localized folder name goes to the shape chips and to the comparator that
            // orders the sprite chips.
            val folder = L("Particles", "Частицы")
            FlowRow { ParticlesPanelShapeChips(lib, st, editor, folder).run { invoke() } }
            // Sorted again on every recomposition, since this list is not remembered.
            FlowRow { ParticlesPanelSpriteChips(lib.symbols.sortedWith(ParticlesPanelFolderComparator(folder)), st, editor).run { invoke() } }
        }
        SliderRow(L("Size", "Размер"), st.size.toFloat(), 1f..200f, ::num) { v -> set("size") { it.copy(size = v.toDouble()) } }
        SliderRow(L("Size spread", "Разброс размера"), st.sizeVar.toFloat(), 0f..1f, ::pct) { v -> set("sizeVar") { it.copy(sizeVar = v.toDouble()) } }
        // Size over life may reach twice the base size; opacity tops out at 1.
        LifeCurveRow(L("Size over life", "Размер за жизнь"), st.sizeOverLife, 2.0) { c -> set("sizeOverLife") { it.copy(sizeOverLife = c) } }
        LifeCurveRow(L("Opacity over life", "Прозрачность за жизнь"), st.opacityOverLife, 1.0) { c -> set("opacityOverLife") { it.copy(opacityOverLife = c) } }
        // The fill colour is read from vm.state even when another state is passed in, so in the
        // builder the button takes the workspace's fill. The bar supplies the key "colors".
        LifeColorBar(st.colors, vm.state.fillColor) { list, key -> set(key) { it.copy(colors = list) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Floor", "Пол"), Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
            // Turning the floor on creates a default ParticleFloor. Turning it off stores null,
            // which drops the floor's values.
            Switch(st.floor != null, { on -> set("floor") { it.copy(floor = if (on) ParticleFloor() else null) } })
        }
        // Floor controls appear only while a floor exists.
        st.floor?.let { fl ->
            FlowRow { FloorModeChips(fl, editor) }
            // it.floor?.copy keeps a floor that is already null as null instead of creating one.
            SliderRow(L("Floor below", "Пол ниже на"), fl.y.toFloat(), 0f..1000f, ::num) { v -> set("floorY") { it.copy(floor = it.floor?.copy(y = v.toDouble())) } }
        }
        // Labels come from the enum names: an entry named ABC_DEF reads "Abc_def".
        DropRow(L("Blending", "Наложение"), st.blend, BlendMode.entries.map { it to it.name.lowercase().replaceFirstChar(Char::uppercase) }) { b ->
            set("blend") { it.copy(blend = b) }
        }
        FlowRow { ParticlesPanelStepChips(st, editor).run { invoke() } }
    }
}

/** A value over the particles' life (0..[yMax]): tap to add a point, drag points to move them. */
@Composable
private fun LifeCurveRow(title: String, curve: ParticleCurve, yMax: Double, onChange: (ParticleCurve) -> Unit) {
    // The gesture loop below starts once under the Unit key, so it reads the curve and the
    // callback through these holders to see their latest values.
    val cur = rememberUpdatedState(curve)
    val change by rememberUpdatedState(onChange)
    // The index of the highlighted point, compared at drawing time with its position in the
    // x-sorted list. Null highlights none.
    val selected = remember { mutableStateOf<Int?>(null) }
    // The grab distance is converted to pixels for curveRowDrag.
    val grab = with(LocalDensity.current) { 16.dp.toPx() }
    Label(title)
    Canvas(
        Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(6.dp)).background(Ui.panelRaised)
            .pointerInput(Unit) { awaitEachGesture { curveRowDrag({ change(it) }, cur, yMax, grab, selected) } }
    ) {
        // x runs from 0 to 1 across the width, and y from 0 at the bottom to yMax at the top. With
        // yMax 2, a point at y 1 sits at half height.
        fun at(x: Double, y: Double) = Offset((x * size.width).toFloat(), ((1 - y / yMax) * size.height).toFloat())
        // Sorting by x makes the line run left to right whatever the stored order.
        val pts = curve.points.sortedBy { it.x }
        val path = Path()
        // The first point starts the path and the rest extend it. One point draws only its dot,
        // and an empty curve draws nothing.
        pts.forEachIndexed { i, p -> at(p.x, p.y).let { if (i == 0) path.moveTo(it.x, it.y) else path.lineTo(it.x, it.y) } }
        drawPath(path, Ui.accent, style = Stroke(2.dp.toPx()))
        pts.forEachIndexed { i, p -> drawCircle(if (i == selected.value) Ui.accent else Ui.text, 4.dp.toPx(), at(p.x, p.y)) }
    }
}

/**
 * Colour over the particles' life: tap to add a stop, drag one to move it; "Current colour" gives
 * the selected stop the workspace's fill colour [fill].
 */
@Composable
private fun LifeColorBar(stops: List<GradientStop>, fill: Int, onChange: (List<GradientStop>, String) -> Unit) {
    // The same holder pattern as the curve row, for the pointer loop that starts once.
    val cur = rememberUpdatedState(stops)
    val change by rememberUpdatedState(onChange)
    // The selected stop index, starting at the first stop and set by the drag handler.
    val sel = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Stops map between these insets, so the end handles stay fully inside the canvas.
    val inset = with(density) { 10.dp.toPx() }.toDouble()
    val grabSize = with(density) { 14.dp.toPx() }.toDouble()
    Label(L("Color over life", "Цвет за жизнь"))
    Canvas(
        Modifier.fillMaxWidth().height(30.dp)
            .pointerInput(Unit) { awaitEachGesture { lifeColorBarDrag(Grab, inset, grabSize, { l, k -> change(l, k) }, { sel.intValue = it }, cur, sel) } }
    ) {
        // The stops are sorted only for the gradient brush, which needs ascending positions. The
        // handles below keep the list's own order, which sel indexes.
        val sorted = stops.sortedBy { it.pos }
        val x0 = inset.toFloat(); val x1 = size.width - inset.toFloat()
        // The gradient fills the top 60% of the height between the insets; the handles sit at 80%.
        drawRect(Brush.horizontalGradient(*sorted.map { it.pos.toFloat() to Color(it.color) }.toTypedArray(), startX = x0, endX = x1),
            Offset(x0, 0f), androidx.compose.ui.geometry.Size(x1 - x0, size.height * 0.6f))
        stops.forEachIndexed { i, s ->
            val x = Grab.barX(s.pos, size.width, inset).toFloat()
            // Handles are drawn opaque, so a transparent stop stays visible. The selected one gets
            // the accent ring.
            drawCircle(Color(s.color).copy(alpha = 1f), 6.dp.toPx(), Offset(x, size.height * 0.8f))
            drawCircle(if (i == sel.intValue) Ui.accent else Color.White, 6.dp.toPx(), Offset(x, size.height * 0.8f), style = Stroke(2.dp.toPx()))
        }
    }
    TextButton({
        // sel can outlive removed stops. The clamp picks the last one, so sel 4 with three stops
        // picks index 2.
        val i = sel.intValue.coerceIn(0, stops.lastIndex)
        // Only the selected stop takes the fill colour; the others keep theirs.
        onChange(stops.mapIndexed { j, s -> if (j == i) s.copy(color = fill) else s }, "colors")
    }) { Text(L("Current color to the point", "Текущий цвет в точку")) }
}
