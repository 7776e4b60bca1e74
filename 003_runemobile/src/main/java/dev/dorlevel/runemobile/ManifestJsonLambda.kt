/*
 * Suspending call returning the hub manifest string, run through JvmLauncher.onBridge and read
 * with get().
 */
package dev.dorlevel.runemobile

import kotlinx.coroutines.CoroutineScope

internal class ManifestJsonLambda : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return JvmLauncher.onBridge { JvmLauncher.hubManifest() }.get()
    }
}
