/*
 * Maps a lazy-list index to the key of that time tracking section.
 */
package dev.dorlevel.runemobile

private class TimeTrackingItemKey(
    private val key: (TtSection) -> Any,
    private val items: List<TtSection>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
