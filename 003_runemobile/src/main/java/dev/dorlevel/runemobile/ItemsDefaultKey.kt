package dev.dorlevel.runemobile

/** Default content type for the list items overload: always null. */
private object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
