/*
 * Swallows taps with an empty handler so they trigger no action.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.consumeTapGesture() = detectTapGestures { }
