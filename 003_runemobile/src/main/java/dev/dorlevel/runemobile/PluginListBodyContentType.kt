/*
 * Maps an untyped lazy-list index to the content type of the PluginRow at that position in items.
 */
package dev.dorlevel.runemobile

internal class PluginListBodyContentType(public val contentType: (PluginRow) -> Any?, public val items: List<PluginRow>) :
    (Any?) -> Any? {
    override fun invoke(index: Any?): Any? =
        contentType(items[(index as Number).toInt()])
}
