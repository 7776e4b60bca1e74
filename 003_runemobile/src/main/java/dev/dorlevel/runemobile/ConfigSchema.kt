/*
 * Pairs a config's setting rows with the metadata of their sections.
 */
package dev.dorlevel.runemobile

data class ConfigSchema(
    val items: List<ConfigItem>,
    val sections: List<ConfigSectionMeta>,
)
