/*
 * Immutable search result pairing an item id and name with a price.
 */
package dev.dorlevel.runemobile

data class GeSearchHit(
    val id: Int,
    val name: String,
    val price: Long,
)
