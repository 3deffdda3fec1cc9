/*
 * Builds the app's white line icons from SVG path-data strings on a 24-unit viewport and exposes
 * each one as an ImageVector property of a singleton. Every property goes through icon(), which
 * calls build() once for the plain vector. When stroke indices are listed as body, icon() calls
 * build() a second time for an active variant, in which those stroke outlines are also filled with
 * 35%-opaque white. The active variants live in a private map keyed by the plain vector, and
 * activeOf() swaps a plain icon for its active variant or returns it unchanged. The properties are
 * initialized in declaration order when the object is first touched, so the map must stay declared
 * above every icon.
 */
package app.dalririx.ui.icons

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Every vector is built eagerly while the object initializes, so the first access to any member
 * parses every path string. An out-of-range body index throws IndexOutOfBoundsException from
 * stroke[it] in build at that moment, which fails that first access rather than the later call
 * that draws the icon.
 */
object AnixIcons {

    /** icon → its variant whose body paths carry a translucent fill, used for the active state. */
    private val active = HashMap<ImageVector, ImageVector>()
    /**
     * Falls back to the argument itself, so icons built without body indices, and any vector not
     * made here, look the same in both states. Callers can therefore pass any ImageVector without
     * checking first.
     */
    fun activeOf(v: ImageVector): ImageVector = active[v] ?: v

    /**
     * With body = listOf(0), the active variant fills the pointer outline (stroke path 0) with the
     * translucent tint, which is painted beneath the stroke.
     */
    val select = icon("select",
        listOf("M6 3.5l12.5 8.2-5.6 1.3-3 5.2z"),
        body = listOf(0))
    /**
     * Shares the pointer path with select. The two small squares are in filled, so they are solid
     * white in both the plain and active variants, and only the pointer gains the tint.
     */
    val subselect = icon("subselect",
        listOf("M6 3.5l12.5 8.2-5.6 1.3-3 5.2z"),
        filled = listOf("M17 16h4v4h-4z", "M3 19h3v3H3z"),
        body = listOf(0))
    val lasso = icon("lasso", listOf(
        "M12 5c4.7 0 8.5 2.3 8.5 5.2S16.7 15.4 12 15.4c-1.3 0-2.6-.2-3.7-.5",
        "M8.3 14.9C5.3 14 3.5 12.3 3.5 10.2 3.5 7.3 7.3 5 12 5",
        "M8.3 14.9c-.4 1.6.5 3.1 2 3.6l-1.3 2.5"))
    /**
     * Index 0 is the frame, so only the square interior is tinted when active. The crosshair
     * strokes and the corner handles are painted after the tint and stay on top of it.
     */
    val transform = icon("transform",
        listOf("M5 5h14v14H5z", "M9.5 12h5", "M12 9.5v5"),
        filled = listOf("M3.5 3.5h3v3h-3z", "M17.5 3.5h3v3h-3z",
            "M3.5 17.5h3v3h-3z", "M17.5 17.5h3v3h-3z"),
        body = listOf(0))
    /**
     * No body argument is given, so activeOf returns this same vector, and the two end squares are
     * solid in every state.
     */
    val line = icon("line", listOf("M5 19L19 5"),
        filled = listOf("M3.5 17.5h3v3h-3z", "M17.5 3.5h3v3h-3z"))
    val width = icon("width", listOf(
        "M4 12c3-3 5-3 8 0s5 3 8 0",
        "M4 16c3-1 5-1 8 0s5 1 8 0"))
    val export = icon("export", listOf(
        "M12 15V4",
        "M7.5 8.5L12 4l4.5 4.5",
        "M5 14v4.5a1.5 1.5 0 0 0 1.5 1.5h11a1.5 1.5 0 0 0 1.5-1.5V14"))
    val back = icon("back", listOf("M14.5 5.5L8 12l6.5 6.5"))

