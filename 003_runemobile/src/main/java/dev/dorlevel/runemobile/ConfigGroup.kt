package dev.dorlevel.runemobile

/** One panel group: the section metadata plus the rows it holds. */
internal data class ConfigGroup(
    val meta: ConfigSectionMeta?,
    val items: List<ConfigItem>,
)
