package dev.dorlevel.runemobile

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the config-profile list as JSON by running the launcher's
 * `profilesJson` on the bridge and waiting for its result.
 */
internal suspend fun CoroutineScope.loadProfilesJson(): String =
    JvmLauncher.onBridge { JvmLauncher.profilesJson() }.get()
