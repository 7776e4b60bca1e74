/*
 * Disposal result for a Compose effect that reports panel text as inactive by passing false to the
 * callback.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

private class PanelTextDisposable(private val onPanelTextActive: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onPanelTextActive(false)
    }
}
