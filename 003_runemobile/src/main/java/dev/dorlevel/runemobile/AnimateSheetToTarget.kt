/*
 * Runs the default animation toward target, suspending until it finishes or is cancelled.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun animateSheetToTarget(sheetPx: Animatable<Float, AnimationVector1D>, target: Float) {
    sheetPx.animateTo(target)
}
