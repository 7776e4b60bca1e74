/*
 * Lazy-list item lambda that draws the loot source at the given index with LootSourceItem and then
 * a faint divider; the index must lie within items.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class LootTrackerItemContent(private val items: List<LootSource>) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        LootSourceItem(s)
        HorizontalDivider(color = Color(0x22FFFFFF))
    }
}
