/*
 * Draws the trade at index i of the history state, then a faint divider.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.GeTradeRow(history: MutableState<List<GeTrade>>, i: Int) {
    // Index i must be within the current history list.
    GeTradeItem(history.value[i])
    HorizontalDivider(color = Color(0x22FFFFFF))
}
