package dev.dorlevel.runemobile

/** One setting row: its key, labels, type and current value, optional
 *  choices/units/bounds, and the section it belongs to. */
data class ConfigItem(
    val key: String,
    val name: String,
    val description: String,
    val type: String,
    val value: String?,
    val choices: List<String>?,
    val choiceValues: List<String>?,
    val units: String?,
    val secret: Boolean,
    val alpha: Boolean,
    val min: Int?,
    val max: Int?,
    val section: String,
)
