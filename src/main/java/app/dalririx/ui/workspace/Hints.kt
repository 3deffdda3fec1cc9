/*
 * Defines two guided tours as lists of Hint steps, one for the workspace and one for the home
 * screen, and a Compose overlay that walks through either of them. Any element can mark itself
 * with hintTarget, which stores its window bounds in HintTargets.rects under a string key; each
 * Hint names one of those keys, or null for a step with no target. HintsOverlay reads the current
 * step from HintsState, moves the target's window rect into its own local space, and darkens
 * everything except a rounded hole around the target. It also shows a bubble with the title, a
 * counter, the text and the Skip, Back and Next buttons. bubblePlacement places that bubble on the
 * side of the target with the most free room and then clamps it inside the overlay. HINTS and
 * HOME_HINTS are getters, so each read builds a new list. Several steps share a key such as
 * "tools" and so light up the same element.
 */
package app.dalririx.ui.workspace

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dalririx.core.i18n.L
import app.dalririx.ui.theme.Ui

/** Records this element's window bounds under [key], for the hints overlay. */
fun Modifier.hintTarget(key: String): Modifier =
    onGloballyPositioned { HintTargets.rects[key] = it.boundsInWindow() }

/** The workspace guide. */
val HINTS: List<Hint> get() = listOf(
    Hint("stage", L("Canvas", "Холст"),
        L("This is the stage. Two fingers move, zoom and rotate the canvas. If you draw with a stylus, a finger moves the canvas instead of drawing. The Hand tool fits the stage back on screen.",
          "Это сцена. Два пальца двигают, приближают и поворачивают холст. Если рисуете стилусом, палец не рисует, а двигает холст. Инструмент «Рука» возвращает сцену на экран кнопкой «Вписать сцену».")),
    Hint("tools", L("Tools", "Инструменты"),
        L("All tools are here. Tap the active tool again to open all its settings. Long-press any button to see its name. “More” at the bottom lets you reorder and hide tools.",
          "Здесь все инструменты. Нажмите на активный инструмент ещё раз, чтобы открыть все его настройки. Долгое нажатие на любую кнопку покажет её название. «Ещё» внизу настраивает панель: порядок и видимость инструментов.")),
    Hint("tools", L("Drawing", "Рисование"),
        L("Brush draws strokes that become fills. Outline draws lines. Line, Rectangle and Ellipse make shapes. Eraser erases, Fill paints closed areas, Width changes line thickness, Text adds text.",
          "«Кисть» рисует мазком, и мазок становится заливкой. «Контур» рисует линии. «Линия», «Прямоуг.» и «Эллипс» строят фигуры. «Ластик» стирает, «Заливка» красит замкнутые области, «Ширина» меняет толщину линии, «Текст» добавляет надписи.")),
    Hint("tools", L("Selection", "Выделение"),
        L("Select picks and moves objects, Points edits the points of a line, Lasso selects any shape, Transform rotates and resizes. The selection bar at the bottom of the stage copies, cuts, recolors and makes symbols.",
          "«Выдел.» выбирает и двигает объекты, «Точки» правит точки линии, «Лассо» выделяет произвольной обводкой, «Преобр.» поворачивает и меняет размер. Панель выделения внизу сцены копирует, вырезает, перекрашивает и делает символы.")),
    Hint("strip", L("Quick settings", "Быстрые настройки"),
        L("The bar above the stage shows the main settings of the current tool: size, smoothing, presets. It can be hidden and shown with its button.",
          "Полоса над сценой показывает главные настройки текущего инструмента: размер, сглаживание, заготовки. Её можно скрыть и показать своей кнопкой.")),
    Hint("panels", L("Panels", "Панели"),
        L("Tool holds all tool settings, Color the palette and gradients, Properties the settings of the selected object, layer and frame, Library the symbols. Long-press the workspace button in the top bar to move panels left, right or down.",
          "«Инструмент» хранит все настройки инструмента, «Цвет» палитру и градиенты, «Свойства» настройки выделенного объекта, слоя и кадра, «Библиотека» символы. Долгое нажатие на кнопку рабочей области в верхней полосе переставляет панели слева, справа или снизу.")),
    Hint("timeline", L("Layers and timeline", "Слои и шкала"),
        L("Rows are layers, columns are frames. The eye hides a layer, the lock protects it. The layer menu adds special layers: mask, guide, camera, rig. Tap the name of the selected layer for its properties. Drag the strip on the timeline edge to make it taller or shorter.",
          "Строки это слои, столбцы это кадры. Глаз прячет слой, замок защищает его от правки. Меню слоёв добавляет особые слои: маску, направляющую, камеру, риг. Нажмите на имя выбранного слоя, чтобы открыть его свойства. Потяните за полоску на краю шкалы, чтобы сделать её выше или ниже.")),
    Hint("timeline", L("Keys and animation", "Ключи и анимация"),
        L("A key is a frame where the drawing changes. Key copies the drawing, Blank starts empty, Frame extends. Between two keys choose Animation: motion moves objects, shape morphs drawings. Easing is in Properties, Frame tab.",
          "Ключ это кадр, где рисунок меняется. «Ключ» копирует рисунок, «Пустой» начинает с чистого, «Кадр» продлевает. Между двумя ключами выберите «Анимация»: движения двигает объекты, формы превращает рисунки. Сглаживание в «Свойствах», вкладка «Кадр».")),
    Hint("topbar", L("Playback", "Воспроизведение"),
        L("Play shows the animation. Onion skin shows neighbouring frames faintly so you can draw the next one. Undo and Redo are here too; Ctrl+Z and Ctrl+Y work with a keyboard.",
          "«Воспроизвести» показывает анимацию. «Луковая кожа» бледно показывает соседние кадры, по ним удобно рисовать следующий. Здесь же «Отменить» и «Повторить», с клавиатурой работают Ctrl+Z и Ctrl+Y.")),
    Hint("tools", L("Symbols", "Символы"),
        L("Select a drawing and tap To symbol: it becomes a reusable piece. Copies can differ in size and rotation, editing the symbol changes all of them. Double tap opens a symbol.",
          "Выделите рисунок и нажмите «В символ»: он станет деталью, которую можно ставить много раз. Копии могут отличаться размером и поворотом, а правка символа меняет их все. Двойное нажатие открывает символ.")),
    Hint("panels", L("Sprites", "Спрайты"),
        L("A sprite is a ready piece of animation you save once and place into any project. Select a folder or layers, open the Other layers menu and tap Create a sprite. The Sprites tab keeps them: tap to place, hold for more. Packs gather sprites, effects and lights into one file with a cover to share. Free: 5 sprites.",
          "Спрайт это готовый кусочек анимации, который сохраняют один раз и ставят в любой проект. Выделите папку или слои, откройте меню «Другие слои» и нажмите «Создать спрайт». Они лежат во вкладке «Спрайты»: нажатие ставит, удержание открывает меню. Паки собирают спрайты, эффекты и свет в один файл с обложкой, чтобы делиться. Бесплатно 5 спрайтов.")),
    Hint("tools", L("Bones and pins", "Кости и булавки"),
        L("Bone joins symbols into a rig: drag from one part to the next, then bend joints and store poses on keys. Pin bends a drawing around pins without redrawing it.",
          "«Кость» соединяет символы в риг: протяните от одной части к следующей, потом гните суставы и сохраняйте позы на ключах. «Булавка» гнёт рисунок вокруг булавок без перерисовки.")),
    Hint("tools", L("Camera", "Камера"),
        L("Add a camera layer from the layer menu. The camera frame is drawn over the stage; the Camera tool moves, zooms and rotates it. Layer depth gives parallax. “View through camera” shows the frame as it will be exported, with blur and other effects.",
          "Слой камеры добавляется в меню слоёв. Рамка камеры видна поверх сцены, инструмент «Камера» двигает, приближает и поворачивает её. Глубина слоёв даёт объём при движении. «Вид через камеру» показывает кадр как в экспорте, с размытием и другими эффектами.")),
    Hint("tools", L("Particles and light", "Частицы и свет"),
        L("Particles place fire, smoke, sparks, snow and your own effects; the builder makes new ones. Light places a lamp, sun or spotlight and lights only the targets you choose.",
          "«Частицы» ставят огонь, дым, искры, снег и ваши эффекты, конструктор создаёт новые. «Свет» ставит лампу, солнце или прожектор и освещает только выбранные цели.")),
    Hint("topbar", L("Export and saving", "Экспорт и сохранение"),
        L("Export in the top bar makes a video, GIF, PNG frames or a project file. The project saves itself while you work.",
          "«Экспорт» в верхней полосе делает видео, GIF, кадры PNG или файл проекта. Проект сохраняется сам, пока вы работаете.")),
    Hint(null, L("Examples and help", "Примеры и справка"),
        L("On the home screen, the Examples tab has finished scenes with tips inside, and Help explains everything in detail. This tour can be shown again from Help.",
          "На главном экране во вкладке «Примеры» есть готовые сцены с подсказками внутри, а «Справка» рассказывает обо всём подробно. Этот показ можно повторить из «Справки».")),
)

