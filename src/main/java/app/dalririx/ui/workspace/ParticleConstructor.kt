package app.dalririx.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.draw.ParticleSim
import app.dalririx.core.editor.Editor
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Affine
import app.dalririx.core.model.Document
import app.dalririx.core.model.Keyframe
import app.dalririx.core.model.ParticleElement
import app.dalririx.core.model.Vec2
import app.dalririx.core.render.RenderOptions
import app.dalririx.core.render.RenderPlan
import app.dalririx.data.AppSettings
import app.dalririx.data.MyParticles
import app.dalririx.format.AnixFormat
import app.dalririx.format.MyParticlesStore
import app.dalririx.format.PackFormat
import app.dalririx.render.ComposeRenderer
import app.dalririx.ui.theme.Ui

/** Документ для отрисовки одного эффекта: сцена w×h, эффект в точке [at].
 *  Используется и миниатюрами, и окном конструктора. */
fun previewDoc(
    effect: ParticleElement,
    symbols: List<app.dalririx.core.model.Symbol>,
    media: List<app.dalririx.core.model.MediaItem>,
    w: Int, h: Int, fps: Int, at: Vec2,
): Document {
    // The fresh document's first scene keeps only its first layer, which gets one keyframe built
    // with 0 and 100_000 that holds a copy of the effect. The copy gets the id "fx", which the
    // constructor later selects, and its affine is replaced by a translation to at, so any earlier
    // placement of the effect is dropped. The library's symbols and media lists are swapped for
    // the given ones.
    val base = Document.new("fx", w, h, fps)
    // first() here and on the layers below throws if Document.new yields no scene or no layer, so
    // the fresh document must have at least one of each.
    val scene = base.scenes.first()
    return base.copy(
        scenes = listOf(scene.copy(layers = listOf(scene.layers.first().copy(keyframes = listOf(
            Keyframe(0, 100_000, listOf(effect.copy(id = "fx", affine = Affine.translate(at.x, at.y))))))))),
        library = base.library.copy(symbols = symbols, media = media),
    )
}

/** ImageBitmap-и вложений один раз на набор файлов — иначе каждый кадр
 *  пришлось бы декодировать заново. */
@Composable
fun rememberBitmaps(
    media: List<app.dalririx.core.model.MediaItem>,
    files: Map<String, ByteArray>,
): Map<String, androidx.compose.ui.graphics.ImageBitmap> = remember(media, files) {
    // The map is rebuilt only when media or files change. A media item is skipped if its file name
    // is not a key in files or if BitmapFactory returns null for its bytes, so the map can have
    // fewer entries than media. Entries are keyed by the media id, not by the file name.
    media.mapNotNull { m ->
        files[m.file]?.let { bytes ->
            val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bmp?.let { m.id to it.asImageBitmap() }
        }
    }.toMap()
}

/** Длина петли превью: полтора полных цикла эффекта, но от секунды
 *  до десяти секунд. */
private fun loopFrames(e: ParticleElement, fps: Int): Int =
    (ParticleSim.fullTime(e) * 1.5 * fps).toInt().coerceIn(fps, fps * 10)

/** Галерея эффектов: сначала заводские пресеты, дальше — эффекты
 *  из «Мои частицы». Тап берёт эффект; долгий — меню действий.
 *  Превью каждой карточки крутится бесконечно, одной общей анимацией. */
