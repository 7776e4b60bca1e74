package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun pluginPanelLambda17(state: MutableState<List<PluginRow>>): List<PluginRow> = state.value

internal fun pluginPanelLambda20(state: MutableState<String>): String = state.value

internal fun pluginPanelLambda23(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda26(state: MutableState<String>): String = state.value

internal fun pluginPanelLambda29(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda30(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda32(state: MutableState<List<PanelEntry>>): List<PanelEntry> = state.value

internal fun pluginPanelLambda35(state: MutableState<BooleanArray>): BooleanArray = state.value

internal fun pluginPanelLambda38(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

internal fun pluginPanelLambda41(state: MutableState<Pair<Int, String>?>): Pair<Int, String>? = state.value

internal fun pluginPanelLambda44(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda45(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda47(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda48(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda50(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda53(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda56(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda57(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda59(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda60(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda62(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda65(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda68(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda69(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda71(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda74(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda77(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda78(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda80(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda83(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda84(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda86(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda89(state: MutableState<Set<String>>): Set<String> = state.value

// Fetches the plugin list off the main thread and publishes it, clearing the loading flag.
internal suspend fun reload(rows: MutableState<List<PluginRow>>, loading: MutableState<Boolean>) {
    // The bridge call and its blocking get() both run on the IO dispatcher, so the calling
    // coroutine suspends rather than blocking. A null result throws at the !! below, before the
    // loading flag is cleared.
    val json = withContext(Dispatchers.IO) { JvmLauncher.onBridge { JvmLauncher.listPlugins() }.get() }
    // Rows are published before loading is cleared, so by the time loading reads false the new
    // list is already in place.
    pluginPanelLambda18(rows, parsePlugins(json!!))
    pluginPanelLambda24(loading, false)
}

// Closes the topmost open sub-view; returns false when nothing was open.
private fun pluginPanelPopSub(
    scope: CoroutineScope,
    detailOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    sortOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    logOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    updateOpen: MutableState<Boolean>,
    removeOpen: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    pendingCode: MutableState<Pair<Int, String>?>,
    pendingPair: MutableState<Pair<String, String>?>,
): Boolean {
    // Branch order sets the closing priority, and each call closes exactly one thing: the first
    // open flag in this list, so a detail view closes before a search that is open under it.
    when {
        pluginPanelLambda44(detailOpen) -> pluginPanelLambda45(detailOpen, false)
        pluginPanelLambda47(searchOpen) -> pluginPanelLambda48(searchOpen, false)
        pluginPanelLambda50(sortOpen) -> pluginPanelLambda51(sortOpen, false)
        pluginPanelLambda53(settingsOpen) -> pluginPanelLambda54(settingsOpen, false)
        pluginPanelLambda56(infoOpen) -> pluginPanelLambda57(infoOpen, false)
        pluginPanelLambda59(logOpen) -> pluginPanelLambda60(logOpen, false)
        pluginPanelLambda65(helpOpen) -> pluginPanelLambda66(helpOpen, false)
        pluginPanelLambda68(aboutOpen) -> pluginPanelLambda69(aboutOpen, false)
        pluginPanelLambda74(updateOpen) -> pluginPanelLambda75(updateOpen, false)
        pluginPanelLambda77(removeOpen) -> pluginPanelLambda78(removeOpen, false)
        // A pending reload request takes up one back press. Clearing the flag and starting the
        // reload both count as handled, and the reload runs in the background after this returns
        // true.
        pluginPanelLambda83(reloadRequested) -> {
            pluginPanelLambda84(reloadRequested, false)
            // The launch returns at once. The loading flag is not set here; only reload clears it,
            // when it finishes.
            scope.launch { reload(rows, loading) }
        }
        pluginPanelLambda86(confirmOpen) -> pluginPanelLambda87(confirmOpen, false)
        // A pending code is dropped before a pending pair is looked at, so if both are set it
        // takes two back presses to clear them.
        pluginPanelLambda41(pendingCode) != null -> pluginPanelLambda42(pendingCode, null)
        else -> {
            // False is returned only when every flag above is false and both pending values are
            // null.
            if (pluginPanelLambda38(pendingPair) == null) {
                return false
            }
            pluginPanelLambda39(pendingPair, null)
        }
    }
    return true
}

// Back press: close a sub-view if one is open, otherwise leave the panel.
private fun pluginPanelOnBack(
    onBack: () -> Unit,
    scope: CoroutineScope,
    detailOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    sortOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    logOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    updateOpen: MutableState<Boolean>,
    removeOpen: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    pendingCode: MutableState<Pair<Int, String>?>,
    pendingPair: MutableState<Pair<String, String>?>,
) {
    // The caller's onBack runs only when no sub-view, request or pending value was open, so one
    // press never both closes a view and leaves the panel.
    if (!pluginPanelPopSub(scope, detailOpen, searchOpen, sortOpen, settingsOpen, infoOpen, logOpen, helpOpen, aboutOpen, updateOpen, removeOpen, reloadRequested, rows, loading, confirmOpen, pendingCode, pendingPair)) onBack()
}
