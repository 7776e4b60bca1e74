/*
 * Immutable per-skill snapshot of experience gained, hourly rates, amounts still needed, start and
 * end levels, and a fractional progress value.
 */
package dev.dorlevel.runemobile

data class XpRow(
    val skill: String,
    val xpGained: Int,
    val xpHr: Int,
    val xpLeft: Int,
    val actions: Int,
    val actionsLeft: Int,
    val actionsHr: Int,
    val timeToLevelSec: Int,
    val startLevel: Int,
    val endLevel: Int,
    val progress: Double,
)
