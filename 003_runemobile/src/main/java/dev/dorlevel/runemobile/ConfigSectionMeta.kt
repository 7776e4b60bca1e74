/*
 * Immutable description of one configuration section and its default collapsed state.
 */
package dev.dorlevel.runemobile

data class ConfigSectionMeta(
    val key: String,
    val name: String,
    val description: String,
    val closedByDefault: Boolean,
)