@Composable
fun ParticleGallery(vm: WorkspaceViewModel) {
    // The list is read again only when this version value changes; between changes remember
    // returns the cached list.
    val ver = MyParticles.version   // пересобирать при изменении списка
    val mine = remember(ver) { MyParticles.list() }
    // Таймлайн анимации карточек — отдельный от редактора.
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // One ticker serves every card, so all previews move in step. 1000L / 12 is integer division,
    // giving an 83 ms delay. The loop ends only when the coroutine is cancelled as the gallery
    // leaves composition.
    LaunchedEffect(Unit) {
        while (true) { kotlinx.coroutines.delay(1000L / 12); tick.intValue++ }
    }
    // The context is passed into each user entry's menu content.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The rename dialog at the end of this function is shown while this holds an entry. A null
    // value means no dialog is open.
    val toRename = remember { androidx.compose.runtime.mutableStateOf<MyParticlesStore.Entry?>(null) }
    Label(L("Gallery", "Галерея"))
    androidx.compose.foundation.layout.Row(
        Modifier.horizontalScroll(androidx.compose.foundation.rememberScrollState()),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Заводские пресеты: тап берёт пресет, долгий тап открывает меню.
        for (p in app.dalririx.core.model.ParticlePresets.ALL) {
            // Each card has its own flag for whether its menu is open.
            val showMenu = remember { androidx.compose.runtime.mutableStateOf(false) }
            // The preset's settings are wrapped in a particle element with the identity affine. It
            // is kept in remember so the same instance reaches GalleryCard on every tick, and the
            // card's effect-keyed caches are not rebuilt 12 times a second.
            val dummy = remember(p) {
                app.dalririx.core.model.ParticleElement.single(
                    "fx", app.dalririx.core.model.Affine.IDENTITY, p.settings, p.id)
            }
            // A preset is highlighted only when it is the editor's current preset and no template
            // is set.
            GalleryCard(
                title = p.title,
                effect = dummy, symbols = emptyList(), media = emptyList(),
                files = emptyMap(), animFrame = tick.intValue, fps = vm.state.doc.fps,
                highlighted = vm.state.particlePreset == p.id && vm.state.particleTemplate == null,
                onClick = { vm.editor.applyParticlePreset(p.id) },
                onLongClick = { showMenu.value = true },
            ) {
                // The menu is drawn through the card's menu slot, so it is placed inside the
                // card's column.
                androidx.compose.material3.DropdownMenu(
                    showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    PresetMenuItems(vm, p, showMenu)(this)
                }
            }
        }
        // User entries are never highlighted. Tapping one hands the whole entry to vm.useMy.
        for (entry in mine) {
            val showMenu = remember { androidx.compose.runtime.mutableStateOf(false) }
            GalleryCard(
                title = entry.name,
                effect = entry.item.effect, symbols = entry.item.symbols,
                media = entry.item.media, files = entry.files,
                animFrame = tick.intValue, fps = vm.state.doc.fps,
                highlighted = false,
                onClick = { vm.useMy(entry) },
                onLongClick = { showMenu.value = true },
            ) {
                ParticleGalleryMenu(showMenu, vm, entry, ctx, toRename)()
            }
        }
    }
    // The hint changes with whether the user has any saved effects.
    Explain(if (mine.isEmpty())
        L("Tap a preset to use it. Your own effects appear here after “Save to My particles”; packs from other people are added with “Open”.",
          "Нажмите на заготовку, чтобы взять её. Свои эффекты появятся здесь после «Сохранить в мои», пакеты от других людей добавляются через «Открыть».")
    else L("Tap to use, hold for actions: edit, share, rename, delete.",
           "Нажмите, чтобы взять, удерживайте для действий: изменить, поделиться, переименовать, удалить."))
    // Диалог переименования.
    toRename.value?.let { target ->
        val name = remember(target.id) { androidx.compose.runtime.mutableStateOf(target.name) }
        // Confirm trims the typed name and keeps the old name if the result is blank. Both buttons
        // close the dialog by clearing toRename. The name field is remembered per target id, so
        // opening the dialog for another entry starts from that entry's name.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { toRename.value = null },
            confirmButton = { TextButton(onClick = {
                MyParticles.rename(target.id, name.value.trim().ifEmpty { target.name })
                toRename.value = null
            }) { renameConfirmText() } },
            dismissButton = { TextButton(onClick = { toRename.value = null }) { renameCancelText() } },
            title = { renameTitleText() },
            text = { androidx.compose.material3.OutlinedTextField(
                name.value, { name.value = it }, singleLine = true) },
        )
    }
}

