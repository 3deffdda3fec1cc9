/*
 * The Settings section of Home: language, theme, autosave, defaults for new projects and for
 * export, drawing comfort, author and pack licence, news, and the storage the app takes. Every
 * control shows a value of AppSettings (or NewsFeed) and changes it through its setter, which
 * stores it at once. Last come the benchmarks that time lights and particles on this device.
 */
package app.dalririx.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.VideoQuality
import app.dalririx.core.i18n.L
import app.dalririx.core.model.Lightening
import app.dalririx.core.theme.ThemeKind
import app.dalririx.core.theme.ThemePalette
import app.dalririx.core.theme.ThemePreset
import app.dalririx.data.AppSettings
import app.dalririx.data.NewsFeed
import app.dalririx.data.ProjectRepository
import app.dalririx.format.PackFormat
import app.dalririx.render.DrawBenchmark
import app.dalririx.render.LightBenchmark
import app.dalririx.render.ParticleBenchmark
import app.dalririx.ui.theme.Ui
import app.dalririx.ui.workspace.Chip
import app.dalririx.ui.workspace.DropRow
import app.dalririx.ui.workspace.SliderRow
import app.dalririx.ui.workspace.Stepper
import java.util.Locale
import kotlinx.coroutines.launch

/** The colour swatches of the theme card: base and accent. */
private val THEMES = listOf(
    ThemePreset(ThemePalette.DARK.bg, ThemePalette.DARK.accent),
    ThemePreset(0xFF15202B.toInt(), 0xFF4DA3FF.toInt()),
    ThemePreset(0xFF1E1E1E.toInt(), 0xFFFF9F43.toInt()),
    ThemePreset(0xFF1B2420.toInt(), 0xFF3DDC97.toInt()),
    ThemePreset(0xFFF4F1EA.toInt(), 0xFFE0575B.toInt()),
)

