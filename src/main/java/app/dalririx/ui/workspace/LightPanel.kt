/*
 * Builds the Light tool's settings panel in Compose and a row of saved light settings shown inside
 * it. The panel reads either the single selected light or the tool's settings for the next light.
 * It sends every edit through setLightProperty as a copy-transform on LightElement, so the
 * controls redraw from vm.state rather than keeping their own values. Local state is limited to
 * which color dot is active, plus the open menu and name dialog in MyLightsRow, whose list is
 * re-read from the MyLights store when its version changes. The targets section only appears once
 * a light has been placed and selected.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.LightPick
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LightElement
import app.dalririx.core.model.LightKind
import app.dalririx.core.model.LightPart
import app.dalririx.core.model.LightPresets
import app.dalririx.data.MyLights
import app.dalririx.ui.theme.Ui

/**
 * Hex literals this large are Long in Kotlin, so toInt() wraps each one into the signed Int color
 * form that Dot and the picker take; 0xFFFFFFFF, for example, becomes -1.
 */
private val LIGHT_SWATCHES = listOf(
    0xFFFFFFFF, 0xFFFFF3D6, 0xFFFFD98A, 0xFFFFB347,
    0xFFFF7A3D, 0xFFFF4D6D, 0xFFB57CFF, 0xFF6FA8FF,
    0xFF5CE1E6, 0xFF7CFF9E, 0xFF1C1230, 0xFF0B1A3A,
).map { it.toInt() }

/** Settings panel of the Light tool. It shows the selected light, or the
 *  tool's settings for a new light when no light is selected. */
