/*
 * Animates the sheet height to the expanded pixel value by delegating to animateSheetToTarget.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateSheetToExpand(sheetPx: Animatable<Float, AnimationVector1D>, expandPx: Float) {
    animateSheetToTarget(sheetPx, expandPx)
}