/** The guide for the home screen. Its targets are the side menu and its
 *  "nav-" buttons. */
val HOME_HINTS: List<Hint> get() = listOf(
    Hint("rail", L("The side menu", "Боковое меню"),
        L("This bar on the left is the main menu. If the screen is low, it scrolls: swipe it up and down to reach the sections below.",
          "Эта полоса слева главное меню. Если экран невысокий, она листается: проведите по ней вверх и вниз, чтобы добраться до разделов ниже.")),
    Hint("nav-SETTINGS", L("Settings", "Настройки"),
        L("Language, theme, autosave, drawing comfort, defaults for new projects and export, storage. They are always at the top.",
          "Язык, тема, автосохранение, удобство рисования, значения для новых проектов и экспорта, память. Они всегда сверху.")),
    Hint("nav-CONTEST", L("Contest", "Конкурс"),
        L("Send one of your projects to the contest. Needs an account with Pro. You get a six-digit code to confirm your entry. Dates and rules are on this page.",
          "Отправьте на конкурс один из своих проектов. Нужен аккаунт с Pro. Вы получите шестизначный код участника. Сроки и правила на этой странице.")),
    Hint("nav-PROJECTS", L("Projects", "Проекты"),
        L("All your projects live here, on the device. Create one with New project, tap a card to open it, and use the card menu to rename, duplicate or delete.",
          "Здесь все ваши проекты, на устройстве. Создайте новый кнопкой «Новый проект», нажмите на карточку, чтобы открыть, а в меню карточки можно переименовать, дублировать или удалить.")),
    Hint("nav-LEARN", L("Examples", "Примеры"),
        L("Finished scenes with tips inside: a torch with fire, a stickman on bones, layers with a camera and sprites. They open as copies, so change anything.",
          "Готовые сцены с подсказками внутри: факел с огнём, стикман на костях, слои с камерой и спрайты. Они открываются копиями, поэтому меняйте что угодно.")),
    Hint("nav-OPEN", L("Open", "Открыть"),
        L("Opens a file from the device: a project, a project from another program, or a pack of sprites, effects and lights.",
          "Открывает файл с устройства: проект, проект из другой программы или пак со спрайтами, эффектами и светом.")),
    Hint("nav-ACCOUNT", L("Account", "Аккаунт"),
        L("Sign in and activate Pro here; up to two devices. The program works without an account, and projects never depend on it.",
          "Здесь входят в аккаунт и включают Pro; до двух устройств. Программа работает и без аккаунта, а проекты от него не зависят.")),
    Hint("nav-NEWS", L("News", "Новости"),
        L("News from the site and a note when a new version is out. A dot on the button means there is something unread. Checking happens quietly every few hours and can be turned off in Settings.",
          "Новости с сайта и сообщение о том, что вышла новая версия. Точка на кнопке значит, что есть непрочитанное. Проверка идёт тихо раз в несколько часов и выключается в «Настройках».")),
    Hint("nav-HELP", L("Help and the guide", "Справка и руководство"),
        L("The full guide is here: every section of the menu, the workshop, sprites and packs, export, what is free and what is Pro. If you do not see this button, swipe the side menu up. Tips can be shown again from this page.",
          "Здесь полное руководство: все разделы меню, мастерская, спрайты и паки, экспорт, что бесплатно и что в Pro. Если этой кнопки не видно, проведите по боковому меню вверх. Подсказки можно показать снова с этой страницы.")),
    Hint(null, L("Ready to start", "Можно начинать"),
        L("Tap New project in the Projects section, or open an example first. Good luck!",
          "Нажмите «Новый проект» в разделе «Проекты» или сначала откройте пример. Удачи!")),
)