    /**
     * The same rounded-rectangle path is passed as both stroke and grad, so build paints the
     * gradient fill first and then strokes the outline over it. The shape's x range of 4.5 to 19.5
     * matches the fixed start and end of the gradient in build, so the fade spans exactly the
     * shape's width. No body is given, so there is no active variant.
     */
    val gradientTool = icon("gradienttool",
        listOf("M6 4.5h12a1.5 1.5 0 0 1 1.5 1.5v12a1.5 1.5 0 0 1-1.5 1.5H6A1.5 1.5 0 0 1 4.5 18V6A1.5 1.5 0 0 1 6 4.5z"),
        grad = listOf("M6 4.5h12a1.5 1.5 0 0 1 1.5 1.5v12a1.5 1.5 0 0 1-1.5 1.5H6A1.5 1.5 0 0 1 4.5 18V6A1.5 1.5 0 0 1 6 4.5z"))
    val textTool = icon("texttool", listOf(
        "M5 6V4h12v2", "M11 4v15", "M8.5 19h5",
        "M19 13v7", "M17.5 13h3", "M17.5 20h3"))
    /** Viewfinder corners around a lens. */
    val cameraTool = icon("cameratool", listOf(
        "M3 8V5h3", "M18 5h3v3", "M21 16v3h-3", "M6 19H3v-3",
        "M12 12m-3.5 0a3.5 3.5 0 1 0 7 0a3.5 3.5 0 1 0-7 0",
        "M12 12m-1 0a1 1 0 1 0 2 0a1 1 0 1 0-2 0"),
        body = listOf(4))
    /**
     * Body indices 2, 3 and 4 select the three circles. The active variant therefore tints the
     * joints but not the two connecting lines, which are open segments.
     */
    val boneTool = icon("bonetool", listOf(
            "M5 19l6-6", "M13 11l6-6",
            "M5 19m-2 0a2 2 0 1 0 4 0a2 2 0 1 0-4 0",
            "M12 12m-2 0a2 2 0 1 0 4 0a2 2 0 1 0-4 0",
            "M19 5m-2 0a2 2 0 1 0 4 0a2 2 0 1 0-4 0"),
            body = listOf(2, 3, 4))

    // --- Draw tools ---
    val pencil = icon("pencil", listOf(
        "M4 20l1.2-4.6L15.8 4.8a1.8 1.8 0 0 1 2.6 0l.8.8a1.8 1.8 0 0 1 0 2.6L8.6 18.8z",
        "M13.8 6.8l3.4 3.4", "M5.2 15.4l3.4 3.4"),
        body = listOf(0))
    val brush = icon("brush", listOf(
        "M10.5 13.5l8.3-8.3a1.6 1.6 0 0 1 2.3 2.3l-8.3 8.3",
        "M10.5 13.5c-2 0-3.3 1.2-3.3 3 0 1.6-1 2.6-3.2 2.9 1.2 1 2.8 1.4 4.3 1.4 2.6 0 4.7-1.9 4.7-4.4"),
        body = listOf(0))
    /** Rubber block obliquely over a drawn line. */
    val eraser = icon("eraser", listOf(
        "M14.6 3.9l5.5 5.5a1.6 1.6 0 0 1 0 2.3l-8.2 8.2H7.6l-3.7-3.7a1.6 1.6 0 0 1 0-2.3L12.3 3.9a1.6 1.6 0 0 1 2.3 0z",
        "M8.4 9.6l6 6", "M11.9 19.9H20"),
        body = listOf(0))
    /** Fill bucket with a drop. */
    val fill = icon("fill", listOf(
        "M5.2 10.2l6.3-6.3 7.3 7.3-5.6 5.6a2.2 2.2 0 0 1-3.1 0L5.2 12a1.3 1.3 0 0 1 0-1.8z",
        "M5.6 11.4h12.2", "M11.5 3.9L9.3 1.7"),
        filled = listOf("M20.3 14.2c1 1.5 1.7 2.6 1.7 3.5a1.7 1.7 0 0 1-3.4 0c0-.9.7-2 1.7-3.5z"),
        body = listOf(0))
    /**
     * The single outline is both the stroke and, in the active variant, the tinted area.
     */
    val rect = icon("rect", listOf("M4 6.5h16v11H4z"), body = listOf(0))
    val ellipse = icon("ellipse", listOf("M12 5.5c4.4 0 8 2.9 8 6.5s-3.6 6.5-8 6.5-8-2.9-8-6.5 3.6-6.5 8-6.5z"), body = listOf(0))
    val hand = icon("hand", listOf(
        "M8 12.5V6.2a1.4 1.4 0 0 1 2.8 0V11",
        "M10.8 11V4.6a1.4 1.4 0 0 1 2.8 0V11",
        "M13.6 11V5.8a1.4 1.4 0 0 1 2.8 0V11",
        "M16.4 11V8a1.4 1.4 0 0 1 2.8 0v5.5c0 3.9-2.6 6.9-6.2 6.9-2.7 0-4.3-1.3-5.6-3.4L4.6 13a1.4 1.4 0 0 1 2.3-1.6L8 12.5"),
        body = listOf(0))
    /**
     * Index 1 is the bottle body, so the cap stays an outline, and the label square's stroke is
     * painted over the tint.
     */
    val inkBottle = icon("inkbottle", listOf(
        "M9 3.5h6v3H9z",
        "M8 6.5h8l1.5 3V19a1.5 1.5 0 0 1-1.5 1.5H8A1.5 1.5 0 0 1 6.5 19V9.5z",
        "M9.5 12.5h5v5h-5z"),
        body = listOf(1))
    /** Eyedropper with a drop at the tip. */
    val eyedropper = icon("eyedropper", listOf(
        "M12.11 6.55L15.13 3.53A2.93 2.93 0 0 1 19.27 7.67L16.25 10.69",
        "M11.25 5.68L17.12 11.55L15.91 12.76L10.04 6.89z",
        "M11.47 8.31L6.03 13.75L5.21 16.72L6.08 17.59L9.05 16.77L14.49 11.33"),
        filled = listOf(
                "M9.7 12.24L7.37 14.57L8.23 15.43L10.56 13.1z",
                "M5.64 19.36c.6 .9 1 1.5 1 2a1 1 0 0 1-2 0c0-.5.4-1.1 1-2z"),
        body = listOf(0))

