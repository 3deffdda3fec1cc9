/*
 * Stores the tool-strip layout in a private SharedPreferences file as one comma-separated string
 * of Tool enum names, where a "-" prefix marks a hidden tool. load parses that string and drops
 * unknown or unregistered tools. It then appends registry tools not yet saved, using their default
 * visibility, and runs one-time reordering migrations gated by an integer "ver" key. save writes a
 * list back in the same format, and reset clears the stored order so the next load rebuilds it
 * from registry defaults.
 */
package app.dalririx.ui.workspace.tools

import android.content.Context
import android.content.SharedPreferences

import app.dalririx.core.editor.Tool

/**
 * Persisted tool-strip customisation: the order tools appear in and which are
 * visible.
 */
class ToolbarPrefs(context: Context) {

    /**
     * One slot in the strip; a hidden entry keeps its place in the order but is not shown.
     */
    data class Entry(val tool: Tool, val visible: Boolean)

    /**
     * One file holds the keys "order", "ver", "rail" and "strip".
     */
    private val prefs = context.getSharedPreferences("toolbar", Context.MODE_PRIVATE)
    var railVisible: Boolean
        get() = prefs.getBoolean("rail", true)
        set(v) = prefs.edit().putBoolean("rail", v).apply()
    var stripVisible: Boolean
        get() = prefs.getBoolean("strip", true)
        set(v) = prefs.edit().putBoolean("strip", v).apply()

