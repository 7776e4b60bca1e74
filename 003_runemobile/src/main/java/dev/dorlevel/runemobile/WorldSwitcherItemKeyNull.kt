package dev.dorlevel.runemobile

/**
 * A function that ignores its argument and always returns null.
 */
object WorldSwitcherItemKeyNull : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
