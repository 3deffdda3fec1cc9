/*
 * Settings of the eraser tool: what it erases and how wide it is.
 */
package app.dalririx.core.draw

import app.dalririx.core.i18n.L

/** What the eraser removes. */
enum class EraserMode {
    /** Fills and lines alike, along the eraser's path. */
    NORMAL,
    /** Only fills, along the path. */
    FILLS,
    /** Only lines, along the path. */
    LINES,
    /** A tap removes the whole object under it. */
    OBJECTS;

    val title: String get() = when (this) {
        NORMAL -> L("Erase everything", "Стирать всё")
        FILLS -> L("Erase fills", "Стирать заливки")
        LINES -> L("Erase lines", "Стирать линии")
        OBJECTS -> L("Erase objects", "Стирать объекты")
    }

    /** The label of the tool strip's chip. */
    val short: String get() = when (this) {
        NORMAL -> L("All", "Всё")
        FILLS -> L("Fills", "Заливки")
        LINES -> L("Lines", "Линии")
        OBJECTS -> L("Objects", "Объекты")
    }
}

/** The eraser: its [mode] and its width [size] in scene units (2..200). */
data class EraserSettings(val mode: EraserMode = EraserMode.NORMAL, val size: Double = 20.0)
