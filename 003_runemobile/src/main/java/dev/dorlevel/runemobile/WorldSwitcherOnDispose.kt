/*
 * On dispose, queues one bridge task that sets JvmLauncher's world UI-open and panel flags to
 * false.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

class WorldSwitcherOnDispose : DisposableEffectResult {
    override fun dispose() {
        val stopPolling = {
            JvmLauncher.worldSetUiOpen(false)
            JvmLauncher.worldSetPanel(false)
        }
        JvmLauncher.onBridge(stopPolling)
    }
}
