/*
 * Draws one world-switcher row: it takes the WorldRow at the index, marks it selected when its id
 * equals the shared current value, and builds hop and favourite callbacks that pass work to
 * JvmLauncher.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class WorldSwitcherItemContent(
    private val items: List<WorldRow>,
    private val current: MutableState<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val w = items[index]
        val selected = w.id == current.value
        // Remembered per row, so the callbacks are rebuilt only when the WorldRow changes.
        val onHop = remember(w) {
            { ->
                MainActivity.armHopScrimHook?.invoke("Hopping to world ${w.id}…")
                JvmLauncher.onBridgeTouch(worldHopAction(w))
                kotlin.Unit
            }
        }
        val onToggleFavourite = remember(w) {
            { ->
                JvmLauncher.onBridgeTouch({
                    // Sends the opposite of the row's current favourite flag.
                    JvmLauncher.worldSetFavourite(w.id, !w.favourite)
                })
                kotlin.Unit
            }
        }
        WorldRowItem(w, selected, onHop, onToggleFavourite);
        HorizontalDivider(color = Color(0x14FFFFFF))
    }
}