/** Одна карточка галереи: превью + подпись, тап/долгий тап. */
@Composable
private fun GalleryCard(
    title: String,
    effect: ParticleElement, symbols: List<app.dalririx.core.model.Symbol>,
    media: List<app.dalririx.core.model.MediaItem>, files: Map<String, ByteArray>,
    animFrame: Int, fps: Int, highlighted: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit,
    menu: @Composable () -> Unit,
) {
    // The preview places the effect at (200, 300) in a 400×400 scene. It is rebuilt only when the
    // effect, symbols or media change.
    val pix = remember(effect, symbols, media) {
        previewDoc(effect, symbols, media, 400, 400, fps, Vec2(200.0, 300.0))
    }
    val bitmaps = rememberBitmaps(media, files)
    // For example, if fullTime gives 2.0 at 24 fps, the loop is 2 × 1.5 × 24 = 72 frames. If
    // fullTime gives 0.1, the result is 3, which coerceIn raises to 24 frames. The upper limit is
    // 240 frames.
    val fc = remember(effect, fps) { loopFrames(effect, fps) }
    // Масштаб и центр превью (в плановых единицах 400×400) по первому кадру
    // эффекта — считаются один раз.
    val norm = remember(fps, effect) {
        // Frame 0 of a copy with duration 1.0 is simulated, and all point groups are flattened
        // into one list. Appending 0.0 to xs and ys means max() and min() never see an empty list,
        // and the box always contains the anchor. The points are treated as offsets from the
        // anchor, because the canvas later shifts by −(200 + cx) and −(300 + cy).
        val pts = app.dalririx.core.draw.ParticleSim.effectAt(
            effect.copy(duration = 1.0), 0, fps).flatten()
        val xs = pts.map { it.x } + 0.0
        val ys = pts.map { it.y } + 0.0
        // Both sides are floored at 60, so a single point or a tiny effect is not blown up to fill
        // the card.
        val w = (xs.max() - xs.min()).coerceAtLeast(60.0)
        val h = (ys.max() - ys.min()).coerceAtLeast(60.0)
        // For example, a 160×80 box gives z = 64 / 160 = 0.4. A 30×20 box is floored to 60 on both
        // sides, giving 64 / 60 ≈ 1.07. The zoom is never more than 1.2.
        val z = minOf(1.2, 64.0 / maxOf(w, h))
        Triple(z, (xs.max() + xs.min()) / 2,
            (ys.max() + ys.min()) / 2)
    }
    // A highlighted card gets a 2 dp accent border; any other card gets a 1 dp line border. A long
    // press opens the menu and a tap applies the effect.
    androidx.compose.foundation.layout.Column(
        Modifier.padding(end = 8.dp).width(84.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(if (highlighted) 2.dp else 1.dp,
                if (highlighted) Ui.accent else Ui.line, RoundedCornerShape(10.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF15141B))) {
            // The frame advances twice per tick and wraps at the loop length. For example, at tick
            // 50 with fc = 72, the frame is 100 % 72 = 28. At 12 ticks a second, this plays 24
            // effect frames a second.
            val plan = RenderPlan.build(pix, pix.scenes.first(),
                (animFrame * 2) % fc,
                AppSettings.particles(RenderOptions(false)))
            // norm.first is the zoom for a 72-unit box. Multiplying by minDimension / 72 turns it
            // into pixels. On a 72 dp canvas of 198 px, s = z × 2.75.
            val s = (norm.first * size.minDimension / 72f).toFloat()
            // In a DrawScope, the last transform listed is applied to the content first. So the
            // effect's centre, at (200 + cx, 300 + cy), moves to the origin, is then scaled, and
            // finally lands at the canvas centre.
            withTransform({
                translate(size.width / 2, size.height / 2)
                scale(s, s, Offset.Zero)
                translate((-200 - norm.second).toFloat(), (-300 - norm.third).toFloat())
            }) {
                with(ComposeRenderer) { drawPlan(plan, bitmaps) }
            }
        }
        // Long titles are cut to one line with an ellipsis to fit the 84 dp card.
        Text(title, color = Ui.text, fontSize = 11.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        // The menu slot comes last inside the card's column, so a dropdown opens from the card.
        menu()
    }
}

/** Полноэкранный конструктор эффекта: собственный миниатюрный редактор поверх
 *  модалки, панель «Частицы» своего Editor-а, живое превью с управлением
 *  временем, сохранение в «Мои частицы», применение и закрытие. */
@Composable
fun ParticleConstructor(
    vm: WorkspaceViewModel,
    req: WorkspaceViewModel.ConstructorRequest,
    onClose: () -> Unit,
) {
    // The main document's frame rate is used for the sandbox document, for the loop length and for
    // the playback delay.
    val fps = vm.state.doc.fps
    // Свой Editor на одном эффекте, в точке (400, 420) сцены 800×600.
    val sub = remember(req) {
        // The effect's own affine is reset before placement, so the only transform is the move to
        // (400, 420) in an 800×600 scene. The editor is recreated whenever req changes, which
        // drops any edits made to the previous request.
        Editor(previewDoc(req.effect.copy(affine = Affine.IDENTITY),
            req.symbols, req.media, 800, 600, fps, Vec2(400.0, 420.0))).apply {
            sandbox = true
            // "fx" is the id previewDoc gives the effect, so the effect starts selected.
            select(setOf("fx"))
        }
    }
    // This starts from the editor's state at creation. From then on, the listener below pushes
    // each new state, and every read of subState.value recomposes on change.
    val subState = remember(req) { androidx.compose.runtime.mutableStateOf(sub.state) }
    // Keyed on sub, so when a new editor is created the listener moves to it. onDispose detaches
    // the listener from the discarded editor.
    androidx.compose.runtime.DisposableEffect(sub) {
        sub.listener = { subState.value = it }
        onDispose { sub.listener = null }
    }
    val bitmaps = rememberBitmaps(req.media, req.files)

    // Управление временем живое: Пуск/Пауза/Сброс.
    val frame = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Playback starts running as soon as the builder opens.
    val playing = remember { androidx.compose.runtime.mutableStateOf(true) }
    // The index matches the order of the background labels and of the colour branches below.
    val bgMode = remember { androidx.compose.runtime.mutableIntStateOf(0) } // 0 dark 1 light 2 green
    // The typed name resets to the request's name whenever req changes.
    val name = remember(req) { androidx.compose.runtime.mutableStateOf(req.name) }

    // The single selected element is used if it is a particle element. With no selection, several
    // selected elements, or a non-particle selection, the first particle element is used instead.
    // That first() throws if the document has no particle element at all. The value is recomputed
    // on every recomposition.
    val editedEffect = (subState.value.selection.singleOrNull()
        ?.let { id -> sub.currentElements().firstOrNull { it.id == id } as? ParticleElement }
        ?: sub.currentElements().filterIsInstance<ParticleElement>().first())
    // This is the loop length shown in the frame counter and used as the wrap point for playback.
    val fc = loopFrames(editedEffect, fps)

    // The effect restarts whenever playing, fps or the loop length changes. When paused, the while condition is
    // false at once, so the coroutine ends and frame keeps its value. For example, at 24 fps the
    // delay is 1000 / 24 = 41 ms. maxOf keeps the divisor at 1 or more when fps is 0.
    androidx.compose.runtime.LaunchedEffect(playing.value, fps, fc) {
        // Бесконечная петля: после последнего кадра — снова первый.
        while (playing.value) {
            kotlinx.coroutines.delay(1000L / maxOf(fps, 1))
            frame.intValue = (frame.intValue + 1) % fc
        }
    }
    // Выделение должно быть всегда: если его сбросили, возвращаем эффект.
    androidx.compose.runtime.LaunchedEffect(subState.value.selection) {
        // A cleared selection is replaced with the effect's id, so the panel and editedEffect
        // always see it selected.
        if (subState.value.selection.isEmpty()) sub.select(setOf("fx"))
    }

    // With the platform default width turned off, the dialog can fill the whole screen.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onClose,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Focus is requested once, when the dialog first composes. onPreviewKeyEvent passes every
        // key to the sandbox editor, and handleKey's Boolean result decides whether the key is
        // consumed.
        val focus = remember { androidx.compose.ui.focus.FocusRequester() }
        androidx.compose.runtime.LaunchedEffect(Unit) { focus.requestFocus() }
        Column(
            Modifier.fillMaxSize().background(Ui.bg)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { sub.handleKey(it) },
        ) {
            // Шапка: Undo/Redo, имя, сохранение и закрытие.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(L("Particle builder", "Конструктор частиц"), color = Ui.text, fontSize = 16.sp,
                    modifier = Modifier.padding(end = 12.dp))
                // Undo and redo act only on the sandbox editor's history. Their enabled state
                // comes from the mirrored state.
                app.dalririx.ui.icons.IconAction(app.dalririx.ui.icons.AnixIcons.undo, L("Undo", "Отменить"),
                    enabled = subState.value.canUndo, onClick = { sub.undo() })
                app.dalririx.ui.icons.IconAction(app.dalririx.ui.icons.AnixIcons.redo, L("Repeat", "Повторить"),
                    enabled = subState.value.canRedo, onClick = { sub.redo() })
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(name.value, { name.value = it }, singleLine = true,
                    modifier = Modifier.width(220.dp), label = { nameFieldLabel() })
                Spacer(Modifier.weight(1f))
                // This runs only if proOr allows MY_PARTICLES. It packs the sandbox document with
                // the request's files and the edited effect, reset to id "fx" and the identity
                // affine. A blank trimmed name is saved as "Effect", and req.myId is passed along
                // to the save.
                TextButton(onClick = {
                    if (proOr(ProFeature.MY_PARTICLES)) {
                        val (item, files) = PackFormat.particlesItem(
                            AnixFormat.Project(subState.value.doc, req.files),
                            editedEffect.copy(id = "fx", affine = Affine.IDENTITY),
                            name.value) { req.files[it.file] }
                        MyParticles.save(name.value.trim().ifEmpty { L("Effect", "Эффект") }, item, files,
                            req.myId)
                        vm.editor.showMessage(
                            L("Saved to My particles", "Сохранено в «Мои частицы»"))
                    }
                }) { saveToMyButtonText() }
                // This uses the same packing, gated by PARTICLE_CONSTRUCTOR. It hands the packed
                // effect, symbols, media and files to vm.useEffect and then closes. If the gate
                // refuses, nothing happens and the builder stays open.
                TextButton(onClick = {
                    if (proOr(ProFeature.PARTICLE_CONSTRUCTOR)) {
                        val (item, files) = PackFormat.particlesItem(
                            AnixFormat.Project(subState.value.doc, req.files),
                            editedEffect.copy(id = "fx", affine = Affine.IDENTITY),
                            name.value) { req.files[it.file] }
                        vm.useEffect(item.effect, item.symbols, item.media, files)
                        onClose()
                    }
                }) { ApplyTargetLabel(vm)(this) }
                // Closes the builder without packing anything or passing anything to vm.
                TextButton(onClick = onClose) { closeButtonText() }
            }
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Превью с таймлайном и фоном на выбор.
                Column(Modifier.weight(1f).fillMaxHeight().padding(8.dp)) {
                    // Mode 0 and mode 1 have their own colours; every other value falls to the
                    // last branch.
                    val bg = Color(when (bgMode.intValue) {
                        0 -> 0xFF15141B
                        1 -> 0xFFEDECF2
                        else -> 0xFF3A6B4A
                    })
                    Canvas(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(bg)) {
                        // The plan is rebuilt on every draw from the sandbox document's first
                        // scene at the current playback frame.
                        val plan = RenderPlan.build(subState.value.doc,
                            subState.value.doc.scenes.first(), frame.intValue,
                            AppSettings.particles(RenderOptions(false)))
                        // The scene is fitted whole and centred. For example, a 1200×600 canvas
                        // gives s = min(1.5, 1.0) = 1.0, with a horizontal offset of (1200 − 800)
                        // / 2 = 200 and no vertical offset.
                        val s = kotlin.math.min(size.width / 800f, size.height / 600f)
                        withTransform({
                            translate((size.width - 800 * s) / 2, (size.height - 600 * s) / 2)
                            scale(s, s, Offset.Zero)
                        }) {
                            with(ComposeRenderer) { drawPlan(plan, bitmaps) }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Toggling playing restarts the playback effect above, which either
                        // resumes the loop or lets it end.
                        TextButton(onClick = { playing.value = !playing.value }) {
                            PlayPauseLabel(playing)(this)
                        }
                        // Reset only moves back to frame 0; playback keeps whatever state it was
                        // in.
                        TextButton(onClick = { frame.intValue = 0 }) {
                            frameResetText()
                        }
                        // The counter is shown one-based: frame 0 appears as "1 / fc".
                        Text("${frame.intValue + 1} / ${fc}", color = Ui.muted, fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp))
                        Spacer(Modifier.weight(1f))
                        val labels = listOf(L("Dark", "Тёмный"), L("Light", "Светлый"), L("Green", "Зелёный"))
                        labels.forEachIndexed { i, lab ->
                            Chip(lab, bgMode.intValue == i) { bgMode.intValue = i }
                        }
                    }
                }
                // Панель «Частицы» своего Editor-а.
                Box(Modifier.width(380.dp).fillMaxHeight().background(Ui.panel)
                    .padding(10.dp)) {
                    // The panel works on the sandbox editor and its mirrored state. Its callback
                    // sends vm.drawFromConstructor three things: a copy of req holding the
                    // normalised edited effect, the sandbox library's current symbols and media,
                    // and the typed name; then the sandbox's particlePart; and then the callback's
                    // own argument.
                    ParticlesPanel(vm, true, sub, subState.value, true) {
                        vm.drawFromConstructor(
                            req.copy(editedEffect.copy(id = "fx", affine = Affine.IDENTITY),
                                subState.value.doc.library.symbols, subState.value.doc.library.media,
                                name = name.value),
                            subState.value.particlePart, it)
                    }
                }
            }
        }
    }
}

