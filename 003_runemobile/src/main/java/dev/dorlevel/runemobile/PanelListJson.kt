/*
 * Loads the panel list as a JSON string through the launcher bridge.
 */
package dev.dorlevel.runemobile

internal suspend fun loadPanelListJson(): String = JvmLauncher.onBridge { JvmLauncher.listPanels() }.get()