    // --- App chrome ---
    val more = icon("more", listOf("M6 12h.01", "M12 12h.01", "M18 12h.01"), width = 3f)
    val home = icon("home", listOf(
        "M4 11.2L12 4.5l8 6.7", "M6.3 9.5V19.5h11.4V9.5", "M10 19.5v-5h4v5"), body = listOf(0))
    /**
     * The second path runs from the arrow to (14, 10), arcs a half circle of radius 5.5 down to
     * (14, 21) and ends at x 11. Redo mirrors this about x 12: 14 becomes 10, 11 becomes 13, and
     * 4.5 becomes 19.5.
     */
    val undo = icon("undo", listOf("M9 14.5L4.5 10 9 5.5", "M4.5 10h9.5a5.5 5.5 0 0 1 0 11H11"))
    val redo = icon("redo", listOf("M15 14.5l4.5-4.5L15 5.5", "M19.5 10H10a5.5 5.5 0 0 0 0 11h3"))
    /**
     * The stroke list is empty, so the shape is drawn only by the solid fill. With no body, play
     * and pause have no active variant.
     */
    val play = icon("play", emptyList(), filled = listOf("M8 5.2v13.6a.8.8 0 0 0 1.2.7l10.6-6.8a.8.8 0 0 0 0-1.4L9.2 4.5A.8.8 0 0 0 8 5.2z"))
    val pause = icon("pause", emptyList(), filled = listOf("M7 5h3.2v14H7z", "M13.8 5H17v14h-3.2z"))

    /**
     * Index 1 is the only closed circle, running from (12, 6.5) to (12, 17.5) and back, which
     * centres it at (12, 12). The active variant tints that middle ring, while the two side arcs
     * stay outlines.
     */
    val onion = icon("onion", listOf(
        "M9 6.5a5.5 5.5 0 1 0 0 11", "M12 6.5a5.5 5.5 0 1 1 0 11 5.5 5.5 0 0 1 0-11z",
        "M15 6.5a5.5 5.5 0 0 1 0 11"), body = listOf(1))

    val sliders = icon("sliders", listOf(
        "M4 7h9", "M17 7h3", "M4 17h3", "M11 17h9",
        "M15 5v4", "M9 15v4"))
    val palette = icon("palette", listOf(
        "M12 3.5a8.5 8.5 0 1 0 0 17c1.3 0 1.9-.9 1.9-1.8 0-1-.9-1.6-.2-2.6.4-.5 1-.6 1.6-.6h2.1a3.6 3.6 0 0 0 3.6-3.6C21 7.2 17 3.5 12 3.5z"),
        filled = listOf("M8 10.5a1.3 1.3 0 1 0 0 .1z", "M11.5 7.5a1.3 1.3 0 1 0 0 .1z",
            "M15.5 9a1.3 1.3 0 1 0 0 .1z"), body = listOf(0))
    val props = icon("props", listOf("M9.5 6.5h10.5", "M9.5 12h10.5", "M9.5 17.5h10.5"),
        filled = listOf("M5 6.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
            "M5 12m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
            "M5 17.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0"))
    /**
     * All four tiles are body paths, so the active variant tints the whole grid.
     */
    val library = icon("library", listOf(
        "M4.5 4.5h6.5V11H4.5z", "M13 4.5h6.5V11H13z", "M4.5 13h6.5v6.5H4.5z", "M13 13h6.5v6.5H13z"),
        body = listOf(0, 1, 2, 3))

