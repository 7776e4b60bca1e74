/*
 * Suspending call returning the hub state string from JvmLauncher.hubState, run through onBridge
 * and read with get().
 */
package dev.dorlevel.runemobile

import kotlinx.coroutines.CoroutineScope

internal class ToggleInstallStateLambda : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return JvmLauncher.onBridge { JvmLauncher.hubState() }.get()
    }
}
