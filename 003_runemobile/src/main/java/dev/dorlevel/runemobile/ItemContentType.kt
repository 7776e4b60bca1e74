/*
 * Maps a list index to its row's content type through the given function.
 */
package dev.dorlevel.runemobile

class ItemContentType(
    private val contentType: (HubRow) -> Any?,
    private val items: List<HubRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
