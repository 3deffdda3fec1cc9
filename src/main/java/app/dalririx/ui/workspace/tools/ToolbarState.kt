/*
 * Holds the tool-strip layout as Compose state, so composables that read entries or visibleTools
 * recompose when it changes. The layout is loaded once from ToolbarPrefs at construction, and
 * update and reset write through to those prefs. Rail and strip visibility are instead read from
 * and toggled in the AppSettings workspace layout.
 */
package app.dalririx.ui.workspace.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.dalririx.core.workspace.Dock
import app.dalririx.data.AppSettings

/**
 * Screen-level, observable tool-strip model. [visibleTools] is what the strip
 * renders; [update] replaces and saves the layout, ignoring one with no visible
 * tool; [reset] restores the defaults.
 */
class ToolbarState(private val prefs: ToolbarPrefs) {

    /**
     * Loading at construction means load's migrations run when this state is created.
     */
    var entries by mutableStateOf(prefs.load())
        private set

    /**
     * Recomputed on every read, in layout order, by looking up each visible tool's spec in the
     * registry.
     */
    val visibleTools: List<ToolSpec>
        get() = entries.filter { it.visible }.map { ToolRegistry.spec(it.tool) }

    fun update(newEntries: List<ToolbarPrefs.Entry>) {
        // A rejected list is neither shown nor saved, so the strip always keeps at least one tool.
        if (newEntries.isEmpty() || newEntries.none { it.visible }) return
        entries = newEntries
        prefs.save(newEntries)
    }

    /**
     * Prefs are cleared first so that load rebuilds the layout from registry defaults.
     */
    fun reset() { prefs.reset(); entries = prefs.load() }

    // The docked chrome's show/hide lives in the workspace layout of AppSettings;
    // the edge rail is HIDDEN-or-not, the strip a plain visible flag.
    val railVisible: Boolean
        get() = AppSettings.workspace.tools != Dock.HIDDEN
    val stripVisible: Boolean
        get() = AppSettings.workspace.strip

    fun toggleRail() { AppSettings.toggleToolsRail() }
    fun toggleStrip() { AppSettings.updateWorkspace { it.copy(strip = !it.strip) } }
}
