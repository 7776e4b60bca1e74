/*
 * Invokes onDismiss for each detected tap while this pointer input scope stays active.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapDismiss(onDismiss: () -> Unit) = detectTapGestures { onDismiss() }
