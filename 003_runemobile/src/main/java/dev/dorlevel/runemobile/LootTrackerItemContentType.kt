/*
 * Maps a lazy-list index to the content type of that loot source.
 */
package dev.dorlevel.runemobile

private class LootTrackerItemContentType(
    private val contentType: (LootSource) -> Any?,
    private val items: List<LootSource>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
