/*
 * Keeps named curves as one string under the key "list" in a private preferences file. Entries are
 * split by ';', each name is split from its values by '|', and values are split by ','. save
 * writes this format and load parses it back, dropping malformed entries.
 */
package app.dalririx.ui.workspace

import android.content.Context
import android.content.SharedPreferences

import java.util.Locale

/** Mémoire locale des courbes (nom + réels par multiples de 6, en texte délimité). */
class CurvePrefs(context: Context) {

    private val prefs = context.getSharedPreferences("curves", Context.MODE_PRIVATE)

    fun load(): List<Saved> {
        val raw = prefs.getString("list", null) ?: return emptyList()
        return raw.split(";").mapNotNull { entry ->
            val split = entry.indexOf('|')
            if (split < 0) return@mapNotNull null
            val nums = entry.substring(split + 1).split(",").mapNotNull { it.toDoubleOrNull() }
            // Unparseable numbers are skipped before counting; for example, 12 values are kept and
            // 7 are dropped.
            if (nums.isEmpty() || nums.size % 6 != 0) return@mapNotNull null
            Saved(entry.substring(0, split), nums)
        }
    }

    fun save(list: List<Saved>) {
        // Separators inside names become spaces, so a name cannot split an entry on load.
        val raw = list.joinToString(";") { c ->
            "${c.name.replace(";", " ").replace("|", " ")}|" +
                c.values.joinToString(",") { v -> "%.4f".format(Locale.US, v) }
        }
        prefs.edit().putString("list", raw).apply()
    }

    /** Une courbe sauvegardée. */
    data class Saved(val name: String, val values: List<Double>)
}
