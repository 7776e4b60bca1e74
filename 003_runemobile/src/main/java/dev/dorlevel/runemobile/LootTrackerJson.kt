/*
 * Returns get() on JvmLauncher.onBridge running JvmLauncher.lootJson.
 */
package dev.dorlevel.runemobile

internal suspend fun loadLootTrackerJson(): String =
    JvmLauncher.onBridge { JvmLauncher.lootJson() }.get()
