package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Awaits one full pan/zoom gesture (first pointer down through the last finger lifting). Multi-finger
 * transforms (zoom/pan) are consumed so they scale/pan the client. Single-finger drags are left
 * untouched for the game.
 */
internal suspend fun AwaitPointerEventScope.handlePanZoom(
    scale: MutableState<Float>,
    panOffset: MutableState<Offset>,
) {
    // requireUnconsumed = false starts the gesture even if the game already consumed the down
    // event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        // One-finger events are not consumed, so the game still receives drags and taps.
        if (event.changes.size >= 2) {
            val zoom = event.calculateZoom()
            // Clamped to 1x–4x: scale 3.5 times zoom 1.5 gives 5.25, stored as 4.
            scale.value = (scale.value * zoom).coerceIn(1f, 4f)
            panOffset.value += event.calculatePan()
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
}
