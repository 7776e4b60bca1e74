/*
 * Asks through JvmLauncher.onBridge whether panel text is active, blocking on get() for the
 * answer.
 */
package dev.dorlevel.runemobile

internal suspend fun fetchPanelTextActive(): Boolean = JvmLauncher.onBridge { JvmLauncher.isPanelTextActive() }.get()
