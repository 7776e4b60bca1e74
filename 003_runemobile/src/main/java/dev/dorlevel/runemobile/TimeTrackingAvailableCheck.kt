/*
 * Asks the launcher, through its bridge, whether time tracking is available and returns the
 * result.
 */
package dev.dorlevel.runemobile

internal suspend fun loadTimeTrackingAvailable(): Boolean =
    JvmLauncher.onBridge { JvmLauncher.timeTrackingAvailable() }.get()
