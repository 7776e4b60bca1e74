/*
 * On Compose effect disposal, calls the callback with false to clear panel text activity.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult

internal class PanelViewDisposeTextActive(
    private val onPanelTextActive: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onPanelTextActive(false)
    }
}
