/*
 * The Home screen: a side rail with one button per HomeSection (the chosen one is kept in
 * HomeNav), the chosen section beside it, and the home tour drawn over both. The Projects
 * section holds the new-project form and the grid of project cards; Open starts the document
 * picker; Help holds the guide and restarts the tours. All work on files is done by the caller
 * through the callbacks.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.editor.ProFeature
import app.dalririx.core.i18n.L
import app.dalririx.core.learn.Examples
import app.dalririx.data.AppSettings
import app.dalririx.data.NewsFeed
import app.dalririx.data.ProjectInfo
import app.dalririx.data.ProjectRepository
import app.dalririx.ui.icons.AnixIcons
import app.dalririx.ui.theme.BrandMark
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.HINTS
import app.dalririx.ui.workspace.HOME_HINTS
import app.dalririx.ui.workspace.HintsOverlay
import app.dalririx.ui.workspace.HintsState
import app.dalririx.ui.workspace.hintTarget
import java.io.File
import kotlinx.coroutines.launch

/** Rail order: Settings and Contest stay at the top, as the home tour says; the rest follow. */
private val RAIL = listOf(HomeSection.SETTINGS, HomeSection.CONTEST) +
    HomeSection.entries.filter { it != HomeSection.SETTINGS && it != HomeSection.CONTEST }

/**
 * Home. [createStarter] (null while tabs are open) makes a sample project for an empty list;
 * [onClearCache] empties the app's cache for the storage card of Settings.
 */
@Composable
fun HomeScreen(
    projects: List<ProjectInfo>,
    onCreate: (name: String, width: Int, height: Int, fps: Int) -> Unit,
    onOpen: (ProjectInfo) -> Unit,
    onPickFile: () -> Unit,
    onRename: (ProjectInfo, String) -> Unit,
    onDelete: (ProjectInfo) -> Unit,
    onDuplicate: (ProjectInfo) -> Unit,
    loadPreview: (File) -> ByteArray?,
    onRestartHints: () -> Unit,
    homeHints: HintsState,
    onRestartHomeHints: () -> Unit,
    storage: suspend () -> ProjectRepository.Storage,
    createStarter: (suspend () -> Any?)?,
    onOpenExample: (Examples.Example, restart: Boolean) -> Unit,
    hasLearnCopy: (id: String) -> Boolean,
    projectBytes: (ProjectInfo) -> ByteArray?,
    onClearCache: (suspend () -> Unit)? = null,
) {
    // The outer Box stacks the rail-and-section Row and the home tour; the overlay is its last
    // child, so it is drawn over both and can point at any tagged element beneath.
    Box(Modifier.fillMaxSize().background(Ui.bg)) {
        Row(Modifier.fillMaxSize()) {
            // The rail is a fixed 88 dp column that scrolls by itself when the buttons do not fit
            // the height; hintTarget("rail") tags the whole rail so the home tour can point at it.
            Column(
                Modifier.fillMaxHeight().width(88.dp).background(Ui.rail).hintTarget("rail")
                    .verticalScroll(rememberScrollState()).padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandMark(Modifier.size(44.dp).padding(bottom = 6.dp))
                // RAIL fixes the order, so the rail lists Settings and Contest first and every
                // other HomeSection after them in declaration order.
                RAIL.forEach { RailButton(it) }
            }
            // weight(1f) gives the chosen section all the width the rail leaves: a 1280 dp window
            // minus the 88 dp rail leaves 1192 dp before the 20 dp side padding.
            Box(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 20.dp, vertical = 16.dp)) {
                // The content is picked from HomeNav.section, so writing that value, from a rail
                // button or the update banner, is how the screen switches sections; each branch
                // gets only the callbacks that section uses.
                when (HomeNav.section) {
                    HomeSection.PROJECTS -> ProjectsSection(projects, onCreate, onOpen, onRename, onDelete, onDuplicate, loadPreview, createStarter)
                    HomeSection.LEARN -> LearnSection(onOpenExample, hasLearnCopy)
                    HomeSection.OPEN -> OpenSection(onPickFile)
                    HomeSection.ACCOUNT -> AccountSection()
                    HomeSection.NEWS -> NewsSection()
                    HomeSection.HELP -> HelpSection(onRestartHints, onRestartHomeHints)
                    HomeSection.SETTINGS -> SettingsSection(storage, onClearCache)
                    // Contest gets readers that never return null: a project whose bytes cannot be
                    // read throws IllegalStateException with a localized message, and a missing
                    // preview becomes an empty byte array.
                    HomeSection.CONTEST -> ContestSection(
                        projects,
                        { projectBytes(it) ?: throw IllegalStateException(L("Could not read the project.", "Не удалось прочитать проект.")) },
                        { loadPreview(it) ?: ByteArray(0) },
                    )
                }
            }
        }
        // homeHints belongs to the caller, and the Help section restarts it only through
        // onRestartHomeHints.
        HintsOverlay(homeHints, Modifier)
    }
}

