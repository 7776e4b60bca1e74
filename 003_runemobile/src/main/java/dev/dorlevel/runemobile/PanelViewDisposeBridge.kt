/*
 * Sends ClosePanelAction to the bridge when the owning Compose effect is disposed.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

internal class PanelViewDisposeBridge : DisposableEffectResult {
    override fun dispose() {
        JvmLauncher.onBridge(ClosePanelAction)
    }
}
