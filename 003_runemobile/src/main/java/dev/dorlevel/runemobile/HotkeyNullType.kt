package dev.dorlevel.runemobile

/** Default content type for hotkey list items: always null. */
private object HotkeyNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
