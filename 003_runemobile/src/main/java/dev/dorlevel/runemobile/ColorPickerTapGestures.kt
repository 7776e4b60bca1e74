/*
 * Sets saturation and value from a single tap position, using the same mapping as drags.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectColorPickerTaps(sat: MutableFloatState, value: MutableFloatState) {
    detectTapGestures { offset ->
        sat.floatValue = (offset.x / size.width).coerceIn(0f, 1f)
        value.floatValue = (1f - offset.y / size.height).coerceIn(0f, 1f)
    }
}
