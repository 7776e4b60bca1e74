/*
 * Immutable value holding a name plus step, item and general string lists, compared by value.
 */
package dev.dorlevel.runemobile

data class ActiveQuestVm(
    val name: String,
    val steps: List<String>,
    val items: List<String>,
    val general: List<String>,
)