    /** The saved layout, reconciled with the registry so new/removed tools stay sound. */
    fun load(): List<Entry> {
        // Null before anything is saved or after reset; saved is then empty and the layout comes
        // only from the registry.
        val raw = prefs.getString("order", null)
        // Example: "SELECT,-BRUSH,FOO" gives SELECT visible and BRUSH hidden, while FOO matches no
        // Tool and is dropped by mapNotNull.
        val saved = raw?.split(',')
            ?.mapNotNull { tok ->
                val visible = !tok.startsWith("-")
                val name = tok.removePrefix("-")
                Tool.entries.find { it.name == name }?.let { Entry(it, visible) }
            }
            .orEmpty()
        val known = saved.map { it.tool }.toSet()
        // Registry tools absent from the stored string are appended at the end, in registry order,
        // with their default visibility.
        val merged = saved + ToolRegistry.all.filter { it.tool !in known }
            .map { Entry(it.tool, it.defaultVisible) }
        // Drops saved tools the registry no longer lists, so every returned entry can be mapped to
        // a spec.
        var list = merged.filter { e -> ToolRegistry.all.any { it.tool == e.tool } }

        // One-time layout migrations, keyed by the stored version. Each moves a tool
        // (made visible) right after its anchor; a saved layout is rewritten.

        // v2: TRANSFORM right after SELECT, or first if SELECT is missing.
        if (prefs.getInt("ver", 0) < 2) {
            val t = list.find { it.tool == Tool.TRANSFORM }
            if (t != null) {
                // The tool is removed before the anchor is searched, so the index stays right when
                // the tool sat before its anchor: [TRANSFORM, A, SELECT] becomes [A, SELECT],
                // anchor 1, insert at 2, giving [A, SELECT, TRANSFORM].
                val moved = list.filter { it.tool != Tool.TRANSFORM }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.SELECT }
                // Only this step puts the tool first when the anchor is missing; the later steps
                // append it at the end.
                moved.add(if (anchor < 0) 0 else anchor + 1, t.copy(visible = true))
                list = moved
            }
            // The rewritten order is persisted only when a layout was stored; otherwise each load
            // rebuilds it from the registry.
            if (raw != null) save(list)
            // The version advances even when the tool is absent, so each step runs at most once; a
            // layout at version 0 passes through every step in turn.
            prefs.edit().putInt("ver", 2).apply()
        }
        // v3: PENCIL right after BRUSH.
        if (prefs.getInt("ver", 0) < 3) {
            val pencil = list.find { it.tool == Tool.PENCIL }
            if (pencil != null) {
                val moved = list.filter { it.tool != Tool.PENCIL }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.BRUSH }
                moved.add(if (anchor < 0) moved.size else anchor + 1, pencil.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 3).apply()
        }
        // v4: GRADIENT right after FILL.
        if (prefs.getInt("ver", 0) < 4) {
            val g = list.find { it.tool == Tool.GRADIENT }
            if (g != null) {
                val moved = list.filter { it.tool != Tool.GRADIENT }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.FILL }
                moved.add(if (anchor < 0) moved.size else anchor + 1, g.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 4).apply()
        }
        // v5: TEXT right after SHAPE_ELLIPSE.
        if (prefs.getInt("ver", 0) < 5) {
            val text = list.find { it.tool == Tool.TEXT }
            if (text != null) {
                val moved = list.filter { it.tool != Tool.TEXT }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.SHAPE_ELLIPSE }
                moved.add(if (anchor < 0) moved.size else anchor + 1, text.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 5).apply()
        }
        // v6: CAMERA right after TEXT.
        if (prefs.getInt("ver", 0) < 6) {
            val cam = list.find { it.tool == Tool.CAMERA }
            if (cam != null) {
                val moved = list.filter { it.tool != Tool.CAMERA }.toMutableList()
                // Relies on the v5 step having already placed TEXT, so the steps must stay in this
                // order.
                val anchor = moved.indexOfFirst { it.tool == Tool.TEXT }
                moved.add(if (anchor < 0) moved.size else anchor + 1, cam.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 6).apply()
        }
        // v7: BONE right after CAMERA.
        if (prefs.getInt("ver", 0) < 7) {
            val bone = list.find { it.tool == Tool.BONE }
            if (bone != null) {
                val moved = list.filter { it.tool != Tool.BONE }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.CAMERA }
                moved.add(if (anchor < 0) moved.size else anchor + 1, bone.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 7).apply()
        }
        // v8: INK right after FILL, PIN right after BONE.
        if (prefs.getInt("ver", 0) < 8) {
            // Each pair is applied to the list left by the previous pair, so PIN is placed after
            // BONE's position at that moment.
            for ((tool, anchorTool) in listOf(Tool.INK to Tool.FILL, Tool.PIN to Tool.BONE)) {
                // An absent tool is skipped with no change to its visibility.
                val e = list.find { it.tool == tool } ?: continue
                val moved = list.filter { it.tool != tool }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == anchorTool }
                moved.add(if (anchor < 0) moved.size else anchor + 1, e.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 8).apply()
        }
        // v9: PARTICLES right after PIN.
        if (prefs.getInt("ver", 0) < 9) {
            val p = list.find { it.tool == Tool.PARTICLES }
            if (p != null) {
                val moved = list.filter { it.tool != Tool.PARTICLES }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.PIN }
                moved.add(if (anchor < 0) moved.size else anchor + 1, p.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 9).apply()
        }
        // v10: LIGHT right after PARTICLES.
        if (prefs.getInt("ver", 0) < 10) {
            val l = list.find { it.tool == Tool.LIGHT }
            if (l != null) {
                val moved = list.filter { it.tool != Tool.LIGHT }.toMutableList()
                val anchor = moved.indexOfFirst { it.tool == Tool.PARTICLES }
                moved.add(if (anchor < 0) moved.size else anchor + 1, l.copy(visible = true))
                list = moved
            }
            if (raw != null) save(list)
            prefs.edit().putInt("ver", 10).apply()
        }
        return list
    }

    /**
     * Inverse of the parsing in load: [SELECT visible, BRUSH hidden] is written as
     * "SELECT,-BRUSH".
     */
    fun save(entries: List<Entry>) {
        prefs.edit().putString("order", entries.joinToString(",") {
            (if (it.visible) "" else "-") + it.tool.name
        }).apply()
    }

    /**
     * Only the order is removed; "ver" stays, so migrations do not rerun and registry defaults
     * apply on the next load.
     */
    fun reset() = prefs.edit().remove("order").apply()
}
