/*
 * Lays out the panel as a width-capped, vertically scrolling box that holds the panel bitmap, and
 * turns touches on it into bridge calls. Pan and zoom gestures write into the shared scale and
 * panOffset states, and the image's graphics layer reads them, so the picture moves without a
 * relayout. panelBufferCoords converts taps and long presses from view position into the x and y
 * that JvmLauncher receives, using the same width, scroll, scale and pan states.
 */
package dev.dorlevel.runemobile

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrollable panel content: the panel image plus the zoom and tap gesture layers. */
internal class PanelViewBoxContent(
    private val scroll: ScrollState,
    private val img: Bitmap,
    private val scope: CoroutineScope,
    private val viewW: MutableState<Int>,
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
    private val pw: MutableState<Int>,
    private val fieldValue: MutableState<String>,
    private val textActive: MutableState<Boolean>,
    private val tooltip: String,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The box width is the smaller of the available width and PANEL_MAX_DP; for example,
        // 300.dp available under a larger cap gives 300.dp.
        val f = if (maxWidth < PANEL_MAX_DP) maxWidth else PANEL_MAX_DP
        // onGloballyPositioned stores the box's pixel width in viewW, raised to at least 1, and
        // the tap guards and coordinate mapping read that value.
        Box(
            Modifier
                .width(f)
                .fillMaxHeight()
                .verticalScroll(scroll)
                .onGloballyPositioned { coords -> viewW.value = coords.size.width.coerceAtLeast(1) }
                .pointerInput(Unit) {
                    // Keyed on Unit, this detector is never restarted; it updates scale and
                    // panOffset, which the image below reads at draw time.
                    awaitPanZoomGestures(scale, panOffset)
                }
                .pointerInput(pw.value, viewW.value) {
                    // Keyed on pw and viewW, so the tap detector restarts when either changes;
                    // both handlers ignore the touch until pw and viewW are positive.
                    detectTapGestures(
                        onLongPress = { offset ->
                            if (pw.value > 0 && viewW.value > 0) {
                                // Maps the press position to the pair passed to the bridge, from
                                // page width, view width, current scroll, zoom, pan and the
                                // bitmap.
                                val coords = panelBufferCoords(
                                    offset,
                                    pw.value,
                                    viewW.value,
                                    scroll.value,
                                    scale.value,
                                    panOffset.value,
                                    img,
                                )
                                val x = coords.first
                                val y = coords.second
                                // The long press goes through onBridgeTouch, as the tap does,
                                // rather than being called directly.
                                JvmLauncher.onBridgeTouch { JvmLauncher.panelLongPress(x, y) }
                            }
                        },
                        onTap = { offset ->
                            if (pw.value > 0 && viewW.value > 0) {
                                val coords = panelBufferCoords(
                                    offset,
                                    pw.value,
                                    viewW.value,
                                    scroll.value,
                                    scale.value,
                                    panOffset.value,
                                    img,
                                )
                                val x = coords.first
                                val y = coords.second
                                JvmLauncher.onBridgeTouch { JvmLauncher.panelClick(x, y) }
                                // After the click is sent, the panel text state is refreshed in a
                                // coroutine on scope, so the gesture handler does not wait for it.
                                scope.launch {
                                    refreshPanelText(fieldValue, textActive)
                                }
                            }
                        },
                    )
                },
        ) {
            // FillWidth sizes the bitmap to the box width; the graphics layer's scale and
            // translation change only drawing, so the scroll extent follows the unzoomed image
            // height.
            Image(
                bitmap = img.asImageBitmap(),
                contentDescription = tooltip,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = panOffset.value.x,
                        translationY = panOffset.value.y,
                    ),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}
