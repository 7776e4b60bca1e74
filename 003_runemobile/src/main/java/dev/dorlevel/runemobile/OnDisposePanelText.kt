/*
 * On effect disposal, reports panel text inactive by calling the callback with false.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

class OnDisposePanelText(
    private val onPanelTextActive: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onPanelTextActive(false)
    }
}
