/*
 * Compose effect cleanup that passes LootTrackerClose to JvmLauncher.onBridge on dispose.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

internal class LootTrackerDispose : DisposableEffectResult {
    override fun dispose() {
        JvmLauncher.onBridge(LootTrackerClose)
    }
}
