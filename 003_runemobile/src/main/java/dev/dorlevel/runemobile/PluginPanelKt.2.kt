package dev.dorlevel.runemobile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Title line above a body paragraph, both left-aligned.
 */
@Composable
private fun AboutSection(
    title: String,
    body: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = title, color = Color(0xFF80CBC4), fontSize = 13.sp)
        Text(
            text = body,
            color = Color(0xFFCFCFCF),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Bottom sheet over a tappable scrim. atPeek picks a height of 46% or 92% of the available height,
 * and dragging the handle resizes the sheet or dismisses it.
 */
@Composable
private fun SheetScaffold(
    atPeek: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val boxHeightPx = with(density) { maxHeight.toPx() }
        val fullSheetPx = boxHeightPx * 0.92f
        val peekSheetPx = boxHeightPx * 0.46f

        // Current sheet height in pixels.
        val offsetPx = remember { Animatable(if (atPeek) peekSheetPx else fullSheetPx) }
        val scope = rememberCoroutineScope()

        // Keyed on the computed heights as well as atPeek, so a change in box size moves the sheet
        // to the new target. The remembered Animatable keeps its first-composition start value.
        LaunchedEffect(atPeek, peekSheetPx, fullSheetPx) {
            val targetOffset = if (atPeek) peekSheetPx else fullSheetPx
            offsetPx.animateTo(
                targetValue = targetOffset,
                animationSpec = spring(dampingRatio = 0.92f, stiffness = 700f),
            )
        }

        // The scrim darkens as the sheet grows, reaching 0.46 alpha at full height (0.92 × 0.5).
        val scrimAlpha = (offsetPx.value / boxHeightPx).coerceIn(0f, 1f) * 0.5f
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .pointerInput(Unit) {
                        // A tap anywhere on the scrim dismisses the sheet.
                        detectTapGestures(onTap = {
                            onDismiss()
                        })
                    },
        )

        // Declared after the scrim, so it draws on top of it and receives touches first.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(with(density) { offsetPx.value.toDp() })
                    .pointerInput(Unit) {
                        // Keeps taps on the sheet from reaching the scrim.
                        detectTapGestures { }
                    },
            color = Color(0xFF141414),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
            ) {
                // Drag handle: resizes the sheet and dismisses it when pulled down far enough.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(24.dp)
                            .pointerInput(Unit) {
                                detectVerticalDragGestures(
                                    onVerticalDrag = { change, dragAmount ->
                                        change.consume()
                                        scope.launch {
                                            // Dragging up gives a negative dragAmount, so
                                            // subtracting it grows the sheet. The height stays
                                            // between 0 and the full height.
                                            val next = (offsetPx.value - dragAmount).coerceIn(0f, fullSheetPx)
                                            offsetPx.snapTo(next)
                                        }
                                    },
                                    onDragEnd = {
                                        scope.launch {
                                            // Splits the settled range between peek and full. For
                                            // a 1000 px box: full 920, peek 460, split 690, and
                                            // dismissal below 230 px.
                                            val splitPoint = (peekSheetPx + fullSheetPx) / 2f
                                            if (offsetPx.value < peekSheetPx / 2f) {
                                                offsetPx.animateTo(0f, spring(dampingRatio = 0.92f, stiffness = 650f))
                                                // animateTo suspends, so onDismiss runs only after
                                                // the sheet has collapsed to zero.
                                                onDismiss()
                                            } else if (offsetPx.value < splitPoint) {
                                                offsetPx.animateTo(peekSheetPx, spring(dampingRatio = 0.92f, stiffness = 650f))
                                            } else {
                                                offsetPx.animateTo(fullSheetPx, spring(dampingRatio = 0.92f, stiffness = 650f))
                                            }
                                        }
                                    },
                                )
                            },
                )
                // Content sits below the 24 dp drag handle.
                content()
            }
        }
    }
}
