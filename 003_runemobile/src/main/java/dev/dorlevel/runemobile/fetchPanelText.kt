/*
 * Runs the panel-text getter through JvmLauncher.onBridge and blocks on get(); refreshPanelText
 * calls it on Dispatchers.IO.
 */
package dev.dorlevel.runemobile

internal suspend fun fetchPanelText(): String = JvmLauncher.onBridge { JvmLauncher.getPanelText() }.get()
