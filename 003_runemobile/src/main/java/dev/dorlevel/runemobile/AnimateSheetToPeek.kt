/*
 * Animates the sheet height to the peek pixel value through the shared animateSheetToTarget
 * helper.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateSheetToPeek(sheetPx: Animatable<Float, AnimationVector1D>, peekPx: Float) {
    animateSheetToTarget(sheetPx, peekPx)
}
