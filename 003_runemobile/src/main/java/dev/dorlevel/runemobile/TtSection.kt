/*
 * Groups a list of TtItem values under one title string, with value-based equality.
 */
package dev.dorlevel.runemobile

data class TtSection(val title: String, val items: List<TtItem>)
