/*
 * Waits four seconds, reloads the rows, then drops this row's class name from the pending set.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun removePendingAfterDelay(
    p: PluginRow,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    pending: MutableState<Set<String>>,
) {
    delay(4000L)
    reload(rows, loading)
    // This runs after reload, so the name stays pending until reload returns, and a missing name
    // leaves the set unchanged.
    pending.value = pending.value - p.className
}
