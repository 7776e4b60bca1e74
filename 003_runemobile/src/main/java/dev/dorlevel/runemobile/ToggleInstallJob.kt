/*
 * Suspending job that installs the row's internalName when target is true and uninstalls it
 * otherwise, run through JvmLauncher.onBridgeTouch; returns the resulting string.
 */
package dev.dorlevel.runemobile

import kotlinx.coroutines.CoroutineScope

internal class ToggleInstallJob(
    private val target: Boolean,
    private val row: HubRow,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return JvmLauncher.onBridgeTouch {
            if (target) JvmLauncher.hubInstall(row.internalName)
            else JvmLauncher.hubUninstall(row.internalName)
        }.get()
    }
}
