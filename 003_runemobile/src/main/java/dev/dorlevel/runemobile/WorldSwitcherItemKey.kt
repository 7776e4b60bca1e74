/*
 * Turns a per-row key function into an index-based one through items[index].
 */
package dev.dorlevel.runemobile

class WorldSwitcherItemKey(
    private val key: (WorldRow) -> Any?,
    private val items: List<WorldRow>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
