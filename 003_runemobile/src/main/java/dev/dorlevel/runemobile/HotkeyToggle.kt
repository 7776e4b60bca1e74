/*
 * Toggles one hotkey in the active set, then stores and saves the new set.
 */
package dev.dorlevel.runemobile

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HotkeyToggle(
    private val prefix: String,
    private val b: BoundKeybind,
    private val ctx: Context,
    private val active: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val set = active.value.toMutableSet()
        // A hotkey counts as active if any entry starts with prefix; the first match is removed,
        // otherwise prefix plus the label is added.
        val found = set.firstOrNull { it.startsWith(prefix) }
        if (found != null) set.remove(found) else set.add(prefix + b.label)
        active.value = set
        saveActiveHotkeys(ctx, set)
    }
}
