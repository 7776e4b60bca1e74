/*
 * Immutable record of group, key, label and bind strings, compared by value.
 */
package dev.dorlevel.runemobile

data class BoundKeybind(val group: String, val key: String, val label: String, val bind: String)