    val eye = icon("eye", listOf(
        "M2.5 12S6 5.8 12 5.8 21.5 12 21.5 12 18 18.2 12 18.2 2.5 12 2.5 12z",
        "M12 9.2a2.8 2.8 0 1 0 0 5.6 2.8 2.8 0 0 0 0-5.6z"), body = listOf(0))
    /**
     * Reuses eye's outline path but lists no body, so unlike eye it has no active variant, and
     * activeOf returns it unchanged.
     */
    val eyeOff = icon("eyeoff", listOf(
        "M2.5 12S6 5.8 12 5.8 21.5 12 21.5 12 18 18.2 12 18.2 2.5 12 2.5 12z",
        "M4 4l16 16"))
    /**
     * The lock body is a solid fill and the shackle is a stroke. Without body there is no active
     * variant.
     */
    val lock = icon("lock", listOf("M8.5 11V8a3.5 3.5 0 0 1 7 0v3"),
        filled = listOf("M6 11h12a1 1 0 0 1 1 1v7a1 1 0 0 1-1 1H6a1 1 0 0 1-1-1v-7a1 1 0 0 1 1-1z"))
    val dot = icon("dot", emptyList(), filled = listOf("M12 10.3a1.7 1.7 0 1 0 0 3.4 1.7 1.7 0 0 0 0-3.4z"))

    val plus = icon("plus", listOf("M12 5v14", "M5 12h14"))
    val folder = icon("folder", listOf(
        "M3.5 7.5a2 2 0 0 1 2-2h3.8l2 2h7.2a2 2 0 0 1 2 2v7.5a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2z"),
        body = listOf(0))
    val panelLeft = icon("panelleft", listOf("M4 5h16v14H4z", "M9.5 5v14"), body = listOf(1))
    val panelLeftOff = icon("panelleftoff", listOf("M4 5h16v14H4z", "M9.5 5v14", "M13 10l2 2-2 2"))
    val trash = icon("trash", listOf("M5 7h14", "M9.5 7V4.5h5V7",
        "M7 7l.9 12.5h8.2L17 7", "M10.3 10.5v6", "M13.7 10.5v6"))
    val close = icon("close", listOf("M6.5 6.5l11 11", "M17.5 6.5l-11 11"))
    val minus = icon("minus", listOf("M5 12h14"))
    val check = icon("check", listOf("M5 12.5l4.5 4.5L19 7.5"))
    val chevronDown = icon("chevrondown", listOf("M7 10l5 5 5-5"))
    val chevronUp = icon("chevronup", listOf("M7 14l5-5 5 5"))
    val chevronRight = icon("chevronright", listOf("M10 7l5 5-5 5"))
    val chevronLeft = icon("chevronleft", listOf("M14 7l-5 5 5 5"))
    val arrowUp = icon("arrowup", listOf("M12 19V5", "M6.5 10.5L12 5l5.5 5.5"))
    val arrowDown = icon("arrowdown", listOf("M12 5v14", "M6.5 13.5L12 19l5.5-5.5"))
    val edit = icon("edit", listOf("M4.5 19.5h15",
        "M6.5 15.5l9-9a1.6 1.6 0 0 1 2.3 0l.7.7a1.6 1.6 0 0 1 0 2.3l-9 9H6.5z"),
        body = listOf(1))
    val copy = icon("copy", listOf("M8.5 8.5h11v11h-11z", "M15.5 8.5V4.5h-11v11h4"), body = listOf(0))
    /**
     * The first two strings draw circles. M7 17.5 then m-2.5 0 moves to (4.5, 17.5), and two arcs
     * of radius 2.5 go to (9.5, 17.5) and back, closing a circle centred at (7, 17.5). Body
     * indices 0 and 1 tint those two loops, while the crossing blades are open lines.
     */
    val cut = icon("cut", listOf(
        "M7 17.5m-2.5 0a2.5 2.5 0 1 0 5.0 0a2.5 2.5 0 1 0 -5.0 0",
        "M17 17.5m-2.5 0a2.5 2.5 0 1 0 5.0 0a2.5 2.5 0 1 0 -5.0 0",
        "M8.6 15.6L16.5 4.5", "M15.4 15.6L7.5 4.5"), body = listOf(0, 1))
    val paste = icon("paste", listOf(
        "M8 5H5.5v15.5h13V5H16", "M8.5 3.5h7v3h-7z", "M9 12h6", "M9 15.5h4"), body = listOf(0))
    val ruler = icon("ruler", listOf("M3.5 15.5L15.5 3.5l5 5-12 12z", "M7.5 11.5l2 2", "M10.5 8.5l1.3 1.3", "M13.5 5.5l2 2"), body = listOf(0))
    val pinTool = icon("pintool", listOf("M12 13.5v7", "M8 4h8",
            "M9.5 4v5l-3 4.5h11l-3-4.5V4"), body = listOf(2))
    /** Particles: starburst + sparks. */
    val particlesTool = icon("particlestool", listOf(
            "M10 3.5c.4 3.6 1.9 5.1 5.5 5.5-3.6.4-5.1 1.9-5.5 5.5-.4-3.6-1.9-5.1-5.5-5.5 3.6-.4 5.1-1.9 5.5-5.5z",
            "M17.5 13c.25 2 1 2.75 3 3-2 .25-2.75 1-3 3-.25-2-1-2.75-3-3 2-.25 2.75-1 3-3z"),
            filled = listOf("M6 18.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
                    "M19 5.5m-0.9 0a0.9 0.9 0 1 0 1.8 0a0.9 0.9 0 1 0 -1.8 0"),
            body = listOf(0, 1))
    /** Light tool: light bulb. */
    val lightTool = icon("lighttool", listOf(
            "M12 3.5a5.5 5.5 0 0 0-3.2 10c.5.4.7.9.7 1.5v.5h5v-.5c0-.6.2-1.1.7-1.5A5.5 5.5 0 0 0 12 3.5z",
            "M9.5 18.5h5", "M10.5 21h3"),
            body = listOf(0))
    /** Learn: mortarboard. */
    val learn = icon("learn", listOf(
            "M3.5 9L12 5l8.5 4L12 13z",
            "M7 11v4.5c0 1.4 2.2 2.5 5 2.5s5-1.1 5-2.5V11",
            "M20.5 9v5"),
            body = listOf(0))

