/*
 * What the user asks of an export: the format, the frames, the output size, the background and
 * the video options. ExportPlan turns these settings into file names, frame lists and sizes, and
 * ProLimits turns them into what the current tier may produce.
 */
package app.dalririx.core.export

import app.dalririx.core.i18n.L

/** The kinds of file an export can produce. */
enum class ExportFormat(val mime: String) {
    PNG_FRAME("image/png"),
    PNG_SEQUENCE("application/zip"),
    GIF("image/gif"),
    MP4("video/mp4"),
    /** The project itself, media inline, for another device. */
    ANIX("application/octet-stream");

    val title: String get() = when (this) {
        PNG_FRAME -> L("PNG frame", "PNG-кадр")
        PNG_SEQUENCE -> L("PNG sequence", "PNG-серия")
        GIF -> "GIF"
        MP4 -> "MP4"
        ANIX -> L("Project", "Проект")
    }
}

/** Video encoder quality, from a small draft to nearly lossless. */
enum class VideoQuality {
    DRAFT, NORMAL, HIGH, MAX;

    val title: String get() = when (this) {
        DRAFT -> L("Draft", "Черновик")
        NORMAL -> L("Normal", "Обычное")
        HIGH -> L("High", "Высокое")
        MAX -> L("Maximum", "Максимум")
    }
}

/** Which frames of the scene are exported. */
enum class FrameRange { ALL, CURRENT, CUSTOM }

/**
 * Export request. [from] and [to] are 0-based and used with [FrameRange.CUSTOM]; [to] == 0 means
 * "not set" (the last frame). The output size is [videoHeight] when set, else [customWidth] with
 * the stage's proportions, else the stage size times [scale]. [fps] null = the document's fps.
 */
data class ExportSettings(
    val format: ExportFormat = ExportFormat.GIF,
    val range: FrameRange = FrameRange.ALL,
    val from: Int = 0,
    val to: Int = 0,
    val videoHeight: Int? = null,
    val customWidth: Int? = null,
    val scale: Double = 1.0,
    val transparent: Boolean = false,
    val fps: Int? = null,
    val watermark: Boolean = true,
    val camera: Boolean = true,
    val gifLoop: Boolean = true,
    val gifDither: Boolean = true,
    val quality: VideoQuality = VideoQuality.HIGH,
)
