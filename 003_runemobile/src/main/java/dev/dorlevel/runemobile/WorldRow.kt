/*
 * Immutable record of one world: id, player count, location number, member, PvP and high-risk
 * flags, activity text and favourite mark.
 */
package dev.dorlevel.runemobile

data class WorldRow(
    val id: Int,
    val players: Int,
    val location: Int,
    val members: Boolean,
    val pvp: Boolean,
    val highRisk: Boolean,
    val activity: String,
    val favourite: Boolean,
)
