/*
 * Toggles the sheet between the peek and expanded heights on each detected tap.
 */
package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.toggleSheetOnTap(
    sheetPx: Animatable<Float, AnimationVector1D>,
    peekPx: Float,
    expandPx: Float,
    scope: CoroutineScope,
) = detectTapGestures {
    val current = sheetPx.value
    val midpoint = (peekPx + expandPx) / 2f
    // With peek 100 and expand 500 the midpoint is 300, so height 250 expands and 300 goes to
    // peek.
    val target = if (current < midpoint) expandPx else peekPx
    // The tap callback is not a suspend lambda, so the animation is launched in the given scope.
    scope.launch { animateSheetToTarget(sheetPx, target) }
}
