/*
 * Jumps the sheet to a dragged height at once, without animating.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dragSheet(
    sheetPx: Animatable<Float, AnimationVector1D>,
    delta: Float,
    expandPx: Float,
) {
    // Clamped to 0..expandPx, so value 300, delta -50 and expandPx 320 give 320.
    val newHeight = (sheetPx.value - delta).coerceIn(0f, expandPx)
    sheetPx.snapTo(newHeight)
}
