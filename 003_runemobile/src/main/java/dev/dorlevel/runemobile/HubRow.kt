/*
 * Immutable row of names, nullable text fields and install flags; installing defaults to false
 * when omitted.
 */
package dev.dorlevel.runemobile

data class HubRow(
    val internalName: String,
    val displayName: String,
    val author: String?,
    val description: String?,
    val version: String?,
    val unavailable: String?,
    val installed: Boolean,
    val installing: Boolean = false,
)
