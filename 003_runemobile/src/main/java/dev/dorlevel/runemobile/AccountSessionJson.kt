package dev.dorlevel.runemobile

/**
 * Returns the account session JSON string fetched through onBridge.
 */
private suspend fun loadAccountSessionJson(): String =
    JvmLauncher.onBridge { JvmLauncher.accountSessionJson() }.get()
