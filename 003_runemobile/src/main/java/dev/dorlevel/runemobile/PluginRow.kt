/*
 * Immutable record of one plugin's identity, description, tags, enable and active flags, and
 * config details.
 */
package dev.dorlevel.runemobile

data class PluginRow(
    val className: String,
    val name: String,
    val description: String,
    val tags: String,
    val enabled: Boolean,
    val active: Boolean,
    val hasConfig: Boolean,
    val configGroup: String?,
    val pinned: Boolean,
    val configOnly: Boolean,
)
