/*
 * Immutable record of one offer: slot, state, name, quantities, price and progress.
 */
package dev.dorlevel.runemobile

data class GeOffer(
    val slot: Int,
    val state: String,
    val name: String,
    val qty: Int,
    val total: Int,
    val price: Long,
    val progress: Double,
)
