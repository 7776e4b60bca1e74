/*
 * Content type function that ignores its argument and always returns null.
 */
package dev.dorlevel.runemobile

private object LootTrackerNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
