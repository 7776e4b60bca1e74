/*
 * Refreshes the plugin rows and the loading flag by handing both straight to reload.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState

private suspend fun reloadRowsOnStart(
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
) {
    reload(rows, loading)
}