    val save = icon("save", listOf(
        "M5 4.5h11.5l2.5 2.5v12.5H5z", "M8 4.5v4.5h7V4.5", "M8 19.5v-6h8v6"), body = listOf(0))
    val reset = icon("reset", listOf("M5.2 13A7 7 0 1 0 7.1 7", "M6.5 3.8L7.1 7l3.2-.5"))
    val rotate = icon("rotate", listOf("M18.8 13A7 7 0 1 1 16.9 7", "M17.5 3.8L16.9 7l-3.2-.5"))
    val swap = icon("swap", listOf("M4.5 8h14", "M15 4.5L18.5 8 15 11.5",
        "M19.5 16h-14", "M9 12.5L5.5 16 9 19.5"))
    val link = icon("link", listOf(
        "M10 14l4-4", "M8.6 11.4L6.9 13.1a3 3 0 0 0 4.2 4.2l1.7-1.7",
        "M15.4 12.6l1.7-1.7a3 3 0 0 0-4.2-4.2l-1.7 1.7"))
    val unlink = icon("unlink", listOf(
        "M8.6 11.4L6.9 13.1a3 3 0 0 0 4.2 4.2l1.7-1.7",
        "M15.4 12.6l1.7-1.7a3 3 0 0 0-4.2-4.2l-1.7 1.7",
        "M4.5 8.5L6 9", "M8.5 4.5L9 6", "M19.5 15.5L18 15", "M15.5 19.5L15 18"))
    /**
     * Six dots of radius 1.3 at x 9 and 15 and at y 6.5, 12 and 17.5. They are all filled with no
     * stroke, and there is no active variant.
     */
    val grip = icon("grip", emptyList(), filled = listOf(
        "M9 6.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
        "M15 6.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
        "M9 12m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
        "M15 12m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
        "M9 17.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0",
        "M15 17.5m-1.3 0a1.3 1.3 0 1 0 2.6 0a1.3 1.3 0 1 0 -2.6 0"))

