/*
 * Orders symbols by folder name; a null folder compares as an empty string and so sorts first.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.Symbol

internal class SymbolFolderComparator : kotlin.Comparator<Symbol> {
    override fun compare(a: Symbol, b: Symbol): Int {
        return kotlin.comparisons.compareValues(a.folder ?: "", b.folder ?: "")
    }
}
