/*
 * Gives every search list item a null content type.
 */
package dev.dorlevel.runemobile

private object GeSearchNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
