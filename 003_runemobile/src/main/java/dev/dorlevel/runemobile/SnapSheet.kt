/*
 * Animates the sheet offset to peekPx when atPeek is true and to expandPx otherwise.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun snapSheet(
    sheetPx: Animatable<Float, AnimationVector1D>,
    atPeek: Boolean,
    peekPx: Float,
    expandPx: Float,
) {
    sheetPx.animateTo(if (atPeek) peekPx else expandPx)
}
