/*
 * On dispose, sends the current notes text to JvmLauncher.onBridgeTouch through NotesSetAction
 * only if notes are loaded and the text is non-null, then always reports the panel text inactive.
 */
package dev.dorlevel.runemobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class NotesDispose(
    private val onPanelTextActive: (Boolean) -> Unit,
    private val text: MutableState<String?>,
    private val loaded: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val t = text.value
        if (loaded.value && t != null) {
            JvmLauncher.onBridgeTouch(NotesSetAction(t))
        }
        onPanelTextActive(false)
    }
}
