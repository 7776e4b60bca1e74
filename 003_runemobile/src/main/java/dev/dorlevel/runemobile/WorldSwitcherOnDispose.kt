package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

class WorldSwitcherOnDispose : DisposableEffectResult {
    override fun dispose() {
        val stopPolling = {
            RuneLiteClientDll.stopWorldPolling()
            RuneLiteClientDll.stopWorldHopStatePolling()
        }
        // Both polls stop in one bridge call when the effect is disposed.
        JvmLauncher.onBridge(stopPolling)
    }
}
