/*
 * Asks the launcher, through its bridge, whether profiles are available and returns the result.
 */
package dev.dorlevel.runemobile

internal suspend fun loadProfilesAvailable(): Boolean =
    JvmLauncher.onBridge { JvmLauncher.profilesAvailable() }.get()
