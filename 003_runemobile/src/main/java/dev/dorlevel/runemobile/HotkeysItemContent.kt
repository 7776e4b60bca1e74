/*
 * Draws one hotkey list row: the keybind at the index counts as enabled when any active entry
 * starts with its group-and-key prefix, and it gets a remembered toggle and a faint divider.
 */
package dev.dorlevel.runemobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

private class HotkeysItemContent(
    private val items: List<BoundKeybind>,
    private val ctx: Context,
    private val active: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        val bb = items[index]
        // Active entries start with "group\u0001key\u0001".
        val key = bb.group + "\u0001" + bb.key + "\u0001"
        // The trailing separator keeps key "a" from matching entries for key "ab".
        val enabled = active.value.any { it.startsWith(key) }
        // Rebuilt only when key, keybind or context change.
        val onToggle = remember(key, bb, ctx) { HotkeyToggle(key, bb, ctx, active) }
        HotkeyRow(bb, enabled, onToggle)
        HorizontalDivider(color = Color(0x18FFFFFF))
    }
}
