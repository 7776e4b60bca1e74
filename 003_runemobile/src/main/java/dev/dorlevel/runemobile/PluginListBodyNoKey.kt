/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package dev.dorlevel.runemobile

internal object PluginListBodyNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