    // --- menu bar, align ---
    val alignLeft = icon("alignleft", listOf(
        "M4 6h16", "M4 10h10", "M4 14h16", "M4 18h10"))
    val alignCenter = icon("aligncenter", listOf(
        "M4 6h16", "M7 10h10", "M4 14h16", "M7 18h10"))
    val alignRight = icon("alignright", listOf(
        "M4 6h16", "M10 10h10", "M4 14h16", "M10 18h10"))
    val menu = icon("menu", listOf("M4 6.5h16", "M4 12h16", "M4 17.5h16"))
    /**
     * Index 4 is the inner square, so the four corner brackets stay outlines when active.
     */
    val fit = icon("fit", listOf(
        "M4 9V4h5", "M15 4h5v5", "M20 15v5h-5", "M9 20H4v-5",
        "M8.5 8.5h7v7h-7z"), body = listOf(4))
    val projects = icon("projects", listOf(
        "M7.5 4h12.5v12.5", "M4 7.5h12.5V20H4z"), body = listOf(1))
    val open = icon("open", listOf(
        "M3.5 7.5a2 2 0 0 1 2-2h3.8l2 2h7.2a2 2 0 0 1 2 2v7.5a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2z",
        "M12 16.5v-5.5", "M9.5 13.5L12 11l2.5 2.5"), body = listOf(0))
    val news = icon("news", listOf("M5 4.5h11v15H7a2 2 0 0 1-2-2z",
        "M16 8.5h3.5v9a2 2 0 0 1-2 2H16", "M8 8.5h5", "M8 12h5", "M8 15.5h3"),
        body = listOf(0))
    val contest = icon("contest", listOf(
        "M8 4.5h8v5a4 4 0 0 1-8 0z", "M8 6.5H5.5v1.5a2.5 2.5 0 0 0 2.5 2.5",
        "M16 6.5h2.5v1.5a2.5 2.5 0 0 1-2.5 2.5", "M12 13.5v3",
        "M8.5 19.5h7", "M9.5 16.5h5v3h-5z"), body = listOf(0))
    /**
     * Body 0 tints the circle. The question-mark dot is a solid fill painted last, so it stays
     * fully opaque.
     */
    val help = icon("help", listOf(
        "M12 12m-8.5 0a8.5 8.5 0 1 0 17.0 0a8.5 8.5 0 1 0 -17.0 0",
        "M9.6 9.6a2.5 2.5 0 1 1 3.4 2.3c-.6.3-1 .9-1 1.6v.4"),
        filled = listOf("M12 17m-1.05 0a1.05 1.05 0 1 0 2.1 0a1.05 1.05 0 1 0 -2.1 0"),
        body = listOf(0))
    /**
     * Only the outer ring, index 0, is tinted, and that fill also covers the inner circle, so the
     * hub sits inside the tinted disc.
     */
    val settings = icon("settings", listOf(
        "M12 12m-6 0a6 6 0 1 0 12 0a6 6 0 1 0 -12 0",
        "M12 12m-2.3 0a2.3 2.3 0 1 0 4.6 0a2.3 2.3 0 1 0 -4.6 0",
        "M12 3v3", "M12 18v3", "M3 12h3", "M18 12h3",
        "M5.6 5.6l2.1 2.1", "M16.3 16.3l2.1 2.1",
        "M5.6 18.4l2.1-2.1", "M16.3 7.7l2.1-2.1"), body = listOf(0))
    val language = icon("language", listOf(
        "M12 12m-8.5 0a8.5 8.5 0 1 0 17.0 0a8.5 8.5 0 1 0 -17.0 0",
        "M3.5 12h17",
        "M12 3.5c2.4 2.3 3.5 5.2 3.5 8.5s-1.1 6.2-3.5 8.5",
        "M12 3.5C9.6 5.8 8.5 8.7 8.5 12s1.1 6.2 3.5 8.5"),
        body = listOf(0))

    /**
     * The fill covers the triangle with corners (19.5, 4.5), (19.5, 19.5) and (4.5, 19.5), the
     * lower-right half of the stroked square. It is painted over the square's stroke because build
     * draws filled paths last.
     */
    val theme = icon("theme", listOf("M4.5 4.5h15v15h-15z"),
        filled = listOf("M19.5 4.5v15h-15z"))
    val lighten = icon("lighten", listOf("M4.5 4.5h15v15h-15z", "M12 4.5v15", "M4.5 12h15"),
        filled = listOf("M5.5 5.5h5.5v5.5H5.5z"), body = listOf(0))
    val snap = icon("snap", listOf("M6 4.5v7.5a6 6 0 0 0 12 0V4.5", "M6 8.5h3.5",
            "M14.5 8.5H18", "M9.5 4.5v7.5a2.5 2.5 0 0 0 5 0V4.5"), body = listOf(0))
    /**
     * Body 0 tints the square. The solid circle is painted after both the tint and the stroke, so
     * it stays fully opaque on top.
     */
    val equal = icon("equal", listOf("M5 5h14v14H5z"),
        filled = listOf("M12 12m-4.5 0a4.5 4.5 0 1 0 9.0 0a4.5 4.5 0 1 0 -9.0 0"),
        body = listOf(0))
    val fromCenter = icon("fromcenter", listOf("M4 4h16v16H4z", "M12 9v6", "M9 12h6"),
        filled = listOf("M12 12m-1.4 0a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0 -2.8 0"),
        body = listOf(0))
    val join = icon("join", listOf(
        "M3.5 17c3-1 5.5-4 8.5-5",
        "M20.5 7c-3 1-5.5 4-8.5 5"),
        filled = listOf("M12 12m-2.2 0a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0"))