@Composable
fun LightPanel(vm: WorkspaceViewModel, scrollable: Boolean = true) {
    val state = vm.state
    val editor = vm.editor
    val sel = state.selection.singleOrNull()
    // This is null when nothing is selected, when several elements are selected, or when the
    // single selected element is not a LightElement.
    val selected = sel?.let { id ->
        editor.currentElements().firstOrNull { it.id == id } as? LightElement
    }
    // The panel shows the selected light when there is one, otherwise the
    // tool's settings for the next light.
    val edit = selected ?: state.light
    // The remember has no key, so the active dot persists when the selection changes; the shade
    // guard below keeps it from pointing at a hidden shade color.
    var editShade by remember { mutableStateOf(0) } // 0 = light, 1 = shade

    // Everything below runs inside this content lambda, so the targets section can leave it early
    // with return@MaybeScrollColumn.
    MaybeScrollColumn(vm, scrollable, "light") {
        if (selected != null) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Ui.accent)
                    .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(L("Editing", "Правится"), color = Ui.onAccent.copy(alpha = 0.75f), fontSize = 11.sp)
                    Text(kindName(selected.kind), color = Ui.onAccent, fontSize = 14.sp)
                }
                // Clearing the selection makes selected null on the next composition, and the
                // panel then falls back to the tool settings in state.light.
                TextButton(onClick = { editor.clearSelection() }) {
                    Text(L("Done", "Готово"), color = Ui.onAccent, fontSize = 12.sp)
                }
            }
        } else {
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, Ui.line, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(L("New light", "Новый источник"), color = Ui.text, fontSize = 14.sp)
                Explain(
                    L("Tap the stage to place it; for the sun and the spotlight drag to set the direction. Then choose what it lights.",
                      "Нажмите на сцену, чтобы поставить; у солнца и прожектора протяните, чтобы задать направление. Затем выберите, что он освещает.")
                )
            }
        }

        // ── Presets ────────────────────────────────────────────────
        Label(
            L("Presets", "Заготовки") +
                (if (edit.preset != null && edit.presetEdited) L(" (changed)", " (изменено)") else "")
        )
        FlowRow {
            LightPanelPresets(edit, editor)
        }
        MyLightsRow(vm, edit)

        // ── Kind ───────────────────────────────────────────────────
        ProSectionLabel(L("Kind", "Вид"))
        FlowRow {
            LightPanelKinds(edit, editor)
        }

        // ── Color ──────────────────────────────────────────────────
        ProSectionLabel(L("Color", "Цвет"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The light dot is always shown. Tapping it points the picker below at the main color.
            Dot(edit.color, editShade == 0) { editShade = 0 }
            Text(L("Light", "Свет"), color = Ui.muted, fontSize = 12.sp,
                modifier = Modifier.padding(start = 6.dp, end = 14.dp))
            // The shade dot only exists while the shade side is on, matching the shade slider
            // below.
            if (edit.shade) {
                Dot(edit.shadeColor, editShade == 1) { editShade = 1 }
                Text(L("Shade", "Тень"), color = Ui.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 6.dp))
            }
        }
        // The extra edit.shade check means a leftover editShade of 1 shows the light color once
        // the shade is off.
        val editingShade = editShade == 1 && edit.shade
        SimpleColorPicker(
            if (editingShade) edit.shadeColor else edit.color,
            { c ->
                if (editShade == 1 && edit.shade) setLightProperty(editor, "shadeColor") { it.copy(shadeColor = c) }
                else setLightProperty(editor, "color") { it.copy(color = c) }
            },
            LIGHT_SWATCHES,
        )

        // ── Light ──────────────────────────────────────────────────
        ProSectionLabel(L("Light", "Свет"))
        // The label truncates rather than rounds: a value of 0.429 shows as "42%".
        SliderRow(L("Strength", "Сила"), edit.intensity.toFloat(), 0f..1f,
            { "${(it * 100).toInt()}%" }) { v ->
            setLightProperty(editor, "intensity") { it.copy(intensity = v.toDouble()) }
        }
        // The radius is hidden for the sun but kept on the element, so switching back to a lamp or
        // spotlight restores the earlier value.
        if (edit.kind != LightKind.SUN) {
            // The range runs from 20 to 2000 and "%.0f" rounds, so 137.6 is labelled "138".
            SliderRow(L("Radius", "Радиус"), edit.radius.toFloat(), 20f..2000f,
                { "%.0f".format(it) }) { v ->
                setLightProperty(editor, "radius") { it.copy(radius = v.toDouble()) }
            }
        }
        // A single softness value serves every kind; only the label changes to "Falloff" for the
        // sun.
        SliderRow(
            if (edit.kind == LightKind.SUN) L("Falloff", "Спад")
            else L("Softness", "Мягкость"),
            edit.softness.toFloat(), 0f..1f,
            { "${(it * 100).toInt()}%" }
        ) { v ->
            setLightProperty(editor, "softness") { it.copy(softness = v.toDouble()) }
        }
        if (edit.kind == LightKind.SPOT) {
            // The cone is in degrees, limited to 2..170, and is shown only for the spotlight.
            SliderRow(L("Cone", "Угол"), edit.cone.toFloat(), 2f..170f,
                { "%.0f°".format(it) }) { v ->
                setLightProperty(editor, "cone") { it.copy(cone = v.toDouble()) }
            }
        }
        if (edit.kind == LightKind.SUN) {
            Explain(
                L("The sun lights its targets from one side, wherever they are. Its direction is the arrow on the stage.",
                  "Солнце освещает цели с одной стороны, где бы они ни были. Направление это стрелка на сцене.")
            )
        }

        // ── Shade ──────────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
            ProLabel(L("Shade side", "Сторона тени"), modifier = Modifier.weight(1f))
            // Turning the shade off also moves the active dot back to the light color, so turning
            // it on again starts the picker on the main color.
            Switch(
                checked = edit.shade,
                onCheckedChange = { v ->
                    setLightProperty(editor, "shade") { it.copy(shade = v) }
                    if (!v) editShade = 0
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent),
            )
        }
        if (edit.shade) {
            SliderRow(L("Shade", "Тень"), edit.shadeStrength.toFloat(), 0f..1f,
                { "${(it * 100).toInt()}%" }) { v ->
                setLightProperty(editor, "shadeStrength") { it.copy(shadeStrength = v.toDouble()) }
            }
        }
        Explain(
            L("The side of a target away from the light gets darker.",
              "Дальняя от света сторона цели темнеет.")
        )

        // ── Targets ────────────────────────────────────────────────
        Label(L("What it lights", "Что освещает"))

        // Targets belong to a placed light, so for new-light settings only a hint is shown and the
        // lambda returns before any target controls are built.
        if (selected == null) {
            Explain(
                L("Place a light first, then choose its targets here.",
                  "Сначала поставьте источник, потом выберите здесь его цели.")
            )
            return@MaybeScrollColumn
        }

        if (selected.targets.isEmpty()) {
            Text(
                L("Nothing yet: the light has no targets. Add layers or objects below.",
                  "Пока ничего: у источника нет целей. Добавьте слои или объекты ниже."),
                color = Ui.accent, fontSize = 12.sp
            )
        }

        // The chips below set how targets added from now on are lit; they read and write state
        // through the editor rather than the selected element.
        Text(L("New targets get:", "Новые цели освещаются:"), color = Ui.muted,
            fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        FlowRow {
            LightPanelParts(state, editor)
        }
        FlowRow(modifier = Modifier.padding(top = 4.dp)) {
            LightPanelPicks(state, editor)
        }

        // The stage-picking hint appears only while a pick mode is active.
        if (state.lightPick != LightPick.OFF) {
            Explain(
                L("Tap an object on the stage; tap again to remove it. The light itself stays selected.",
                  "Нажимайте на объекты на сцене, повторное нажатие убирает. Сам источник остаётся выделенным.")
            )
        }

        Text(L("Layers", "Слои"), color = Ui.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp))
        FlowRow {
            LightPanelTargets(state, selected, editor)
        }

        // Each target gets a bordered card with its name, a Remove button and its own chip row.
        if (selected.targets.isNotEmpty()) {
            Text(L("Targets", "Цели"), color = Ui.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp))
            for (t in selected.targets) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Ui.line, RoundedCornerShape(8.dp))
                        .padding(6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(editor.lightTargetName(t.id), color = Ui.text,
                            fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Removal uses the same toggle that adds targets, passing the target's own
                        // kind and id.
                        TextButton(onClick = { editor.toggleLightTarget(t.kind, t.id) }) {
                            Text(L("Remove", "Убрать"), fontSize = 12.sp)
                        }
                    }
                    FlowRow {
                        LightPanelTargetParts(t, editor)
                    }
                }
            }
        }

        // After the early return, edit is always the selected light, so this lists that light's
        // exclusions and not the tool settings.
        if (edit.exclude.isNotEmpty()) {
            Text(L("Exceptions", "Исключения"), color = Ui.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp))
            for (id in edit.exclude) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(editor.lightTargetName(id), color = Ui.text,
                        fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // This reuses the exclusion toggle on an id that is already excluded.
                    TextButton(onClick = { editor.toggleLightExclude(id) }) {
                        Text(L("Remove", "Убрать"), fontSize = 12.sp)
                    }
                }
            }
        }

        Explain(
            L("Lights drawings and symbols. Pictures and text are not lit yet.",
              "Освещает рисунки и символы. Картинки и текст пока не освещаются."),
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * "My lights": the user's saved light settings. A tap applies one, a
 * long press opens its menu, and the button below saves the current
 * settings (a Pro feature).
 */
@Composable
private fun MyLightsRow(model: WorkspaceViewModel, edit: LightElement) {
    // Re-read the list whenever the store version changes.
    val version = MyLights.version
    // MyLights.list() runs on first composition and again only when the store version differs from
    // the last one seen; other recompositions reuse the cached list.
    val mine = remember(version) { MyLights.list() }
    // This holds the id of the entry whose menu is open. Each DropdownMenu compares it with its
    // own id, so at most one menu is open at a time.
    val menu = remember { mutableStateOf<String?>(null) }
    // Name dialog and what to do with the result. id == null means "save
    // the CURRENT settings as a new light"; otherwise the dialog was
    // opened to RENAME that entry.
    val naming = remember { mutableStateOf<Pair<String?, String>?>(null) }

    Label(L("My lights", "Мои источники"))
    if (mine.isEmpty()) {
        Explain(
            L("Empty. “Save to my lights” keeps these settings for all projects.",
              "Пусто. «Сохранить в мои» сохранит эти настройки для всех проектов.")
        )
    }

    FlowRow {
        for (e in mine) {
            Box {
                Row(
                    Modifier.padding(3.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Ui.line, RoundedCornerShape(8.dp))
                        .combinedClickable(
                            onClick = { model.editor.useLightSettings(e.settings) },
                            onLongClick = { menu.value = e.id },
                        )
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(12.dp)
                            .clip(CircleShape)
                            .background(androidx.compose.ui.graphics.Color(e.settings.color))
                    )
                    // An entry with an empty name is shown as "Light".
                    Text(e.name.ifEmpty { L("Light", "Свет") }, color = Ui.text, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 6.dp))
                }
                DropdownMenu(expanded = menu.value == e.id, onDismissRequest = { menu.value = null }) {
                    // Replace overwrites the stored settings with the panel's current edit, which
                    // is the selected light or the tool settings.
                    DropdownMenuItem(
                        text = { Text(L("Replace with current", "Заменить на текущие")) },
                        onClick = { MyLights.save(e.name, edit, e.id); menu.value = null }
                    )
                    DropdownMenuItem(
                        text = { Text(L("Rename", "Переименовать")) },
                        onClick = { naming.value = e.id to e.name; menu.value = null }
                    )
                    DropdownMenuItem(
                        text = { Text(L("Remove", "Удалить")) },
                        onClick = { MyLights.delete(e.id); menu.value = null }
                    )
                }
            }
        }
    }
    Row(verticalAlignment = Alignment.Top) {
        // The dialog opens only when proOr(ProFeature.MY_LIGHTS) returns true; otherwise nothing
        // is set here.
        TextButton(onClick = {
            if (proOr(ProFeature.MY_LIGHTS)) {
                // Suggest the preset's title, or else the kind, as the name.
                val suggestion = edit.preset?.let { LightPresets.byId(it)?.title }
                    ?: kindName(edit.kind)
                // A null id opens the dialog in save-new mode.
                naming.value = null to suggestion
            }
        }) {
            Text(L("+ Save to my lights", "+ Сохранить в мои"), fontSize = 12.sp)
        }
    }
    if (mine.isNotEmpty()) {
        Explain(
            L("Long-press one of yours to rename, replace or delete it.",
              "Долгое нажатие на свой: переименовать, заменить или удалить.")
        )
    }

    // The dialog exists only while naming is non-null, so every path that closes it sets naming
    // back to null.
    val pending = naming.value
    if (pending != null) {
        val (target, initial) = pending
        // The draft is remembered inside the if block, so it is dropped when the dialog closes and
        // starts again from the initial name the next time. The target key also resets it if the
        // dialog switches entries while open.
        val draft = remember(target) { mutableStateOf(initial) }
        AlertDialog(
            onDismissRequest = { naming.value = null },
            title = {
                Text(
                    if (target == null) L("Save to My lights", "Сохранить в «Мои источники»")
                    else L("Rename", "Переименовать")
                )
            },
            text = {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = draft.value.trim().ifEmpty { L("Light", "Свет") }
                    if (target == null) {
                        // The current edit is saved as captured at this composition, and a
                        // confirmation message is shown only for new saves, not for renames.
                        MyLights.save(name, edit)
                        model.editor.showMessage(L("Saved to My lights", "Сохранено в «Мои источники»"))
                    } else {
                        MyLights.rename(target, name)
                    }
                    naming.value = null
                }) { Text(L("Save", "Сохранить")) }
            },
            dismissButton = {
                TextButton(onClick = { naming.value = null }) {
                    Text(L("Cancel", "Отмена"))
                }
            }
        )
    }
}

