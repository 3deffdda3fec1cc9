/*
 * Holds an app-wide list of saved colours and a recent-colour history as Compose state lists, and
 * persists both to SharedPreferences as comma-separated hex strings. init loads the stored lists
 * once. Until init has run, the lists can change but nothing is written, because every write goes
 * through a null prefs.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import app.dalririx.core.model.Colors

/**
 * App-wide colour store: colours the user *saves* (no cap) plus a *recent*
 * history (most recent first, at most RECENT_MAX). Persisted to SharedPreferences.
 *
 * `use(c)` puts `c` at the front of recent (already a member it moves to the front),
 * truncated to `RECENT_MAX`.
 */
object SavedColors {
    const val RECENT_MAX = 8
    private var prefs: SharedPreferences? = null

    /** The saved colours (unbounded, in insertion order). */
    val colors = mutableStateListOf<Int>()

    /** Recent colours, most-recently-used first (LRU, max RECENT_MAX). */
    val recent = mutableStateListOf<Int>()

    fun init(context: Context) {
        // Only the first call loads anything; later calls return straight away.
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences("colors", Context.MODE_PRIVATE)
        prefs = p
        // Any saved colours added before init are dropped here, because they were never written.
        colors.clear()
        p.getString("saved", null)?.split(',')?.mapNotNull { it.trim().ifEmpty { null }?.let(Colors::fromHex) }
            ?.let { colors.addAll(it) }
        // Colours used before init are re-applied on top of the stored history.
        val currentRecent = recent.toList()
        recent.clear()
        p.getString("recent", null)?.split(',')?.mapNotNull { it.trim().ifEmpty { null }?.let(Colors::fromHex) }
            ?.take(RECENT_MAX)?.let { recent.addAll(it) }
        // Reversed so the latest pre-init use ends up in front: pre-init [A,B] over stored [C,D]
        // goes use(B) giving [B,C,D], then use(A) giving [A,B,C,D].
        for (c in currentRecent.asReversed()) use(c)
    }

    /**
     * Duplicates are ignored, so no save happens.
     */
    fun add(c: Int) { if (c !in colors) { colors.add(c); save() } }
    fun remove(c: Int) { colors.remove(c); save() }
    private fun save() { prefs?.edit()?.putString("saved", colors.joinToString(",") { Colors.toHex(it) })?.apply() }

    /** Record `c` as the most-recent, recent colour (LRU, max RECENT_MAX). */
    fun use(c: Int) {
        // Already in front, so skip the reorder and the write.
        if (recent.firstOrNull() == c) return
        recent.remove(c)
        recent.add(0, c)
        while (recent.size > RECENT_MAX) recent.removeAt(recent.size - 1)
        // Persist the recent list.
        prefs?.edit()?.putString("recent", recent.joinToString(",") { Colors.toHex(it) })?.apply()
    }
}
