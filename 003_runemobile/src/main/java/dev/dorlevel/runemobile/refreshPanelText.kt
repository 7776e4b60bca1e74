package dev.dorlevel.runemobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls up to five times, 80 ms apart, for the panel's text field to become active, then copies its text. */
internal suspend fun refreshPanelText(fieldValue: MutableState<String>, textActive: MutableState<Boolean>) {
    var active = false
    for (attempt in 0 until 5) {
        // Delaying before each check means even a first success waits 80 ms, with up to 400 ms
        // total.
        delay(80)
        active = withContext(Dispatchers.IO) { fetchPanelTextActive() }
        if (active) break
    }
    if (!active) {
        // fieldValue keeps its old text when the field never activates.
        textActive.value = false
        return
    }
    fieldValue.value = withContext(Dispatchers.IO) { fetchPanelText() }
    textActive.value = true
}
