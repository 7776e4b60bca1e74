package dev.dorlevel.runemobile

/** A saved config profile. */
data class ConfigProfile(
    val id: Long,
    val name: String,
    val active: Boolean,
    val sync: Boolean,
)
