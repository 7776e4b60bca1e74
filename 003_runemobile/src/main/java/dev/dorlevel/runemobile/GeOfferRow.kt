/*
 * Draws the offer at index i as one row, then a faint divider below it.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.GeOfferRow(items: List<GeOffer>, i: Int) {
    GeOfferItem(items[i])
    HorizontalDivider(color = Color(0x22FFFFFF))
}