/** The shade around the current step: a dark scrim, the lit target with a
 *  border, and a bubble with the text and the navigation. Taps outside the
 *  bubble are swallowed; Skip, Back and Next are on the bubble. */
@Composable
fun HintsOverlay(hints: HintsState, modifier: Modifier) {
    // The list and the index both come from HintsState on every recomposition. Nothing is cached
    // here, so a change to either one is picked up on the next pass.
    val steps = hints.hints
    val step = hints.step
    // Any index outside 0 until steps.size, such as -1 or steps.size, renders nothing at all. In
    // that case there is no scrim and no tap-swallowing Box, so touches reach the content
    // underneath.
    if (step < 0 || step >= steps.size) return
    // From here on the step is known to be a valid index, so this lookup cannot go out of range.
    val hint = steps[step]
    // Target rects are in window coordinates; shift them by the overlay's own
    // window position into its local space.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The stored rect is in window coordinates, so it is shifted by minus the overlay's window
    // origin. For example, a target at window (100, 300) under an overlay whose window top-left is
    // (0, 80) becomes local (100, 220). A null key, or a key that has no rect yet because that
    // element was never positioned, yields null: there is no hole and the bubble is centred. On
    // the first pass origin is still zero, and the onGloballyPositioned below updates it, which
    // recomposes with the corrected rect.
    val target = hint.target?.let { key -> HintTargets.rects[key]?.translate(-origin.x, -origin.y) }
    // The colour is read once during composition and captured by both the Canvas draw lambda and
    // the bubble's border, title and Next label.
    val accent = Ui.accent

    // The Box covers the whole overlay, and its clickable has an empty onClick and no indication.
    // It consumes every tap that the bubble does not handle, so the workspace underneath cannot be
    // used while a step is shown. It also reports the overlay's own window origin for the
    // conversion above.
    Box(
        modifier.fillMaxSize()
            .onGloballyPositioned { origin = it.boundsInWindow().topLeft }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, onClick = {}
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Shade with the current target cut out.
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            // Semi-transparent black covers the entire overlay first. The hole is then erased from
            // this layer, which is why the Canvas uses an Offscreen compositing strategy. Without
            // that separate layer, BlendMode.Clear would act on the pixels already below and show
            // black instead of the target.
            drawRect(Color(0x99000000))
            // Steps with no target, or whose target rect is missing, keep the full scrim with no
            // hole and no border.
            target?.let { rect ->
                val pad = 6.dp.toPx()
                // The 6dp pad is added on every side of the target. At density 2 it is 12px, so a
                // 40×40 px button gets a 64×64 px hole.
                val r = CornerRadius(12.dp.toPx())
                // The 12dp corner radius is shared by the cleared hole and the border, so the two
                // outlines match exactly.
                val hole = rect.inflate(pad)
                // With BlendMode.Clear the source colour is ignored and the rounded area becomes
                // fully transparent. The stroke is drawn afterwards over the same rect, so it
                // straddles the hole's edge: half of its 3dp width falls inside the lit area.
                drawRoundRect(
                    Color.Black, hole.topLeft, hole.size,
                    cornerRadius = r, blendMode = BlendMode.Clear
                )
                // A border in the accent colour around the hole.
                drawRoundRect(
                    accent, hole.topLeft, hole.size,
                    cornerRadius = r, style = Stroke(3.dp.toPx())
                )
            }
        }

        // Swipe sideways on the bubble to step forward or back.
        val drag = remember(step) { mutableStateOf(0f) }

        // The bubble, placed against the target and clamped inside.
        Layout(measurePolicy = remember(target) { bubblePlacement(target) },
            content = {
                Column(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Ui.panelRaised)
                        .border(1.dp, accent, RoundedCornerShape(14.dp))
                        .pointerInput(step) {
                            // Horizontal drag deltas are summed into drag. When the finger lifts,
                            // the total decides the action, and the total is reset to zero
                            // whatever the outcome. The threshold is 60 raw pixels, not dp, so the
                            // physical distance needed depends on screen density. Both the
                            // detector and the accumulator are keyed on step, so a step change
                            // starts each with a fresh zero.
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    when {
                                        // A leftward swipe with a total below -60, for example
                                        // -75, moves forward. This is the same call the Next
                                        // button makes.
                                        drag.value < -60f -> hints.next()
                                        // A rightward swipe with a total above 60 goes back.
                                        // Totals from -60 through 60 inclusive do nothing, so
                                        // short or sloppy drags are ignored.
                                        drag.value > 60f -> hints.back()
                                    }
                                    drag.value = 0f
                                },
                                onHorizontalDrag = { _, amount -> drag.value += amount }
                            )
                        }
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // In the header row the title takes all the leftover width through weight(1f).
                    // A long title therefore wraps instead of pushing the counter off the bubble.
                    Row {
                        // The title uses the accent colour, which ties it visually to the border
                        // around the lit target.
                        Text(
                            hint.title, color = accent, fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
                        )
                        // The counter is one-based: step index 2 of 16 hints shows "3 / 16".
                        Text(
                            "${step + 1} / ${steps.size}", color = Ui.dim,
                            fontSize = 12.sp
                        )
                    }
                    // Scrollable body, so text that does not fit stays readable instead
                    // of clipping.
                    Column(
                        Modifier.heightIn(max = 180.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(top = 6.dp)
                    ) {
                        // The body text sits in a column capped at 180dp and made scrollable, so a
                        // long hint scrolls within that height. Because the cap also limits the
                        // bubble's height, it helps the bubble fit beside its target.
                        Text(
                            hint.text, color = Ui.text,
                            fontSize = 13.sp
                        )
                    }
                    // The button row fills the bubble's width, so the spacer below can push the
                    // navigation buttons to the right edge.
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                        // Skip calls finish() from any step, including the first and the last.
                        TextButton({ hints.finish() }) {
                            // The label is dimmed so that Skip reads as secondary to Next.
                            Text(
                                L("Skip", "Пропустить"), color = Ui.dim,
                                fontSize = 12.sp
                            )
                        }
                        // The spacer takes all free width: Skip stays at the left, and Back and
                        // Next sit together at the right.
                        Spacer(Modifier.weight(1f))
                        // Back is composed only after the first step. On step 0 the row holds just
                        // Skip and Next, and the layout moves accordingly.
                        if (step > 0) TextButton({ hints.back() }) {
                            Text(L("Back", "Назад"), color = Ui.dim)
                        }
                        // Next is always present and always calls next(), including on the last
                        // step where its label changes. Whatever follows the last step is decided
                        // by HintsState.
                        TextButton({ hints.next() }) {
                            // The label is chosen by comparing step with the last index. With 10
                            // hints, step 9 shows "Got it" and steps 0 to 8 show "Next".
                            Text(
                                L(
                                    if (step == steps.size - 1) "Got it" else "Next",
                                    if (step == steps.size - 1) "Понятно" else "Далее"
                                ), color = accent
                            )
                        }
                    }
                }
            })
    }
}

