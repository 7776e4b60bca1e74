/*
 * Suspending call returning the hub manifest string from JvmLauncher.hubManifest, run through
 * onBridge and read with get().
 */
package dev.dorlevel.runemobile

import kotlinx.coroutines.CoroutineScope

internal class ToggleInstallManifestLambda : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return JvmLauncher.onBridge { JvmLauncher.hubManifest() }.get()
    }
}
