package dev.dorlevel.runemobile

/** The forwarding content-type counterpart of [HotkeyItemKey]. */
private class HotkeyContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Throws if p1 is outside the bounds of items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
