/*
 * Maps each drag position over the picker area to saturation from x and value from y, both clamped
 * to 0..1.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectColorPickerDrags(sat: MutableFloatState, value: MutableFloatState) {
    detectDragGestures { change, _ ->
        sat.floatValue = (change.position.x / size.width).coerceIn(0f, 1f)
        // Y is inverted so the top edge gives value 1; for example, y = height/4 gives 0.75.
        value.floatValue = (1f - change.position.y / size.height).coerceIn(0f, 1f)
    }
}
