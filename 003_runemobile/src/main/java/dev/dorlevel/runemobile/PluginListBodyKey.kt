/*
 * Maps an untyped lazy-list index to the key of the row at that position.
 */
package dev.dorlevel.runemobile

internal class PluginListBodyKey(public val key: (PluginRow) -> Any, public val items: List<PluginRow>) :
    (Any?) -> Any? {
    override fun invoke(index: Any?): Any? =
        key(items[(index as Number).toInt()])
}
