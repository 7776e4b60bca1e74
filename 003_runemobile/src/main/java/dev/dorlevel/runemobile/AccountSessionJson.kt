/*
 * Fetches the account session JSON through the launcher bridge and returns what get() yields.
 */
package dev.dorlevel.runemobile

internal suspend fun loadAccountSessionJson(): String =
    JvmLauncher.onBridge { JvmLauncher.accountSessionJson() }.get()
