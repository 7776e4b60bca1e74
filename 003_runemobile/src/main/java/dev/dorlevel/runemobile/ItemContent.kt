/*
 * Renders one lazy-list entry per index: it looks up the HubRow, wraps a toggle-install click
 * handler around it and the shared row and status-line states, then draws the row followed by a
 * faint divider.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

class ItemContent(
    private val items: List<HubRow>,
    private val coroutineScope: CoroutineScope,
    private val rowsState: MutableState<List<HubRow>>,
    private val statusLineState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Keyed on the scope and row, so recompositions reuse the same action object until either
        // changes; the two states are captured but are not keys.
        val onClick = remember(coroutineScope, row) {
            ToggleInstallAction(
                row = row,
                scope = coroutineScope,
                rows = rowsState,
                statusLine = statusLineState,
            )
        }
        HubRowItem(row = row, onClick = onClick)
        HorizontalDivider(color = Color(0x22FFFFFF))
    }
}
