/*
 * Maps a lazy-list index to the key of that loot source.
 */
package dev.dorlevel.runemobile

private class LootTrackerItemKey(
    private val key: (LootSource) -> Any,
    private val items: List<LootSource>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
