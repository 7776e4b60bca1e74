/*
 * Orders plugin rows by the wrapped comparator and uses name order only when that comparator
 * reports a tie.
 */
package dev.dorlevel.runemobile

private class NameTiebreakComparator(private val thenBy: Comparator<PluginRow>) :
    Comparator<PluginRow> {
    override fun compare(first: PluginRow, second: PluginRow): Int {
        var cmp = thenBy.compare(first, second)
        if (cmp == 0) {
            // Lowercasing both names makes "Alpha" and "alpha" compare equal.
            cmp = first.name.lowercase().compareTo(second.name.lowercase())
        }
        return cmp
    }
}