    val workspace = icon("workspace", listOf(
        "M3.5 4.5h17v15h-17z", "M9 4.5v15", "M9 14.5h11.5"))
    // Dock chooser: frame with the docked region filled.
    val dockLeft = icon("dockleft", listOf("M3.5 5h17v14h-17z"),
        filled = listOf("M3.5 5h5.5v14H3.5z"))
    val dockRight = icon("dockright", listOf("M3.5 5h17v14h-17z"),
        filled = listOf("M15 5h5.5v14H15z"))
    val dockBottom = icon("dockbottom", listOf("M3.5 5h17v14h-17z"),
        filled = listOf("M3.5 14h17v5h-17z"))

    // --- Timeline ---
    val tabObject = icon("tabobject", listOf(
        "M4 10h10v10H4z", "M15 9m-5.5 0a5.5 5.5 0 1 0 11.0 0a5.5 5.5 0 1 0 -11.0 0"),
        body = listOf(0, 1))
    /**
     * Named arguments make the order of body and filled irrelevant here. Body 0 tints the outer
     * frame, and the diamond fill is painted above the two divider strokes.
     */
    val tabFrame = icon("tabframe", listOf(
        "M3 7h18v10H3z", "M9 7v10", "M15 7v10"), body = listOf(0),
        filled = listOf("M12 9.6l2.4 2.4-2.4 2.4L9.6 12z"))
    val tabLayer = icon("tablayer", listOf(
        "M12 4l8.5 4.5L12 13 3.5 8.5z", "M3.5 12.5L12 17l8.5-4.5", "M3.5 16.5L12 21l8.5-4.5"),
        body = listOf(0))
    val tabProject = icon("tabproject", listOf("M6 3.5h8.5L18.5 7.5v13H6z",
        "M14.5 3.5v4h4", "M9 12.5h6", "M9 16h6"), body = listOf(0))
    val layerNormal = icon("layernormal", listOf("M12 7.5l8.5 4.5L12 16.5 3.5 12z"), body = listOf(0))

    // Keyframe: filled diamond.
    val key = icon("key", emptyList(),
        filled = listOf("M12 4.5l7.5 7.5-7.5 7.5L4.5 12z"))
    /**
     * Index 0 is the head circle, so the open shoulder arc is left untinted.
     */
    val account = icon("account", listOf(
        "M8 8a4 4 0 1 0 8 0a4 4 0 1 0 -8 0",
        "M4.5 20.5c.7-3.9 3.7-6.5 7.5-6.5s6.8 2.6 7.5 6.5"), body = listOf(0))
    /**
     * Same diamond as key, but stroked, with a tinted interior only in the active variant instead
     * of a solid fill in every state.
     */
    val keyBlank = icon("keyblank", listOf("M12 4.5l7.5 7.5-7.5 7.5L4.5 12z"), body = listOf(0))
    /** frame add/remove: plus / minus. */
    val frameAdd = icon("frameadd", listOf("M12 5v14", "M5 12h14"))
    val frameRemove = icon("frameremove", listOf("M5 12h14"))
    val label = icon("label", listOf(
        "M4 6.5A1.5 1.5 0 0 1 5.5 5H14l5.5 7-5.5 7H5.5A1.5 1.5 0 0 1 4 17.5z"),
        filled = listOf("M8.8 12m-1.4 0a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0 -2.8 0"), body = listOf(0))
    /** Tween: arrow between two keys. */
    val tween = icon("tween", listOf("M7 12h10", "M14.5 9.5L17 12l-2.5 2.5"),
        filled = listOf("M5 9.5l2.5 2.5L5 14.5 2.5 12z", "M19 9.5l2.5 2.5-2.5 2.5-2.5-2.5z"))
    val mask = icon("mask", listOf("M4.5 4.5h15v15h-15z"),
        filled = listOf("M12 12m-4.5 0a4.5 4.5 0 1 0 9.0 0a4.5 4.5 0 1 0 -9.0 0"))
    val guide = icon("guide", listOf("M4 19.5l2-2", "M8.5 15l2-2", "M13 10.5l2-2", "M17.5 6l2-2"))
    val pin = icon("pin", listOf("M9 4h6", "M10 4v5.5L7 13h10l-3-3.5V4", "M12 13v7"), body = listOf(1))
    val sound = icon("sound", listOf("M4 10.5v3", "M8 7v10", "M12 4v16", "M16 8v8", "M20 10.5v3"))
    val rows = icon("rows", listOf("M4 5h16v14H4z", "M4 9.7h16", "M4 14.3h16"), body = listOf(0))
    val stepBack = icon("stepback", listOf("M6.5 5.5v13"),
        filled = listOf("M18 6.3v11.4a.6.6 0 0 1-.9.5L9 12.5a.6.6 0 0 1 0-1l8.1-5.7a.6.6 0 0 1 .9.5z"))
    val stepForward = icon("stepforward", listOf("M17.5 5.5v13"),
        filled = listOf("M6 6.3v11.4a.6.6 0 0 0 .9.5L15 12.5a.6.6 0 0 0 0-1L6.9 5.8a.6.6 0 0 0-.9.5z"))
    val graphic = icon("graphic", listOf("M4 4h16v16H4z", "M7.5 16.5l3-5 3 5z", "M15.5 9m-2 0a2 2 0 1 0 4 0a2 2 0 1 0 -4 0"))
    val clip = icon("clip", listOf("M4 5h16v14H4z", "M8 5v14", "M16 5v14", "M4 9.7h4", "M4 14.3h4", "M16 9.7h4", "M16 14.3h4"))
    val image = icon("image", listOf("M4 5h16v14H4z", "M4 16l5-5 4 4 2.5-2.5L20 17",
        "M15.5 9m-1.5 0a1.5 1.5 0 1 0 3.0 0a1.5 1.5 0 1 0 -3.0 0"), body = listOf(0))

