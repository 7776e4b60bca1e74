package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A GE item-search result row followed by a divider. */
@Composable
internal fun LazyItemScope.GeSearchHitRow(items: List<GeSearchHit>, i: Int) {
    // Throws if i is outside items, so pass only valid list indices.
    GeSearchItem(items[i])
    HorizontalDivider(color = Color(0x22FFFFFF))
}