/** The bubble sizes itself to fit its text but stays inside the screen, and sits
 *  beside its target on the side with the most room, or centred without one. */
private fun bubblePlacement(target: Rect?): MeasurePolicy = object : MeasurePolicy {
    // Measurement depends only on the target rect. The policy is remembered per target, so it is
    // rebuilt whenever the step's target or the overlay origin changes.
    override fun MeasureScope.measure(
        measurables: List<Measurable>, constraints: Constraints
    ): MeasureResult {
        // The 12dp margin does two jobs: it is the gap between the bubble and its target, and the
        // minimum distance from every edge of the overlay.
        val pad = 12.dp.roundToPx()
        // The width cap works like this. At density 2, 380dp is 760px and pad is 24px. On a 600px
        // overlay the width is min(760, 600 - 48) = 552. On a 1200px overlay it stays 760. Below
        // 48px the difference goes negative and is raised to 1.
        val maxW = constraints.maxWidth
        // At most 380dp wide, and never wider than the screen minus its margins.
        val width = 380.dp.roundToPx().coerceAtMost(maxW - 2 * pad).coerceAtLeast(1)
        // Only the first child is measured, which is the single Column built in HintsOverlay. The
        // minimums are zero, so the bubble wraps its content up to the given width and up to the
        // height minus both margins.
        val bubble = measurables[0].measure(
            Constraints(
                maxWidth = width,
                maxHeight = (constraints.maxHeight - 2 * pad).coerceAtLeast(1)
            )
        )
        // W and H are the full size the Box offers. The layout reports exactly that size, so the
        // bubble's coordinates share the same local space as the target rect.
        val W = constraints.maxWidth
        // H bounds both the vertical placement choice and the clamp below.
        val H = constraints.maxHeight

        // Without a target, integer division centres the bubble. A 500×300 bubble in a 1000×800
        // overlay lands at (250, 250).
        val pos = if (target == null) (W - bubble.width) / 2 to (H - bubble.height) / 2
        else {
            // This compares the free space on the left, right, top and bottom of the target, and
            // maxBy keeps the first entry on a tie, in the order L, R, T, B. For example, with
            // W=1000, H=800 and a target spanning x 100..300 and y 400..500, the spaces are L 100,
            // R 700, T 400 and B 300, so R wins.
            val pick = listOf(
                "L" to target.left, "R" to W - target.right,
                "T" to target.top, "B" to H - target.bottom
            ).maxBy { it.second }.first
            // Left and right placements centre the bubble vertically on the target. Top and bottom
            // placements centre it horizontally, with the pad as the gap. Whether the bubble
            // actually fits in the chosen space is not checked here; the clamp below keeps it
            // inside the overlay.
            when (pick) {
                "R" -> (target.right.toInt() + pad) to (target.center.y.toInt() - bubble.height / 2)
                "L" -> (target.left.toInt() - bubble.width - pad) to (target.center.y.toInt() - bubble.height / 2)
                "T" -> (target.center.x.toInt() - bubble.width / 2) to (target.top.toInt() - bubble.height - pad)
                else -> (target.center.x.toInt() - bubble.width / 2) to (target.bottom.toInt() + pad)
            }
        }
        // maxX is the rightmost x that still leaves pad on the right. Raising it to at least pad
        // keeps the range pad..maxX valid even when the bubble is wider than W - 2·pad; otherwise
        // coerceIn would throw because its minimum would exceed its maximum.
        val maxX = (W - bubble.width - pad).coerceAtLeast(pad)
        // maxY follows the same rule vertically. The bubble's height was already limited to H -
        // 2·pad, so this floor matters only on very small overlays.
        val maxY = (H - bubble.height - pad).coerceAtLeast(pad)
        // Continuing the R example with a 500px-wide bubble and pad 24: the proposed x is 300 + 24
        // = 324 and maxX is 1000 - 500 - 24 = 476, so x stays 324. A proposal of -10 would become
        // 24.
        val x = pos.first.coerceIn(pad, maxX)
        // y is clamped the same way. If the centred y is -40 because the target sits near the top,
        // it becomes 24, which keeps the header and buttons on screen.
        val y = pos.second.coerceIn(pad, maxY)
        // The layout fills the whole overlay and places the one bubble at the clamped position.
        // Everything else in this layout stays empty, so the scrim and the hole show through
        // around it.
        return layout(W, H) { bubble.place(x, y) }
    }
}
