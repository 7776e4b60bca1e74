/*
 * Returns time tracking JSON from get() on JvmLauncher.onBridge running timeTrackingJson.
 */
package dev.dorlevel.runemobile

private suspend fun loadTimeTrackingJson(): String =
    JvmLauncher.onBridge { JvmLauncher.timeTrackingJson() }.get()
