/*
 * The workspace's docking layout: which side holds the tool rail, the timeline and each panel
 * tab, which panels open with it, and how it is kept in the settings as JSON (one layout, or the
 * list of saved ones). fit decides which open panels the screen has room for.
 */
package app.dalririx.core.workspace

import app.dalririx.core.i18n.L
import app.dalririx.core.json.Json
import app.dalririx.core.json.JsonValue
import app.dalririx.core.json.jsonArr

/** A place on the screen's edge; HIDDEN = not docked (a hidden rail or timeline, a floating panel). */
enum class Dock { LEFT, RIGHT, TOP, BOTTOM, HIDDEN }

/** The workspace panels, named like the UI's panel tabs. */
enum class PanelKind { TOOL, COLOR, PROPS, LIBRARY, SPRITES }

/**
 * A workspace layout. [preset] is the id of the built-in layout it is (null = the user's own);
 * [timelineRows] is the timeline's height in layer rows (0 = all layers, 1 = the strip);
 * [panels] gives each panel's dock and [open] the panel each dock opens with;
 * [rightWidth] is a side panel's width in dp.
 */
data class WorkspaceLayout(
    val name: String,
    val preset: String? = null,
    val tools: Dock = Dock.LEFT,
    val strip: Boolean = true,
    val timeline: Dock = Dock.BOTTOM,
    val timelineRows: Int = 4,
    val rightWidth: Int = 300,
    val panels: Map<PanelKind, Dock> = PanelKind.entries.associateWith { Dock.RIGHT },
    val open: Map<Dock, PanelKind> = emptyMap(),
) {
    fun dockOf(kind: PanelKind): Dock = panels[kind] ?: Dock.HIDDEN

    /** The panel tabs of [dock], in panel order. */
    fun tabsIn(dock: Dock): List<PanelKind> = PanelKind.entries.filter { dockOf(it) == dock }

    /**
     * Puts every part where the screen can show it: the rail left, right or hidden; the timeline
     * top, bottom or hidden; every panel in a dock (a TOP panel goes to the bottom, a missing one
     * to the right); open panels only in their own dock; rows in 0..99, width in 200..600.
     */
    fun normalized(): WorkspaceLayout {
        val docks = PanelKind.entries.associateWith { k ->
            when (val d = panels[k] ?: Dock.RIGHT) { Dock.TOP -> Dock.BOTTOM; else -> d }
        }
        return copy(
            tools = if (tools == Dock.LEFT || tools == Dock.RIGHT) tools else Dock.HIDDEN,
            timeline = if (timeline == Dock.TOP || timeline == Dock.BOTTOM) timeline else Dock.HIDDEN,
            timelineRows = timelineRows.coerceIn(0, 99),
            rightWidth = rightWidth.coerceIn(200, 600),
            panels = docks,
            open = open.filter { (d, k) -> d != Dock.HIDDEN && docks[k] == d },
        )
    }

    /** Same docks, rail, strip, timeline, sizes and open panels; the name and preset aside. */
    fun sameArrangement(o: WorkspaceLayout): Boolean =
        normalized().copy(name = "", preset = null) == o.normalized().copy(name = "", preset = null)

    /**
     * The panel each dock shows on a [widthDp] × [heightDp] screen, from the [open] panels (the
     * last is the current one). From the current one back, a side panel is shown while the stage
     * keeps [MIN_STAGE] dp of width, a bottom one while it keeps [MIN_STAGE] dp of height; the
     * current panel is always shown. An entry whose panel no longer docks there is skipped.
     */
    fun fit(widthDp: Int, heightDp: Int, open: List<Pair<Dock, PanelKind>>): Map<Dock, PanelKind> {
        var w = widthDp - (if (tools != Dock.HIDDEN) RAIL else 0) -
            listOf(Dock.LEFT, Dock.RIGHT).count { tabsIn(it).isNotEmpty() } * TABS
        var h = heightDp - (if (timeline != Dock.HIDDEN) TIMELINE else 0) -
            (if (tabsIn(Dock.BOTTOM).isNotEmpty()) TABS else 0)
        val out = LinkedHashMap<Dock, PanelKind>()
        for ((dock, kind) in open.asReversed()) {
            if (dock in out || dockOf(kind) != dock) continue
            val first = out.isEmpty()
            when (dock) {
                Dock.LEFT, Dock.RIGHT -> if (first || w - rightWidth >= MIN_STAGE) { out[dock] = kind; w -= rightWidth }
                Dock.BOTTOM -> if (first || h - BOTTOM_PANEL >= MIN_STAGE) { out[dock] = kind; h -= BOTTOM_PANEL }
                else -> {}
            }
        }
        return out
    }

    fun toJson(): JsonValue.Obj = JsonValue.Obj()
        .put("name", name).put("preset", preset)
        .put("tools", tools.name).put("strip", strip)
        .put("timeline", timeline.name).put("rows", timelineRows).put("width", rightWidth)
        .put("panels", JsonValue.Obj().apply { panels.forEach { (k, d) -> put(k.name, d.name) } })
        .put("open", JsonValue.Obj().apply { open.forEach { (d, k) -> put(d.name, k.name) } })

    companion object {
        /** Widths and heights in dp that fit reckons with. */
        const val RAIL = 56
        const val TABS = 44
        const val TIMELINE = 120
        const val BOTTOM_PANEL = 260
        const val MIN_STAGE = 300

        /** The built-in standard layout (its name in the current language). */
        val STANDARD: WorkspaceLayout get() = WorkspaceLayout(L("Standard", "Стандартная"), preset = "standard")

        /** The layout stored in [s]; null for no text or text that is not a layout. */
        fun parse(s: String?): WorkspaceLayout? =
            s?.let { runCatching { fromJson(Json.parse(it) as JsonValue.Obj) }.getOrNull() }

        /** The layouts stored by [encodeList]; broken entries are left out, broken text gives none. */
        fun parseList(s: String?): List<WorkspaceLayout> =
            s?.let { runCatching { (Json.parse(it) as JsonValue.Arr).list }.getOrNull() }.orEmpty()
                .mapNotNull { v -> runCatching { fromJson(v as JsonValue.Obj) }.getOrNull() }

        fun encodeList(l: List<WorkspaceLayout>): String = jsonArr(l.map { it.toJson() }).encode()

        /** Missing or unknown fields take the standard layout's values; a name is required. */
        private fun fromJson(o: JsonValue.Obj): WorkspaceLayout {
            val std = STANDARD
            fun dock(v: String?, or: Dock) = Dock.entries.find { it.name == v } ?: or
            return WorkspaceLayout(
                name = o.str("name")!!,
                preset = o.str("preset"),
                tools = dock(o.str("tools"), std.tools),
                strip = o.bool("strip") ?: std.strip,
                timeline = dock(o.str("timeline"), std.timeline),
                timelineRows = o.num("rows")?.toInt() ?: std.timelineRows,
                rightWidth = o.num("width")?.toInt() ?: std.rightWidth,
                panels = PanelKind.entries.associateWith { dock(o.obj("panels")?.str(it.name), std.dockOf(it)) },
                open = o.obj("open")?.map.orEmpty().mapNotNull { (d, k) ->
                    val kind = PanelKind.entries.find { it.name == (k as? JsonValue.Str)?.value }
                    Dock.entries.find { it.name == d }?.let { dd -> kind?.let { dd to it } }
                }.toMap(),
            ).normalized()
        }
    }
}
