package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Loops [handlePanZoom] for the lifetime of the surface's pointer-input scope. */
internal suspend fun PointerInputScope.awaitPanZoomGestures(
    scale: MutableState<Float>,
    panOffset: MutableState<Offset>,
) = awaitEachGesture { handlePanZoom(scale, panOffset) }
