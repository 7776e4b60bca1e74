/*
 * Animates the lazy list back to its first item, index 0.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(listState: LazyListState) = listState.animateScrollToItem(0)
