/*
 * Shows the export dialog for the root scene and starts an export when the user picks a save or
 * share action. It copies the view model's export settings into local Compose state. Every control
 * writes a changed copy back through set, which calls updateSettings. On each composition,
 * ExportPlan works out the frame list and the requested size, and ProLimits.effectiveExport works
 * out what the current tier will really write. Both results are shown side by side, so free users
 * see the capped size and watermark. Each action clears vm.exportDialog first and then calls
 * vm.startExport or vm.startFlaExport with an ExportTarget. ExportDelivery routes a finished
 * export to the destination the user picked (through fileDelivery, folderDelivery and
 * galleryDelivery) and hands .fla files off to an external editor: effects keyed on exportDone
 * and flaRequest start system pickers or the editor, and flaMissing and flaNotes show dialogs. A
 * result waiting for a picker is parked in PendingExport before the launch and taken back in the
 * launcher callback, so put must always come before launch.
 */
package app.dalririx.ui.workspace

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.editor.ProFeature
import app.dalririx.core.editor.ProLimits
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.export.FrameRange
import app.dalririx.core.i18n.L
import app.dalririx.core.model.LayerType
import app.dalririx.export.Deliver
import app.dalririx.export.ExportResult
import app.dalririx.ui.theme.Ui

/**
 * The opt-in is needed because FlowRow, used for every chip group below, belongs to the
 * experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExportDialog(vm: WorkspaceViewModel) {
    // When the flag is false nothing is emitted, so the remembered settings below leave
    // composition. Each new opening seeds them again from vm.exportSettings.
    if (!vm.exportDialog) return
    val ctx = LocalContext.current
    val state = vm.state
    val doc = state.doc
    val scene = doc.scene(state.rootSceneId)

    // Локальная копия настроек экспорта; если конец диапазона не задан — до последнего кадра сцены
    val settings = remember {
        // remember has no keys, so the seed runs once per opening. A stored `to` of 0 is read as
        // "not set" and widened to the last zero-based frame. For example, a 48-frame scene gets
        // to = 47.
        mutableStateOf(vm.exportSettings.let { if (it.to == 0) it.copy(to = scene.length - 1) else it })
    }
    // The format is read from local state, not from the view model, so a chip tap changes which
    // sections show on the next recomposition.
    val format = settings.value.format

    // Кадры и размер по выбранным настройкам
    val frames = app.dalririx.core.export.ExportPlan.frames(settings.value, scene.length, state.rootFrame)
    // ww and hh are the requested size before tier limits. ww seeds the custom width, and hh is
    // the height shown next to the width field.
    val (ww, hh) = app.dalririx.core.export.ExportPlan.size(settings.value, doc.width, doc.height)
    // The tier is read once per composition; every gate below uses this same value.
    val pro = ProLimits.pro
    // С учётом ограничений бесплатной версии: реальный размер файла и оценка его объёма
    val effective = ProLimits.effectiveExport(settings.value, doc.width, doc.height, doc.fps)
    // ew and eh come from the tier-limited settings. They are the real output size, used in the
    // summary line and in the free-size warning.
    val (ew, eh) = app.dalririx.core.export.ExportPlan.size(effective, doc.width, doc.height)
    // The byte estimate uses the limited settings and size with the requested frame count. It
    // falls back to the document fps when the limited settings leave fps null.
    val estimate = app.dalririx.core.export.ExportPlan.estimateBytes(
        effective, ew, eh, frames.count(), (effective.fps ?: doc.fps),
    )
    val sizeF = ProFeature.EXPORT_SIZE
    // Every control sends its new settings through this one helper, so the local state and the
    // view model stay updated in the same way.
    fun set(s: ExportSettings) = updateSettings(vm, settings, s)

    // Only the root scene's own layers are checked, so the camera switch appears only if one of
    // them is a camera layer.
    val hasCamera = scene.layers.any { it.type == LayerType.CAMERA }

    // Dismissing only clears the flag. No export starts, and the local copy is dropped on the next
    // composition.
    AlertDialog(
        onDismissRequest = { vm.exportDialog = false },
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                // Every button closes the dialog before starting the export. Gallery saving is
                // offered only for single PNG, GIF and MP4, and folder saving only for a PNG
                // sequence. Share and file are always shown, including for the project format.
                Row {
                 if (format == ExportFormat.PNG_FRAME || format == ExportFormat.GIF || format == ExportFormat.MP4) {
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startExport(ctx.cacheDir, ExportTarget.GALLERY)
                    }) { Text(L("Save to gallery", "В галерею"), color = Ui.accent) }
                 }
                 if (format == ExportFormat.PNG_SEQUENCE) {
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startExport(ctx.cacheDir, ExportTarget.FOLDER)
                    }) { Text(L("Save to folder", "В папку"), color = Ui.accent) }
                 }
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startExport(ctx.cacheDir, ExportTarget.SHARE)
                    }) { Text(L("Share", "Поделиться")) }
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startExport(ctx.cacheDir, ExportTarget.FILE)
                    }) {
                        // This `when` is used as a value and has no else branch, so adding an
                        // ExportFormat entry will not compile until it gets a label here.
                        Text(when (format) {
                            ExportFormat.PNG_FRAME -> L("Save PNG", "Сохранить PNG")
                            ExportFormat.GIF -> L("Save GIF", "Сохранить GIF")
                            ExportFormat.MP4 -> L("Save MP4", "Сохранить MP4")
                            ExportFormat.ANIX -> L("Save project", "Сохранить проект")
                            ExportFormat.PNG_SEQUENCE -> L("Save PNG files", "Сохранить PNG")
                        })
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { vm.exportDialog = false }) { Text(L("Cancel", "Отмена")) }
        },
        title = { Text(L("Export", "Экспорт")) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {

                // ── Формат ─────────────────────────────────────────────────────
                FlowRow {
                    // Each format chip also sets the frame range: a single PNG forces CURRENT and
                    // the others force ALL. Switching formats therefore drops any custom range.
                    FormatChoice("PNG", L("frame", "кадр"), format == ExportFormat.PNG_FRAME) {
                        set(settings.value.copy(format = ExportFormat.PNG_FRAME, range = FrameRange.CURRENT))
                    }
                    FormatChoice("GIF", L("animation", "анимация"), format == ExportFormat.GIF) {
                        set(settings.value.copy(format = ExportFormat.GIF, range = FrameRange.ALL))
                    }
                    // MP4 — только в Pro
                    FormatChoice("MP4", "Pro", format == ExportFormat.MP4) {
                        // Free users get onProNeeded and no state change, so the previous format
                        // stays selected.
                        if (pro) set(settings.value.copy(format = ExportFormat.MP4, range = FrameRange.ALL))
                        else ProLimits.onProNeeded(ProFeature.EXPORT_MP4)
                    }
                    // PNG-последовательность — тоже Pro
                    FormatChoice(L("PNG sequence", "PNG-серия"), "Pro", format == ExportFormat.PNG_SEQUENCE) {
                        if (pro) set(settings.value.copy(format = ExportFormat.PNG_SEQUENCE, range = FrameRange.ALL))
                        else ProLimits.onProNeeded(ProFeature.EXPORT_SEQUENCE)
                    }
                    // The project format sets range ALL and hides the frames, resolution,
                    // background, watermark and camera sections below.
                    FormatChoice(L("Project", "Проект"), ".anix", format == ExportFormat.ANIX) {
                        set(settings.value.copy(format = ExportFormat.ANIX, range = FrameRange.ALL))
                    }
                }

                // ── Кадры ──────────────────────────────────────────────────────
                if (format != ExportFormat.ANIX && format != ExportFormat.PNG_FRAME) {
                    // Frames are hidden for the project format and for a single PNG, because the
                    // format chip has already fixed their range.
                    Lbl(L("Frames", "Кадры"))
                    FlowRow {
                        FormatChoice(L("Current", "Текущий"), "", settings.value.range == FrameRange.CURRENT) {
                            set(settings.value.copy(range = FrameRange.CURRENT))
                        }
                        FormatChoice(L("All", "Все"), "", settings.value.range == FrameRange.ALL) {
                            set(settings.value.copy(range = FrameRange.ALL))
                        }
                        // Choosing a custom range always resets it to the whole scene, from 0 to
                        // length - 1, not to the last used bounds.
                        FormatChoice(L("Range", "От–до"), "", settings.value.range == FrameRange.CUSTOM) {
                            set(settings.value.copy(range = FrameRange.CUSTOM, from = 0, to = scene.length - 1))
                        }
                    }
                    if (settings.value.range == FrameRange.CUSTOM) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L("from", "с"), color = Ui.muted, fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            // The steppers show one-based frame numbers limited to
                            // 1..scene.length, while settings hold zero-based indexes. A stored
                            // from of 0 shows as 1, and picking 5 stores 4.
                            Stepper(settings.value.from + 1, 1, scene.length) {
                                set(settings.value.copy(from = it - 1))
                            }
                            Spacer(Modifier.width(10.dp))
                            Text(L("to", "по"), color = Ui.muted, fontSize = 12.sp)
                            Spacer(Modifier.width(6.dp))
                            // This stepper applies the same one-based to zero-based conversion to
                            // the end frame. The two steppers change from and to separately.
                            Stepper(settings.value.to + 1, 1, scene.length) {
                                set(settings.value.copy(to = it - 1))
                            }
                        }
                    }
                }

                // ── Размер ─────────────────────────────────────────────────────
                if (format != ExportFormat.ANIX) {
                // Each resolution chip is selected by which override field is set. Scene size
                // means both videoHeight and customWidth are null.
                Lbl(L("Resolution", "Разрешение"))
                FlowRow {
                    // Selecting scene size clears both overrides. The caption shows the document
                    // size, not the limited one.
                    FormatChoice(L("Scene size", "Как в сцене"), "${doc.width}×${doc.height}",
                        settings.value.videoHeight == null && settings.value.customWidth == null) {
                        set(settings.value.copy(videoHeight = null, customWidth = null))
                    }
                    // The 1080p that the small-stage hint below asks for.
                    FormatChoice("1080p", "", settings.value.videoHeight == 1080 && settings.value.customWidth == null) {
                        set(settings.value.copy(videoHeight = 1080, customWidth = null))
                    }
                    FormatChoice(
                        L("Custom", "Свой"),
                        "",
                        settings.value.customWidth != null,
                    ) {
                        // Custom keeps an existing width or starts from ww, and it clears
                        // videoHeight so only the width override remains. Free users only trigger
                        // onProNeeded.
                        if (pro) set(
                            settings.value.copy(
                                videoHeight = null,
                                customWidth = settings.value.customWidth ?: ww,
                            ),
                        ) else ProLimits.onProNeeded(sizeF)
                    }
                }
                // Свой размер: вводишь ширину — высота посчитается по пропорциям сцены
                val customW = settings.value.customWidth
                // The width row exists only while customWidth is non-null; choosing scene size
                // removes it.
                if (customW != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The draft text lives inside this branch and has no key. It is created
                        // from customWidth when the row appears and is then edited on its own.
                        var draft by remember { mutableStateOf(customW.toString()) }
                        // Input is stripped to digits and at most 5 characters. Only widths from
                        // 16 to 7680 are committed, and other values stay in the draft alone.
                        // Typing "8" leaves the stored width unchanged, while "800" commits 800.
                        OutlinedTextField(
                            value = draft,
                            onValueChange = { v ->
                                draft = v.filter { it.isDigit() }.take(5)
                                draft.toIntOrNull()?.let { w -> if (w in 16..7680) set(settings.value.copy(customWidth = w)) }
                            },
                            modifier = Modifier.width(130.dp),
                            singleLine = true,
                            label = { Text(L("width px", "ширина, px")) },
                        )
                        Spacer(Modifier.width(8.dp))
                        // hh is recomputed from the committed width each composition. An
                        // uncommitted draft does not move the height shown here.
                        Text(
                            L("× $hh (keeps stage proportions)", "× $hh (по пропорциям сцены)"),
                            color = Ui.muted, fontSize = 12.sp,
                        )
                    }
                }
                // Бесплатно выйдет меньше выбранного — предупреждаем
                if (!pro && sizeF in proFeaturesOver(doc, settings.value)) {
                    // Shown only to free users when proFeaturesOver reports the size feature for
                    // the current settings. The text gives the limited output size ew × eh.
                    Text(
                        L(
                            "The free version exports up to 2K (1440p), the file will be $ew × $eh.",
                            "Бесплатная версия сохраняет до 2K (1440p), файл будет $ew × $eh.",
                        ),
                        color = Ui.accent, fontSize = 11.sp,
                    )
                }
                // Сцена маленькая, а размер не выбран — советуем 1080p
                if (pro && maxOf(doc.width, doc.height) < 1280 &&
                    settings.value.videoHeight == null && settings.value.customWidth == null) {
                    // This hint needs Pro, no size override, and a document whose longer side is
                    // under 1280 pixels.
                    Text(
                        L(
                            "The stage is small (${doc.width}×${doc.height}). For sharpness choose 1080p: the drawing is vector and scales up without loss.",
                            "Сцена маленькая (${doc.width}×${doc.height}). Для чёткости выберите 1080p: рисунок векторный и увеличивается без потерь.",
                        ),
                        color = Ui.accent, fontSize = 11.sp,
                    )
                }
                }

                // ── Фон ────────────────────────────────────────────────────────
                if (format != ExportFormat.ANIX && format != ExportFormat.MP4) {
                    // Background choices are hidden for MP4 and for the project format. Only Pro
                    // users can switch to transparent.
                    Lbl(L("Background", "Фон"))
                    FlowRow {
                        FormatChoice(L("Stage", "Холст сцены"), "", !settings.value.transparent) {
                            set(settings.value.copy(transparent = false))
                        }
                        FormatChoice(L("Transparent", "Прозрачный"), "Pro", settings.value.transparent) {
                            if (pro) set(settings.value.copy(transparent = true))
                            else ProLimits.onProNeeded(ProFeature.EXPORT_TRANSPARENT)
                        }
                    }
                }

                // ── FPS ────────────────────────────────────────────────────────
                if (format != ExportFormat.ANIX && !pro && (settings.value.fps ?: doc.fps) > 30) {
                    // Shown only to free users, when the requested fps, or the document fps if
                    // none is set, is above 30.
                    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            L("The project is ${doc.fps} fps, the free version saves at 30 fps.",
                                "В проекте ${doc.fps} к/с, бесплатная версия сохраняет 30 к/с."),
                            color = Ui.muted, fontSize = 11.sp, modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(6.dp))
                        ProTag()
                    }
                }

                // ── Знак и камера ──────────────────────────────────────────────
                if (format != ExportFormat.ANIX) {
                    // Знак показывает итоговое значение; убрать его можно только в Pro
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The label and the switch share one row. The label takes the free width
                        // so the switch stays at the end.
                        ProLabel(
                            L("SymoToon mark in the corner", "Знак SymoToon в углу"),
                            modifier = Modifier.weight(1f),
                        )
                        // The switch shows the limited watermark value, so free users see the
                        // forced state. Toggling it only triggers onProNeeded.
                        Switch(
                            checked = effective.watermark,
                            onCheckedChange = {
                                if (pro) set(settings.value.copy(watermark = it))
                                else ProLimits.onProNeeded(ProFeature.WATERMARK)
                            },
                            colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent),
                        )
                    }
                    // When the scene has no camera layer the switch is hidden, but settings.camera
                    // keeps whatever value it already had.
                    if (hasCamera) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L("Through camera", "Через камеру"), color = Ui.text,
                                fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Switch(
                                checked = settings.value.camera,
                                onCheckedChange = { set(settings.value.copy(camera = it)) },
                                colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent),
                            )
                        }
                    }
                }

                // ── Настройки формата ──────────────────────────────────────────
                when (format) {
                    // The GIF-only switches write gifLoop and gifDither straight into the local
                    // settings through set.
                    ExportFormat.GIF -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L("Loop forever", "Повторять бесконечно"), color = Ui.text,
                                fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Switch(settings.value.gifLoop, { set(settings.value.copy(gifLoop = it)) },
                                colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(L("Smooth color transitions", "Сглаживать переходы цвета"), color = Ui.text,
                                fontSize = 13.sp, modifier = Modifier.weight(1f))
                            Switch(settings.value.gifDither, { set(settings.value.copy(gifDither = it)) },
                                colors = SwitchDefaults.colors(checkedTrackColor = Ui.accent))
                        }
                    }
                    ExportFormat.MP4 -> {
                        Lbl(L("Quality", "Качество"))
                        FlowRow {
                            // Quality chips are built from every VideoQuality entry and labelled
                            // with the entry's name. A new entry appears here without any change
                            // to this code.
                            app.dalririx.core.export.VideoQuality.entries.forEach { q ->
                                FormatChoice(q.name, "", settings.value.quality == q) {
                                    set(settings.value.copy(quality = q))
                                }
                            }
                        }
                        // Пояснение к выбранному качеству
                        val qText = when (settings.value.quality) {
                            // This `when` is also used as a value and covers each quality, so a
                            // new VideoQuality entry must get a description here before it
                            // compiles.
                            app.dalririx.core.export.VideoQuality.DRAFT -> L(
                                "Fast and small, for previews. Thin lines may get blurry.",
                                "Быстро и маленький файл, для проверки. Тонкие линии могут «плыть».",
                            )
                            app.dalririx.core.export.VideoQuality.NORMAL -> L(
                                "For social media and messengers.",
                                "Для соцсетей и мессенджеров.",
                            )
                            app.dalririx.core.export.VideoQuality.HIGH -> L(
                                "Sharp lines, bigger file.",
                                "Чёткие линии, файл больше.",
                            )
                            app.dalririx.core.export.VideoQuality.MAX -> L(
                                "Nearly lossless, for further editing.",
                                "Почти без потерь, для дальнейшего монтажа.",
                            )
                        }
                        // The description follows the selected quality and changes as soon as
                        // another chip is picked.
                        Explain(qText)
                        // Подпись о звуке: есть ли в сцене хоть один кадр со звуком
                        val hasSound = scene.layers.any { layer -> layer.keyframes.any { it.sound != null } }
                        // Sound is detected when any keyframe on any root-scene layer has a
                        // non-null sound. Sounds inside nested scenes are not looked at here.
                        val sound = if (hasSound)
                            L("With audio (AAC).", "Со звуком (AAC).")
                        else
                            L("No audio: the scene has no sounds.",
                                "Без звука: в сцене нет звуков.")
                        Explain(sound)
                    }
                    else -> {}
                }

                // This section is shown for every format, including the project format. Its
                // buttons call startFlaExport with the context rather than the cache directory,
                // and they take no value from the dialog settings.
                Lbl(L("For other animation programs (experimental)",
                    "Для других программ анимации (экспериментально)"))
                Explain(L(
                    "Experimental feature: it works best for simply moving drawings. Layers, symbols, tweens, shapes, text and effects are exported; the camera, bones, particles and light are baked into ordinary frames and layers (approximately). Pins, camera effects and lighting of objects are not exported. Pro, needs the SymoBridge module.",
                    "Экспериментальная функция: лучше всего работает для простого переноса рисунков. Слои, символы, твины, фигуры, текст и эффекты выгружаются; камера, кости, частицы и свет запекаются в обычные кадры и слои (приближённо). Булавки, эффекты камеры и освещение объектов не выгружаются. Pro, нужен модуль SymoBridge."))
                Row {
                    // Like the main actions, this button closes the dialog before starting the
                    // file export.
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startFlaExport(ctx, ExportTarget.FILE)
                    }) { Text(L("Save .fla", "Сохранить .fla")) }
                    TextButton(onClick = {
                        vm.exportDialog = false
                        vm.startFlaExport(ctx, ExportTarget.SHARE)
                    }) { Text(L("Share .fla", "Поделиться .fla")) }
                }

                // ── ANIX ───────────────────────────────────────────────────────
                if (format == ExportFormat.ANIX) {
                    // The project format shows only this text, with no size summary, since the
                    // estimate covers rendered output.
                    Explain(L(
                        "Project file with everything: layers, symbols, frames. Opens in SymoToon on any device.",
                        "Файл проекта со всем содержимым: слои, символы, кадры. Откроется в SymoToon на любом устройстве."))
                } else {
                    // Bytes are turned into binary megabytes. Below 1 MB the size is shown as
                    // whole kilobytes, floored at 1. For example, 300000 bytes shows as 292 KB,
                    // and 2500000 bytes shows as 2.4 MB.
                    val mb = estimate / (1024.0 * 1024.0)
                    val sizeText = if (mb < 1.0) "${(estimate / 1024).coerceAtLeast(1)} ${L("KB", "КБ")}"
                        else "%.1f ${L("MB", "МБ")}".format(mb)
                    // The summary combines the limited size with the planned frame count, so it
                    // matches what will be written rather than what was chosen.
                    Text(
                        L(
                            "$ew × $eh · ${frames.count()} fr. · ≈ $sizeText",
                            "$ew × $eh · ${frames.count()} к. · ≈ $sizeText",
                        ),
                        color = Ui.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    // Предупреждение по расчётному размеру
                    if (format == ExportFormat.GIF && mb > 20) {
                        // The large-GIF warning uses the same megabyte value as the summary and
                        // appears above 20 MB.
                        Text(L("The GIF will be large. Reduce the size or use MP4.",
                            "GIF получится большим. Уменьшите размер или используйте MP4."),
                            color = Ui.error, fontSize = 11.sp)
                    }
                }
            }
        },
    )
}

@Composable
fun ExportDelivery(vm: WorkspaceViewModel) {
        val ctx = LocalContext.current

        // Лаунчеры файла и папки забирают ожидающий результат из PendingExport и передают его в доставку.
        val fileLauncher = rememberLauncherForActivityResult(CreateFile()) { uri ->
            val res = PendingExport.take() ?: return@rememberLauncherForActivityResult
            // When the user cancels the picker, uri is null. The pending result has already been
            // taken, so it cannot leak into a later picker callback.
            if (uri != null) vm.deliver(ctx, fileDelivery(res, uri))
        }
        val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
            val res = PendingExport.take() ?: return@rememberLauncherForActivityResult
            // This works the same way as the file picker: a cancelled tree selection gives null,
            // and the taken result is dropped.
            if (tree != null) vm.deliver(ctx, folderDelivery(res, tree))
        }
        // Результат Flamingo передаётся в finishFlaExport.
        val flaLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            vm.finishFlaExport(ctx, r.resultCode == Activity.RESULT_OK, r.data)
        }
        // Запускаем Flamingo; если его нет — показываем подсказку.
        LaunchedEffect(vm.flaRequest) {
            // The effect restarts whenever flaRequest changes. A null request means there is
            // nothing to launch, and it is also the state right after the catch below clears it.
            val req = vm.flaRequest ?: return@LaunchedEffect
            try {
                flaLauncher.launch(req)
            } catch (e: ActivityNotFoundException) {
                // No activity handles the request. Clearing the request and the busy flag keeps
                // the UI from staying stuck in a busy state. Setting flaMissing opens the dialog
                // below.
                vm.flaRequest = null; vm.flaBusy = false; vm.flaMissing = true
            }
        }
        if (vm.flaMissing) {
            // The confirm button tries to open a download page in a viewer. runCatching ignores
            // the failure when no app can handle the view intent.
            AlertDialog(
                onDismissRequest = { vm.flaMissing = false },
                confirmButton = {
                    TextButton({ vm.flaMissing = false; runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/get"))) } }) { Text(L("Get Flamingo", "Взять в Flamingo")) }
                },
                dismissButton = { TextButton({ vm.flaMissing = false }) { Text(L("Cancel", "Отмена")) } },
                title = { Text(L("Opening in Flamingo", "Открыть в Flamingo")) },
                text = {
                    Text(L(
                        "Flamingo is a mobile Adobe Animate editor: it opens .fla directly, nothing to configure. " +
                            "It isn't installed on this device. AniX will open just fine without it, but this detailed file open works in Flamingo, Acme Studio's mobile Animate editor.",
                        "Flamingo — мобильный редактор Adobe Animate: открывает .fla сразу, " +
                            "без настройки. На этом устройстве она не установлена. AniX в любом случае откроет файл, " +
                            "но для подробного открытия бери Flamingo, мобильный редактор Animate от Acme Studio."
                    ), fontSize = 13.sp)
                }
            )
        }
        // Заметки о том, что при экспорте в .fla изменилось или не перенеслось.
        vm.flaNotes?.let { notes ->
            AlertDialog(
                onDismissRequest = { vm.flaNotes = null },
                confirmButton = { TextButton({ vm.flaNotes = null }) { Text("OK") } },
                title = { Text(L("Export to .fla", "Экспорт в .fla")) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(L(
                            "Export is experimental and works best for simply moving drawings. " +
                                "Notes on what was changed or not transferred:",
                            "Экспорт экспериментальный и лучше всего работает для простого переноса рисунков. " +
                                "Что изменено или не перенесено:"
                        ), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // The notes arrive as one multi-line string. Each non-blank line becomes
                        // its own bullet, so "a\n\nb" shows two bullets.
                        notes.lines().filter { it.isNotBlank() }.forEach {
                            Text("• $it", color = Ui.muted, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(L("Pins are not exported: that data is stored in a closed format.",
                            "Булавки не выгружаются: эти данные хранятся в закрытом формате."), color = Ui.muted, fontSize = 12.sp)
                    }
                }
            )
        }

        // Сам экспорт отрисовался → ведём результат к выбранной цели.
        LaunchedEffect(vm.exportDone) {
            // exportDone holds a result paired with its target. Null means no export is waiting.
            val (res, target) = vm.exportDone ?: return@LaunchedEffect
            // The field is cleared before delivery so the same export is never delivered twice.
            // Clearing it changes the key, which restarts this effect once, and that run returns
            // at the null check.
            vm.exportDone = null
            when (target) {
                // CreateFile is launched with a pair of MIME type and suggested file name.
                ExportTarget.FILE -> { PendingExport.put(res); fileLauncher.launch(res.mime to res.displayName) }
                // null opens the tree picker without a starting location.
                ExportTarget.FOLDER -> { PendingExport.put(res); folderLauncher.launch(null) }
                // A share failure becomes a user message. It uses the exception message, or the
                // exception class name when the message is null.
                ExportTarget.SHARE -> runCatching { Deliver.share(ctx, res.file, res.mime, L("Send ${res.displayName}", "Отправить ${res.displayName}")) }
                    .onFailure { e -> vm.editor.showMessage(L("Couldn't send: ${e.message ?: e.javaClass.simpleName}", "Не удалось отправить: ${e.message ?: e.javaClass.simpleName}")) }
                // API level 29 is Android 10, which is the threshold named in the message below.
                // On older versions the export falls back to the file picker, using the same
                // put-then-launch order as the FILE target.
                ExportTarget.GALLERY -> if (Build.VERSION.SDK_INT >= 29) {
                    vm.deliver(ctx, galleryDelivery(res))
                } else {
                    vm.editor.showMessage(L("The gallery is available from Android 10, choose where to save", "Галерея доступна с Android 10, выберите, куда сохранить"))
                    PendingExport.put(res); fileLauncher.launch(res.mime to res.displayName)
                }
            }
        }
}

/** Delivery work for [WorkspaceViewModel.deliver]: the result copied into the picked file. */
internal fun fileDelivery(res: ExportResult, uri: Uri): suspend (Context) -> String = { it.savedToFile(res, uri) }

/** Delivery work: the frames of a PNG sequence unpacked into the picked folder [tree]. */
internal fun folderDelivery(res: ExportResult, tree: Uri): suspend (Context) -> String = { it.savedFrames(res, tree) }

/** Delivery work: the result added to the gallery (Movies or Pictures). */
internal fun galleryDelivery(res: ExportResult): suspend (Context) -> String = { it.savedToGallery(res) }
