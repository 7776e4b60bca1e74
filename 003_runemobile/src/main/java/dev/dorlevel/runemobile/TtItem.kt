package dev.dorlevel.runemobile

/**
 * One timer row.
 *
 * @property name row label.
 * @property state state text of the row.
 * @property remainingSec seconds remaining.
 * @property ready whether the row is ready.
 * @property countUp whether the row counts up.
 */
data class TtItem(
    val name: String,
    val state: String,
    val remainingSec: Long,
    val ready: Boolean,
    val countUp: Boolean,
)
