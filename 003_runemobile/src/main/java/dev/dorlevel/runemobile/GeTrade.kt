/*
 * Immutable trade record: a buy flag, item name, quantity and price.
 */
package dev.dorlevel.runemobile

data class GeTrade(
    val buy: Boolean,
    val name: String,
    val qty: Int,
    val price: Long,
)
