/*
 * Fetches a group's plugin config JSON through the bridge, waiting on the result with get() on the
 * IO dispatcher.
 */
package dev.dorlevel.runemobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchPluginConfigJson(group: String): String {
    return withContext(Dispatchers.IO) { JvmLauncher.onBridge { JvmLauncher.getPluginConfig(group) }.get() }
}