/** Диалог сохранения эффекта из редактора в «Мои частицы». */
@Composable
fun SaveToMyDialog(vm: WorkspaceViewModel) {
    // Returning early drops the remembered name while the flag is off. So each time the dialog
    // opens, the name starts again from the current effect's title.
    if (!vm.askSaveToMy) return
    val name = remember { androidx.compose.runtime.mutableStateOf(
        vm.emitterTitle(vm.currentEffect())) }
    // The flag is cleared even when proOr refuses, so confirm always closes the dialog. Saving
    // happens only when the gate passes, and a blank trimmed name is saved as "Effect".
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { vm.askSaveToMy = false },
        confirmButton = { TextButton(onClick = {
            if (proOr(ProFeature.MY_PARTICLES))
                vm.saveToMy(name.value.trim().ifEmpty { L("Effect", "Эффект") })
            vm.askSaveToMy = false
        }) { saveDialogConfirmText() } },
        dismissButton = { TextButton(onClick = { vm.askSaveToMy = false }) { saveDialogCancelText() } },
        title = { saveDialogTitleText() },
        text = { androidx.compose.material3.OutlinedTextField(
            name.value, { name.value = it }, singleLine = true) },
    )
}

// Button, title and field texts of the gallery, the builder and the save dialog.
@Composable private fun renameConfirmText() = Text(L("Rename", "Переименовать"))
@Composable private fun renameCancelText() = Text(L("Cancel", "Отмена"))
@Composable private fun renameTitleText() = Text(L("Rename the effect", "Переименовать эффект"))
@Composable private fun nameFieldLabel() = Text(L("Effect name", "Имя эффекта"))
@Composable private fun saveToMyButtonText() = Text(L("Save to My particles", "Сохранить в «Мои частицы»"))
@Composable private fun closeButtonText() = Text(L("Close", "Закрыть"))
@Composable private fun frameResetText() = Text(L("Reset", "Сначала"))
@Composable private fun saveDialogConfirmText() = Text(L("Save", "Сохранить"))
@Composable private fun saveDialogCancelText() = Text(L("Cancel", "Отмена"))
@Composable private fun saveDialogTitleText() = Text(L("Save to My particles", "Сохранить в «Мои частицы»"))
