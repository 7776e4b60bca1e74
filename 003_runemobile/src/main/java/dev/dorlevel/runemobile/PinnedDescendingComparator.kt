/*
 * Puts pinned rows first, because swapping the arguments reverses false-before-true boolean order.
 */
package dev.dorlevel.runemobile

private class PinnedDescendingComparator : Comparator<PluginRow> {
    override fun compare(first: PluginRow, second: PluginRow): Int =
        second.pinned.compareTo(first.pinned)
}
