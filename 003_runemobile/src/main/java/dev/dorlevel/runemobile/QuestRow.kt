package dev.dorlevel.runemobile

/**
 * One quest entry: its name, difficulty, type and raw [state].
 */
internal data class QuestRow(
    val name: String,
    val difficulty: String,
    val type: String,
    val state: String,
)
