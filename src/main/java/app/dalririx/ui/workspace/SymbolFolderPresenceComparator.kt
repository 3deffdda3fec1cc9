/*
 * Orders symbols by whether they have a folder: false sorts before true, so symbols without a
 * folder come first.
 */
package app.dalririx.ui.workspace

import app.dalririx.core.model.Symbol

internal class SymbolFolderPresenceComparator : kotlin.Comparator<Symbol> {
    override fun compare(a: Symbol, b: Symbol): Int {
        return kotlin.comparisons.compareValues(
            a.folder != null,
            b.folder != null,
        )
    }
}
