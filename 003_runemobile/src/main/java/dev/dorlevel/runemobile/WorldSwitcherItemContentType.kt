/*
 * Turns a per-row content-type function into an index-based one by looking up items[index].
 */
package dev.dorlevel.runemobile

class WorldSwitcherItemContentType(
    private val contentType: (WorldRow) -> Any?,
    private val items: List<WorldRow>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
