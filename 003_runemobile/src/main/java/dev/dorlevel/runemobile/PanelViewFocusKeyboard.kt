/*
 * Focuses the requester, waits 60 ms, then shows the software keyboard if a controller exists.
 */
package dev.dorlevel.runemobile

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun panelViewFocusKeyboard(fr: FocusRequester, keyboard: SoftwareKeyboardController?) {
    fr.requestFocus()
    delay(60)
    keyboard?.show()
}
