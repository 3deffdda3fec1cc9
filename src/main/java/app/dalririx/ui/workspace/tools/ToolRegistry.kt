/*
 * Lists every editor tool once with its icon, labels and flags. Per-tool lookups search that same
 * list, so the order of entries is also the order callers see. The list is a computed property
 * rather than a stored one. Each read of all, and each spec call made through it, constructs a new
 * list of new ToolSpec objects. Nothing is cached between calls, and the registry holds no shared
 * mutable state.
 */
package app.dalririx.ui.workspace.tools

import app.dalririx.core.editor.Tool
import app.dalririx.core.i18n.L
import app.dalririx.ui.icons.AnixIcons

/** The tool set, in palette order. The list is built anew on each access. */
object ToolRegistry {
    /**
     * With only a get() body there is no backing field, so every access allocates the whole list
     * of 21 entries. Each entry passes the tool, its icon, a long title, a short label and
     * hasOptions. All entries leave defaultVisible at its default of true except WIDTH, the only
     * tool hidden by default. GRADIENT is the only entry with hasOptions = false. The long titles
     * of INK, GRADIENT, TEXT, CAMERA, BONE, PIN, PARTICLES and LIGHT double as usage hints that
     * describe taps, drags and long presses.
     */
    val all: List<ToolSpec>
        get() = listOf(
            ToolSpec(
                Tool.SELECT, AnixIcons.select,
                L("Selection", "Выделение"),
                L("Select", "Выдел."), hasOptions = true,
            ),
            ToolSpec(
                Tool.TRANSFORM, AnixIcons.transform,
                L("Free transform", "Свободное преобразование"),
                L("Transform", "Преобр."), hasOptions = true,
            ),
            ToolSpec(
                Tool.SUBSELECT, AnixIcons.subselect,
                L("Subselection (points and handles)", "Частичное выделение (точки и ручки)"),
                L("Points", "Точки"), hasOptions = true,
            ),
            ToolSpec(
                Tool.LASSO, AnixIcons.lasso,
                L("Lasso", "Лассо"),
                L("Lasso", "Лассо"), hasOptions = true,
            ),
            ToolSpec(
                Tool.BRUSH, AnixIcons.brush,
                L("Fill brush (stroke becomes a fill)", "Кисть-заливка (мазок становится заливкой)"),
                L("Brush", "Кисть"), hasOptions = true,
            ),
            ToolSpec(
                Tool.PENCIL, AnixIcons.pencil,
                L("Line brush (stroke becomes a line)", "Контурная кисть (мазок становится линией)"),
                L("Outline", "Контур"), hasOptions = true,
            ),
            ToolSpec(
                Tool.LINE, AnixIcons.line,
                L("Line", "Линия"),
                L("Line", "Линия"), hasOptions = true,
            ),
            ToolSpec(
                Tool.WIDTH, AnixIcons.width,
                L("Width (variable line width)", "Ширина (переменная толщина линии)"),
                L("Width", "Ширина"), hasOptions = true, defaultVisible = false,
            ),
            ToolSpec(
                Tool.ERASER, AnixIcons.eraser,
                L("Eraser", "Ластик"),
                L("Eraser", "Ластик"), hasOptions = true,
            ),
            ToolSpec(
                Tool.FILL, AnixIcons.fill,
                L("Fill", "Заливка"),
                L("Fill", "Заливка"), hasOptions = true,
            ),
            ToolSpec(
                Tool.INK, AnixIcons.inkBottle,
                L("Ink bottle: tap a fill to outline it where it has no line; tap a line to restyle it",
                    "Контурная заливка: нажмите на заливку, чтобы обвести её там, где нет контура; на линию, чтобы сменить её вид"),
                L("Ink", "Обводка"), hasOptions = true,
            ),
            ToolSpec(
                Tool.GRADIENT, AnixIcons.gradientTool,
                L("Gradient transform: tap a fill with a gradient and drag the handles",
                    "Преобразование градиента: нажмите на заливку с градиентом и тяните ручки"),
                L("Gradient", "Градиент"), hasOptions = false,
            ),
            ToolSpec(
                Tool.SHAPE_RECT, AnixIcons.rect,
                L("Rectangle", "Прямоугольник"),
                L("Rect.", "Прямоуг."), hasOptions = true,
            ),
            ToolSpec(
                Tool.SHAPE_ELLIPSE, AnixIcons.ellipse,
                L("Ellipse", "Эллипс"),
                L("Ellipse", "Эллипс"), hasOptions = true,
            ),
            ToolSpec(
                Tool.TEXT, AnixIcons.textTool,
                L("Text: tap for a line, drag for a wrapping box", "Текст: нажмите для строки, протяните для рамки с переносом"),
                L("Text", "Текст"), hasOptions = true,
            ),
            ToolSpec(
                Tool.CAMERA, AnixIcons.cameraTool,
                L("Camera: move, zoom and rotate the camera frame; “Camera view”", "Камера: сдвиг, приближение и поворот рамки камеры; «Вид через камеру»"),
                L("Camera", "Камера"), hasOptions = true,
            ),
            ToolSpec(
                Tool.BONE, AnixIcons.boneTool,
                L("Bone: connect symbols with bones and pose the rig", "Кость: соединить символы костями и позировать риг"),
                L("Bone", "Кость"), hasOptions = true,
            ),
            ToolSpec(
                Tool.PIN, AnixIcons.pinTool,
                L("Pin: tap a drawing or picture to pin it, drag a pin to bend it; long press removes a pin", "Булавка: нажмите на рисунок или картинку, чтобы приколоть, тяните булавку, чтобы изогнуть; долгое нажатие убирает булавку"),
                L("Pin", "Булавка"), hasOptions = true,
            ),
            ToolSpec(
                Tool.PARTICLES, AnixIcons.particlesTool,
                L("Particles: tap to place an emitter, drag to set direction and speed; fire, smoke, sparks, snow and more",
                    "Частицы: нажмите, чтобы поставить излучатель, протяните, чтобы задать направление и скорость; огонь, дым, искры, снег и другое"),
                L("Particles", "Частицы"), hasOptions = true,
            ),
            ToolSpec(
                Tool.LIGHT, AnixIcons.lightTool,
                L("Light: tap to place a lamp, sun or spotlight, then choose what it lights", "Свет: нажмите, чтобы поставить лампу, солнце или прожектор, затем выберите, что он освещает"),
                L("Light", "Свет"), hasOptions = true,
            ),
            ToolSpec(
                Tool.HAND, AnixIcons.hand,
                L("Hand", "Рука"), L("Hand", "Рука"), hasOptions = true,
            ),
        )

    /**
     * Builds the list through all and scans it from the front, returning the first entry whose
     * tool matches. A Tool with no entry makes first throw NoSuchElementException. If a tool were
     * listed twice, only its earlier entry could ever be returned. Each call pays for a full
     * rebuild: spec(Tool.HAND), the last entry, constructs all 21 specs and compares 21 times
     * before returning. Callers that look up many tools in a loop do better to read all once.
     */
    fun spec(t: Tool): ToolSpec = all.first { it.tool == t }
}
