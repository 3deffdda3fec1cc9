/*
 * The Free and Pro tiers: which features need Pro, the Free limits on sprites, custom brushes and
 * export, and the paywall hook. The tier itself comes from the function given to setPro, which
 * only MainActivity calls; until then, and whenever that function says so, the app is Free.
 */
package app.dalririx.core.editor

import app.dalririx.core.export.ExportFormat
import app.dalririx.core.export.ExportPlan
import app.dalririx.core.export.ExportSettings
import app.dalririx.core.i18n.Tr
import kotlin.math.min

/** A feature that needs Pro, with the title and text the paywall shows. */
enum class ProFeature(val title: Tr, val text: Tr) {
    MY_PARTICLES(Tr("My particles", "Мои частицы"),
        Tr("Saving your own particle effects is part of Pro.", "Сохранение своих эффектов частиц доступно в Pro.")),
    MY_LIGHTS(Tr("My lights", "Мои источники"),
        Tr("Saving your own lights is part of Pro.", "Сохранение своих источников света доступно в Pro.")),
    MY_PACKS(Tr("My packs", "Мои паки"),
        Tr("Keeping packs in My packs is part of Pro.", "Хранение паков в «Моих паках» доступно в Pro.")),
    IMPORT(Tr("Import from other programs", "Импорт из других программ"),
        Tr("Opening files of other programs is part of Pro.", "Открытие файлов других программ доступно в Pro.")),
    EXPORT_SIZE(Tr("Large export", "Большой экспорт"),
        Tr("The free version exports up to 2K (1440p).", "Бесплатная версия сохраняет до 2K (1440p).")),
    EXPORT_MP4(Tr("MP4 video", "Видео MP4"),
        Tr("Exporting MP4 video is part of Pro.", "Экспорт видео MP4 доступен в Pro.")),
    EXPORT_SEQUENCE(Tr("PNG sequence", "PNG-серия"),
        Tr("Exporting a PNG sequence is part of Pro.", "Экспорт PNG-серии доступен в Pro.")),
    EXPORT_TRANSPARENT(Tr("Transparent background", "Прозрачный фон"),
        Tr("Exporting with a transparent background is part of Pro.", "Экспорт с прозрачным фоном доступен в Pro.")),
    EXPORT_FLA(Tr("Export for other programs", "Экспорт для других программ"),
        Tr("Exporting to files of other programs is part of Pro.", "Экспорт в файлы других программ доступен в Pro.")),
    WATERMARK(Tr("No watermark", "Без водяного знака"),
        Tr("The free version marks exported files.", "Бесплатная версия ставит знак на экспорт.")),
    PARTICLE_CONSTRUCTOR(Tr("Particle constructor", "Конструктор частиц"),
        Tr("Building effects in the constructor is part of Pro.", "Сборка эффектов в конструкторе доступна в Pro.")),
}

/** Tier checks. Free unless the function given to [setPro] answers true. */
object ProLimits {
    /** Free users keep up to this many sprites in My sprites. */
    const val FREE_SPRITES = 5
    /** Free users keep up to this many custom brushes. */
    const val FREE_BRUSHES = 3
    /** Free export: shorter output side at most this (2K), and at most this frame rate. */
    const val FREE_SIDE = 1440
    const val FREE_FPS = 30

    private var source: () -> Boolean = { false }

    /** Called with the feature whenever a Free user reaches a Pro gate (the workspace shows its card). */
    var onPaywall: ((ProFeature) -> Unit)? = null

    val pro: Boolean get() = runCatching(source).getOrDefault(false)

    fun setPro(f: () -> Boolean) { source = f }

    fun onProNeeded(f: ProFeature) { onPaywall?.invoke(f) }

    /** True with Pro; otherwise false, raising the paywall when [showPaywall]. */
    fun allow(f: ProFeature, showPaywall: Boolean = true): Boolean {
        if (pro) return true
        if (showPaywall) onProNeeded(f)
        return false
    }

    /** Whether one more sprite may join My sprites that holds [count]. */
    fun canAddSprite(count: Int) = pro || count < FREE_SPRITES

    /** Whether one more custom brush may join a library that holds [count]. */
    fun canAddCustomBrush(count: Int) = pro || count < FREE_BRUSHES

    /** The Pro features [s] uses for a [w]×[h] document at [fps], empty with Pro. */
    fun exportOverLimits(s: ExportSettings, w: Int, h: Int, fps: Int): Set<ProFeature> {
        if (pro || s.format == ExportFormat.ANIX) return emptySet()
        val over = LinkedHashSet<ProFeature>()
        if (s.format == ExportFormat.MP4) over += ProFeature.EXPORT_MP4
        if (s.format == ExportFormat.PNG_SEQUENCE) over += ProFeature.EXPORT_SEQUENCE
        if (s.transparent) over += ProFeature.EXPORT_TRANSPARENT
        if (!s.watermark) over += ProFeature.WATERMARK
        if (shortSide(s, w, h) > FREE_SIDE) over += ProFeature.EXPORT_SIZE
        return over
    }

    /**
     * What the current tier makes of [s]: with Pro, [s] itself. Free: MP4 and PNG sequences
     * become GIF, the background is the stage, the watermark is on, the frame rate is at most
     * [FREE_FPS] and a larger size is scaled down to a shorter side of [FREE_SIDE].
     */
    fun effectiveExport(s: ExportSettings, w: Int, h: Int, fps: Int): ExportSettings {
        if (pro || s.format == ExportFormat.ANIX) return s
        var r = s.copy(transparent = false, watermark = true)
        if (s.format == ExportFormat.MP4 || s.format == ExportFormat.PNG_SEQUENCE) r = r.copy(format = ExportFormat.GIF)
        if ((s.fps ?: fps) > FREE_FPS) r = r.copy(fps = FREE_FPS)
        if (shortSide(s, w, h) > FREE_SIDE) r = r.copy(videoHeight = null, customWidth = null,
            scale = FREE_SIDE.toDouble() / min(w, h).coerceAtLeast(1))
        return r
    }

    /** Shorter side of the output [s] asks for. */
    private fun shortSide(s: ExportSettings, w: Int, h: Int): Int = ExportPlan.size(s, w, h).let { (ow, oh) -> min(ow, oh) }
}
