/*
 * Maps a list index to its row's key through the given function.
 */
package dev.dorlevel.runemobile

class ItemKey(
    private val key: (HubRow) -> Any,
    private val items: List<HubRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
