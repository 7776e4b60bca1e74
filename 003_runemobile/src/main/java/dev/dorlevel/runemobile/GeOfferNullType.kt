/*
 * Gives every offer list item a null content type.
 */
package dev.dorlevel.runemobile

private object GeOfferNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
