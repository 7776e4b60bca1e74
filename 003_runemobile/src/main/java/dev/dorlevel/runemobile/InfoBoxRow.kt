package dev.dorlevel.runemobile

/**
 * One info box: its index, internal name, text, tooltip and menu entries.
 */
data class InfoBoxRow(
    val index: Int,
    val name: String,
    val text: String,
    val tooltip: String,
    val menu: List<String>,
)
