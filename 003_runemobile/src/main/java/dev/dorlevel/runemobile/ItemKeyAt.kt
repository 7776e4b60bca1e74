package dev.dorlevel.runemobile

/** Looks up the key of the item at a given position. */
private class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Index must lie within items, and the key function must not return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
