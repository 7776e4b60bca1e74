package dev.dorlevel.runemobile

/** Maps an item index to the key of the item at that index. */
private class GeOfferItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if p1 is outside the bounds of items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