    /**
     * Paints in a fixed back-to-front order, because later paths in an ImageVector draw over
     * earlier ones: translucent body tints first, then gradient fills, then strokes, then solid
     * fills. Every path is white. body is null for the plain vector and a list of stroke indices
     * for the active one. Each index must be below stroke.size, or stroke[it] throws.
     */
    private fun build(name: String, stroke: List<String>, filled: List<String>,
                      grad: List<String>, width: Float, body: List<Int>?): ImageVector {
        // The viewport is 24 by 24 units and the default size is 24 dp, so at the default size one
        // path unit maps to one dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Reuses the stroke path's data as a fill at 0.35 alpha, and an open subpath is filled as
        // if it were closed. The tint is added first so the outline stroke drawn later covers its
        // edge.
        body?.forEach { b.addPath(addPathNodes(stroke[it]), fill = SolidColor(Color.White), fillAlpha = 0.35f) }
        // Gradient fill fading to transparent toward +x.
        grad.forEach {
            // For every grad path the gradient runs horizontally from (4.5, 12) to (19.5, 12) in
            // viewport units, from opaque white to fully transparent. At x 12, halfway along, the
            // alpha is about 0.5. Under the default clamp tiling, points left of 4.5 stay opaque
            // and points right of 19.5 stay transparent.
            b.addPath(addPathNodes(it),
                fill = Brush.linearGradient(
                    listOf(Color.White, Color.White.copy(alpha = 0f)),
                    start = Offset(4.5f, 12f), end = Offset(19.5f, 12f)))
        }
        // width applies to every stroke path of the icon. Round caps and joins let a
        // near-zero-length segment render as a dot: more uses h.01 with width 3, which gives dots
        // about 3 units across.
        stroke.forEach { b.addPath(addPathNodes(it), stroke = SolidColor(Color.White), strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) }
        // No stroke is set on these paths, so filled shapes have no outline. They are painted
        // last, above everything else.
        filled.forEach { b.addPath(addPathNodes(it), fill = SolidColor(Color.White)) }
        return b.build()
    }

    /** [body]: indices of the stroke paths that the active variant also fills
     *  with a translucent tint; an empty list means no active variant. */
    private fun icon(name: String, stroke: List<String>, filled: List<String> = emptyList(),
                     width: Float = 1.8f, body: List<Int> = emptyList(),
                     grad: List<String> = emptyList()): ImageVector {
        // The plain vector is always built with a null body, so it carries no tint, even for icons
        // that have an active variant.
        val v = build(name, stroke, filled, grad, width, null)
        // The active variant gets the name with an _active suffix and is stored under the plain
        // vector that this call returns, which is the reference activeOf later looks up. For such
        // icons, every path string is parsed twice.
        if (body.isNotEmpty()) active[v] = build(name + "_active", stroke, filled, grad, width, body)
        return v
    }
}
