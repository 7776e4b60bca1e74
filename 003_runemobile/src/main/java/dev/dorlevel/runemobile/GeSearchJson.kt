/*
 * Runs geSearch(q) on the bridge thread and returns the string from get().
 */
package dev.dorlevel.runemobile

internal suspend fun geSearchJson(q: String): String =
    JvmLauncher.onBridge { JvmLauncher.geSearch(q) }.get()