/**
 * The when is an exhaustive expression over LightKind, so a new kind will not compile until it
 * gets a name here; the header and the save suggestion both use this function.
 */
fun kindName(k: LightKind): String = when (k) {
    LightKind.POINT -> L("Lamp", "Лампа")
    LightKind.SUN -> L("Sun", "Солнце")
    LightKind.SPOT -> L("Spotlight", "Прожектор")
}


/**
 * Like kindName, this is exhaustive over LightPart, so every part must have a label.
 */
internal fun partName(p: LightPart): String = when (p) {
    LightPart.ALL -> L("Whole object", "Весь объект")
    LightPart.FILL -> L("Fill only", "Только заливка")
    LightPart.STROKE -> L("Outline only", "Только контур")
}

/**
 * The border is 2dp in the accent color when selected and 1dp in the line color otherwise. Because
 * clip comes before clickable, the touch ripple is clipped to the circle.
 */
@Composable
private fun Dot(color: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(28.dp)
            .clip(CircleShape)
            .background(androidx.compose.ui.graphics.Color(color))
            .border(if (selected) 2.dp else 1.dp, if (selected) Ui.accent else Ui.line, CircleShape)
            .clickable(onClick = onClick)
    )
}

/**
 * Applies a change to the light through the editor, under a key built
 * from the property name.
 */
internal fun setLightProperty(
    editor: Editor,
    key: String,
    transform: (LightElement) -> LightElement,
) {
    // The property name is prefixed, so "intensity" becomes the key "light-intensity", and each
    // slider and switch passes its own key.
    editor.setLight("light-$key", transform)
}