/**
 * Each control reads an AppSettings property and writes it back through a setter. The section
 * itself keeps no state, so it shows whatever AppSettings holds at composition.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsSection(storage: suspend () -> ProjectRepository.Storage, onClearCache: (suspend () -> Unit)?) {
    val s = AppSettings
    // widthIn(max = 640.dp) caps the width of the cards on wide screens, and the whole column
    // scrolls as one.
    Column(Modifier.verticalScroll(rememberScrollState()).widthIn(max = 640.dp)) {
        SectionTitle(L("Settings", "Настройки"))
        Group(L("Language", "Язык")) {
            FlowRow {
                // A chip is selected when its code equals s.language, and chooseLanguage receives
                // that code as listed.
                listOf("" to L("System", "Как в системе"), "en" to "English", "ru" to "Русский").forEach { (code, name) ->
                    Chip(name, selected = s.language == code, onClick = { s.chooseLanguage(code) })
                }
            }
        }
        Group(L("Theme", "Тема")) {
            FlowRow {
                // The kind chips and the swatches call setTheme with different named arguments,
                // kind alone or base and accent together, so one choice does not pass the other's
                // values.
                Chip(L("Dark", "Тёмная"), selected = s.themeKind == ThemeKind.DARK, onClick = { s.setTheme(kind = ThemeKind.DARK) })
                Chip(L("Light", "Светлая"), selected = s.themeKind == ThemeKind.LIGHT, onClick = { s.setTheme(kind = ThemeKind.LIGHT) })
            }
            FlowRow(Modifier.padding(top = 6.dp)) {
                THEMES.forEach { pr ->
                    val on = s.themeBase == pr.base && s.themeAccent == pr.accent
                    Row(
                        Modifier.padding(3.dp).clip(CircleShape).border(2.dp, if (on) Ui.accent else Ui.line, CircleShape)
                            .clickable { s.setTheme(base = pr.base, accent = pr.accent) }.padding(6.dp),
                    ) { SettingsSwatch(pr) }
                }
                TextButton(onClick = { s.resetThemeColors() }) { Text(L("Default colours", "Цвета по умолчанию")) }
            }
        }
        Group(L("Saving", "Сохранение")) {
            // The labels come from it / 1000.0, so 1500 reads "1.5 s" and 10000 reads "10.0 s".
            DropRow(L("Autosave after a pause of", "Автосохранение после паузы"), s.autosaveMs,
                listOf(1000, 1500, 3000, 5000, 10000).map { it to L("${it / 1000.0} s", "${it / 1000.0} с") }) { s.setAutosave(it) }
        }
        Group(L("New projects", "Новые проекты")) {
            DropRow(L("Frames per second", "Кадров в секунду"), s.defaultFps, listOf(12, 24, 25, 30, 60).map { it to "$it" }) { s.setFps(it) }
            DropRow(L("Background", "Фон"), s.newBackground,
                listOf(-1 to L("White", "Белый"), 0xFF000000.toInt() to L("Black", "Чёрный"))) { s.setBackground(it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Onion skin: frames before / after", "Луковая кожа: кадров до / после"), Modifier.weight(1f), color = Ui.muted, fontSize = 12.sp)
                // setOnion takes both counts, so each stepper passes its new value with the
                // other's current one; both stay within 0..10.
                Stepper(s.onionBefore, 0, 10) { s.setOnion(it, s.onionAfter) }
                Text(" / ", color = Ui.muted, fontSize = 12.sp)
                Stepper(s.onionAfter, 0, 10) { s.setOnion(s.onionBefore, it) }
            }
        }
        Group(L("Export", "Экспорт")) {
            DropRow(L("Format", "Формат"), s.exportFormat, ExportFormat.entries.map { it to it.title }) { s.setExport(format = it) }
            DropRow(L("Quality", "Качество"), s.exportQuality, VideoQuality.entries.map { it to it.title }) { s.setExport(quality = it) }
            // Per its label, 0 stands for exporting at the project's own height.
            DropRow(L("Video height", "Высота видео"), s.exportHeight,
                listOf(0 to L("As the project", "Как у проекта"), 480 to "480", 720 to "720", 1080 to "1080")) { s.setExport(height = it) }
        }
        Group(L("Drawing", "Рисование")) {
            Toggle(L("Mix colours with the brush", "Смешивать цвета кистью"), s.mixColors) { s.setMix(it) }
            Toggle(L("Tap gestures (two fingers undo, three redo)", "Жесты касанием (два пальца отменяют, три повторяют)"), s.tapGestures) { s.chooseTapGestures(it) }
            Toggle(L("Rulers and guides", "Линейки и направляющие"), s.rulers) { s.chooseRulers(it) }
            Toggle(L("Menu on long press", "Меню по долгому нажатию"), s.longPressMenu) { s.chooseLongPressMenu(it) }
            Toggle(L("Exact particles (slower)", "Точные частицы (медленнее)"), s.exactParticles) { s.chooseExactParticles(it) }
            Toggle(L("Show loading times", "Показывать время загрузки"), s.showMetrics) { s.setMetrics(it) }
            Toggle(L("Show frame time", "Показывать время кадра"), s.frameTime) { s.chooseFrameTime(it) }
            // Locale.ROOT keeps a dot as the decimal separator in either language: 0.75 reads
            // "×0.8" and 2 reads "×2.0".
            SliderRow(L("Handle size", "Размер ручек"), s.handleScale, 0.5f..2f, { String.format(Locale.ROOT, "×%.1f", it) }) { s.setHandles(it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Lighter drawing while editing (0 = off)", "Облегчённая отрисовка при правке (0 = выкл.)"), Modifier.weight(1f), color = Ui.muted, fontSize = 12.sp)
                // Lightening.MAX caps the stepper, and per its label 0 turns the lighter drawing
                // off.
                Stepper(s.lightening, 0, Lightening.MAX) { s.chooseLightening(it) }
            }
        }
        Group(L("Author and pack licence", "Автор и лицензия паков")) {
            // chooseAuthor takes name and licence together, so the text field passes the current
            // licence and the licence row passes the current name.
            OutlinedTextField(s.authorName, { s.chooseAuthor(it, s.packLicense) }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(L("Author name", "Имя автора")) })
            // The stored licence value is the entry's id, not the entry itself.
            DropRow(L("Licence", "Лицензия"), s.packLicense, PackFormat.License.entries.map { it.id to it.title }) { s.chooseAuthor(s.authorName, it) }
        }
        Group(L("News", "Новости")) {
            // This toggle reads and writes NewsFeed instead of AppSettings.
            Toggle(L("Check for news and updates", "Проверять новости и обновления"), NewsFeed.enabled) { NewsFeed.chooseEnabled(it) }
        }
        StorageCard(storage, onClearCache)
        BenchmarkCard()
    }
}

/** Runs one benchmark at a time off the main thread and shows its report. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BenchmarkCard() {
    // All chips share these three holders: progress feeds the bar, result holds the last report,
    // and running locks the chips.
    val progress = remember { mutableStateOf(0f) }
    val result = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Each entry pairs a label with a function that takes a progress callback and returns the
    // report as text; the light and particle runs return results that text() turns into that
    // string.
    val benchmarks = listOf<Pair<String, ((Float) -> Unit) -> String>>(
        L("Drawing", "Рисунок") to { p -> DrawBenchmark.run(p) },
        L("Lights", "Свет") to { p -> LightBenchmark.run(p).text() },
        L("Particles", "Частицы") to { p -> ParticleBenchmark.run(p).text() },
    )
    Group(L("Performance", "Производительность")) {
        FlowRow {
            // Chips are disabled while running is true. A click sets running and resets progress
            // before launching, so the bar appears empty at once, and runBenchmark receives the
            // holders it reports into.
            benchmarks.forEach { (name, run) ->
                Chip(name, selected = false, enabled = !running.value, onClick = {
                    running.value = true; progress.value = 0f
                    scope.launch { runBenchmark(run, progress, result, running) }
                })
            }
        }
        // The lambda form lets the bar read the progress value when it draws.
        if (running.value) LinearProgressIndicator({ progress.value }, Modifier.fillMaxWidth().padding(top = 6.dp))
        // The last report stays on screen until another run replaces it; an empty result shows
        // nothing.
        if (result.value.isNotEmpty()) Text(result.value, color = Ui.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

/** What projects, media and the cache take; reread after the cache is cleared. */
@Composable
private fun StorageCard(storage: suspend () -> ProjectRepository.Storage, onClearCache: (suspend () -> Unit)?) {
    // reload serves only as a key: any change to it makes the producer below read the sizes again.
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    var clearing by remember { mutableStateOf(false) }
    // st stays null until the first read ends, and also when the read throws, so no sizes are
    // shown in either case.
    val st by produceState<ProjectRepository.Storage?>(null, reload.intValue) {
        value = runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadStorage(storage) } }.getOrNull()
    }
    Group(L("Storage", "Память")) {
        // 1048576 is 1024·1024 bytes, so 5242880 bytes reads "5.0 MB".
        val size = { b: Long -> String.format(Locale.ROOT, "%.1f %s", b / 1048576.0, L("MB", "МБ")) }
        st?.let {
            Text(L("Projects", "Проекты") + ": " + size(it.projects), color = Ui.text, fontSize = 13.sp)
            Text(L("Pictures and sounds", "Картинки и звуки") + ": " + size(it.media), color = Ui.text, fontSize = 13.sp)
            Text(L("Cache", "Кэш") + ": " + size(it.cache), color = Ui.text, fontSize = 13.sp)
        }
        // The button appears only when onClearCache is given. clearing disables it during the run,
        // and finally re-enables it even if clearing throws or is cancelled; reloadAfterClear
        // receives reload, the key that rereads the sizes.
        if (onClearCache != null) TextButton(enabled = !clearing, onClick = {
            clearing = true
            scope.launch { try { reloadAfterClear(onClearCache, reload) } finally { clearing = false } }
        }) { Text(L("Clear cache", "Очистить кэш")) }
    }
}

/**
 * This frame is used by every settings card: a rounded panel with a border and a title, and the
 * content in a ColumnScope.
 */
@Composable
private fun Group(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(12.dp)).background(Ui.panel)
            .border(1.dp, Ui.line, RoundedCornerShape(12.dp)).padding(14.dp),
    ) {
        Text(title, color = Ui.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // Both the row and the Switch call onChange, so a tap anywhere on the row flips the value.
    Row(Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Ui.text, fontSize = 13.sp)
        Switch(on, onChange)
    }
}
