/*
 * Sorts symbols on a single flag: whether they sit in the given folder.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.Symbol

import kotlin.comparisons.compareValues

/** Symbols in the folder first, then the rest. */
class ParticlesPanelFolderComparator(private val folder: String) : Comparator<Symbol> {
    override fun compare(a: Symbol, b: Symbol): Int {
        // Symbols in the same group compare as 0, so a stable sort keeps their existing order.
        return compareValues(
            if (a.folder == folder) 0 else 1,
            if (b.folder == folder) 0 else 1,
        )
    }
}