/** One rail button; News carries a dot while something is unread. */
@Composable
private fun RailButton(s: HomeSection) {
    // on marks the chosen section and drives the background, the icon variant, the tint and the
    // label colour, all read from HomeNav.section at each composition.
    val on = HomeNav.section == s
    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // ripple follow the 12 dp rounded shape, and the inner vertical padding lies inside the
    // clickable area, so the whole button is tappable. The tag nav-<name>, for example nav-NEWS,
    // lets the tour point at one button.
    Column(
        Modifier.padding(vertical = 3.dp).width(76.dp).clip(RoundedCornerShape(12.dp))
            .background(if (on) Ui.accentSoft else Ui.rail).hintTarget("nav-${s.name}")
            .clickable { HomeNav.section = s }.padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // The chosen button shows AnixIcons.activeOf of its icon in the accent tint; the
            // others show the plain icon in the text colour.
            Icon(if (on) AnixIcons.activeOf(s.icon) else s.icon, null, Modifier.size(22.dp), tint = if (on) Ui.accent else Ui.text)
            // The dot appears only on the News button and only while NewsFeed.hasNew is true.
            if (s == HomeSection.NEWS && NewsFeed.hasNew) {
                // TopEnd plus offset(4, -2) dp puts the 8 dp dot just past the top-right corner of
                // the 22 dp icon.
                Box(Modifier.align(Alignment.TopEnd).offset(4.dp, (-2).dp).size(8.dp).clip(CircleShape).background(Ui.accent))
            }
        }
        // maxLines = 1 keeps every button the same height even when a title is too long for the 76
        // dp width.
        Text(s.title, color = if (on) Ui.accent else Ui.muted, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Heading shared by the sections; SettingsSection uses it too, which is why it is internal rather
 * than private.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = Ui.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The grid holds one full-width header row, then the form or the empty notice when they apply,
 * then one card per project.
 */
@Composable
private fun ProjectsSection(
    projects: List<ProjectInfo>,
    onCreate: (String, Int, Int, Int) -> Unit,
    onOpen: (ProjectInfo) -> Unit,
    onRename: (ProjectInfo, String) -> Unit,
    onDelete: (ProjectInfo) -> Unit,
    onDuplicate: (ProjectInfo) -> Unit,
    loadPreview: (File) -> ByteArray?,
    createStarter: (suspend () -> Any?)?,
) {
    // form switches between the New project button and the form; it is remembered only while this
    // section is composed, so leaving Projects closes the form.
    var form by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so a sample project still being created is cancelled
    // if the section leaves the screen.
    val scope = rememberCoroutineScope()
    // maxLineSpan is the column count of the current row, so items given this span take a whole
    // row at any width.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    // Adaptive(220.dp) fits as many columns of at least 220 dp as the width allows: 700 dp gives 3
    // columns of about 233 dp, and 400 dp gives 1.
    LazyVerticalGrid(GridCells.Adaptive(220.dp), Modifier.fillMaxSize()) {
        item(span = full) {
            Column {
                // The banner's More link jumps to News by writing HomeNav.section, the same value
                // the rail buttons write.
                UpdateBanner(onMore = { HomeNav.section = HomeSection.NEWS })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { SectionTitle(L("Projects", "Проекты")) }
                    // The button hides while the form is open, so only one form exists at a time.
                    if (!form) Button(onClick = { form = true }) { Text(L("New project", "Новый проект")) }
                }
            }
        }
        // The form's onClose sets form back to false, both on Cancel and after Create.
        if (form) item(span = full) { NewProjectForm(onCreate) { form = false } }
        // The empty notice shows only when the list is empty and the form is closed, so it never
        // sits under an open form.
        if (projects.isEmpty() && !form) item(span = full) {
            Column(Modifier.padding(vertical = 16.dp)) {
                Text(L("No projects yet.", "Проектов пока нет."), color = Ui.muted, fontSize = 14.sp)
                // The sample offer appears only when createStarter is non-null; its result is not
                // used here.
                if (createStarter != null) TextButton(onClick = { scope.launch { createStarter() } }) {
                    Text(L("Start with a sample project", "Начать с пробного проекта"))
                }
            }
        }
        // card is built once per composition and then called for each index, with this as the grid
        // item scope.
        val card = ProjectsItem(projects, onOpen, onRename, onDuplicate, onDelete, loadPreview)
        // The arguments are positional: the count; a key per index, built by ProjectsKey from a
        // lambda reading each project's file path; null for the span, so each card takes one cell;
        // and a content type. Keys let the grid keep a card's remembered state with its project
        // when the list changes order.
        items(
            projects.size,
            ProjectsKey({ it.file.path }, projects),
            null,
            ProjectsContentType({ "project" }, projects),
        ) { card(this, it) }
    }
}

/** Name, aspect preset, quality, exact size and frame rate; Create hands them to [onCreate]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NewProjectForm(onCreate: (String, Int, Int, Int) -> Unit, onClose: () -> Unit) {
    // Each field is remembered, so the form keeps what the user typed across recompositions until
    // it is closed.
    var name by remember { mutableStateOf(L("New project", "Новый проект")) }
    var preset by remember { mutableStateOf(PRESETS.first()) }
    var shortSide by remember { mutableIntStateOf(1080) }
    // The size fields start from the first preset at shortSide 1080. For 16:9 the long side is
    // 1080·16/9 = 1920, so width reads "1920" and height "1080". They are MutableState holders,
    // not delegated vars, because the chip rows below receive the holders themselves.
    val width = remember { mutableStateOf(sizeFor(preset, shortSide).first.toString()) }
    val height = remember { mutableStateOf(sizeFor(preset, shortSide).second.toString()) }
    var fps by remember { mutableStateOf(AppSettings.defaultFps.toString()) }
    // A field that is empty or too long for an Int, such as "99999999999", parses as 0, which then
    // fails the range check.
    val w = width.value.toIntOrNull() ?: 0
    val h = height.value.toIntOrNull() ?: 0
    val f = fps.toIntOrNull() ?: 0
    // Create is enabled only for a non-blank name, both sides in 1..8192 and fps in 1..120: 1920,
    // 1080 and 24 pass, while a width of 9000 or 0 fps does not.
    val ok = name.isNotBlank() && w in 1..8192 && h in 1..8192 && f in 1..120
    Column(
        Modifier.fillMaxWidth().padding(vertical = 10.dp).clip(RoundedCornerShape(12.dp)).background(Ui.panel)
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp)).padding(14.dp),
    ) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(L("Name", "Название")) })
        FlowRow(Modifier.padding(top = 8.dp)) { PresetChips(preset, shortSide, width, height) { preset = it } }
        // The custom preset hides the size chips, leaving only the typed width and height.
        if (preset.ratio != "…") FlowRow { SizeChips(w, h, preset, shortSide, width, height) { shortSide = it } }
        Row(Modifier.padding(top = 6.dp)) {
            val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
            // Each keystroke drops non-digits, so a pasted "1,920" becomes "1920" and a minus sign
            // never enters; the same filter guards height and fps.
            OutlinedTextField(width.value, { width.value = it.filter(Char::isDigit) }, Modifier.weight(1f),
                singleLine = true, keyboardOptions = digits, label = { Text(L("Width", "Ширина")) })
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(height.value, { height.value = it.filter(Char::isDigit) }, Modifier.weight(1f),
                singleLine = true, keyboardOptions = digits, label = { Text(L("Height", "Высота")) })
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(fps, { fps = it.filter(Char::isDigit) }, Modifier.weight(1f),
                singleLine = true, keyboardOptions = digits, label = { Text(L("Frames per second", "Кадров в секунду")) })
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text(L("Cancel", "Отмена")) }
            // Create closes the form first, then hands over the trimmed name and the parsed
            // numbers that ok has already checked.
            Button(onClick = { onClose(); onCreate(name.trim(), w, h, f) }, enabled = ok) { Text(L("Create", "Создать")) }
        }
    }
}

@Composable
private fun OpenSection(onPickFile: () -> Unit) {
    Column {
        SectionTitle(L("Open", "Открыть"))
        Text(
            L("Open a file from the device: a project, a project from another program, or a pack of sprites, effects and lights. A project opens as a copy among your projects.",
              "Откройте файл с устройства: проект, проект из другой программы или пак со спрайтами, эффектами и светом. Проект открывается копией среди ваших проектов."),
            color = Ui.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // The section only starts the pick; reading and copying the chosen file is left to the
        // caller.
        Button(onClick = onPickFile) { Text(L("Choose a file", "Выбрать файл")) }
    }
}

@Composable
private fun HelpSection(onRestartHints: () -> Unit, onRestartHomeHints: () -> Unit) {
    // The column scrolls because the guide holds every step of both tours plus each Pro feature.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        SectionTitle(L("Help", "Справка"))
        Text(
            L("The tips walk through the screens step by step. Show them again whenever you like: the Home tips start here at once, the workspace tips the next time a project opens.",
              "Подсказки шаг за шагом проводят по экранам. Их можно показать снова: подсказки главного экрана начнутся сразу, подсказки мастерской при следующем открытии проекта."),
            color = Ui.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // Each button only calls its callback; restarting the Home tour through homeHints is left
        // to the caller.
        TextButton(onClick = onRestartHomeHints) { Text(L("Show the Home tips again", "Показать подсказки главного экрана")) }
        TextButton(onClick = onRestartHints) { Text(L("Show the workspace tips again", "Показать подсказки мастерской")) }
        // The guide: the steps of both tours, then what Pro adds.
        (HOME_HINTS + HINTS).forEach { GuideEntry(it.title, it.text) }
        Text(L("Free and Pro", "Бесплатно и Pro"), color = Ui.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp))
        // The title and text of each ProFeature are read through get() at composition time.
        ProFeature.entries.forEach { GuideEntry(it.title.get(), it.text.get()) }
    }
}

/** One entry of the Help guide: a title and its text. */
@Composable
private fun GuideEntry(title: String, text: String) {
    // GuideEntry emits two Texts with no container, so they stack inside the caller's scrolling
    // Column.
    Text(title, color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
    Text(text, color = Ui.muted, fontSize = 13.sp)
}
