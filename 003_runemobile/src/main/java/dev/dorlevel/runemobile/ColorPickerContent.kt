/*
 * Renders a colour picker whose controls write straight into the caller's hoisted holders:
 * gestures on the square set saturation and value, the hue strip sets hue, and the optional alpha
 * strip sets alpha. The swatch, the hex text and the Pick result all read only `current`, a packed
 * ARGB Int, so the caller must rebuild `current` from the holders for edits to show up here.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The picker layout: a saturation/value square, a hue strip, an optional alpha strip, the current
// color swatch + hex, and Cancel / Pick buttons. State lives in the caller's hoisted holders.
@Composable
internal fun ColorPickerContent(
    opaqueHue: Color,
    showAlpha: Boolean,
    current: Int,
    satState: MutableFloatState,
    valueState: MutableFloatState,
    hueState: MutableFloatState,
    alphaState: MutableIntState,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    Column(modifier = Modifier.padding(18.dp).fillMaxWidth()) {
        Text("Pick a colour", color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.size(12.dp))
        // Saturation/value square for the current hue.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Brush.horizontalGradient(listOf(Color.White, opaqueHue)))
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
                .pointerInput(Unit) {
                    // Drags and taps use separate pointerInput blocks, so each detector runs its
                    // own gesture loop. The Unit key stops them restarting on recomposition, which
                    // works because they get the holder objects rather than snapshot values.
                    detectColorPickerDrags(satState, valueState)
                }
                .pointerInput(Unit) {
                    detectColorPickerTaps(satState, valueState)
                },
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Saturation runs left to right, and value is inverted so that 1 sits at the top.
                // For example, on a 440×400 px square, sat 0.25 gives x=110 and value 0.8 gives
                // y=80.
                val x = satState.floatValue * size.width
                val y = (1f - valueState.floatValue) * size.height
                // Paired white and black rings keep the marker visible on both light and dark
                // areas. The radii and strokes are raw pixels, not dp.
                drawCircle(Color.White, 10f, Offset(x, y), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f))
                drawCircle(Color.Black, 13f, Offset(x, y), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f))
            }
        }
        Spacer(Modifier.size(14.dp))
        HueStrip(hueState.floatValue) { hueState.floatValue = it }
        if (showAlpha) {
            Spacer(Modifier.size(12.dp))
            // OR-ing in 0xFF000000 forces the preview opaque, so 0x80FF0000 becomes 0xFFFF0000 and
            // the strip shows the full colour regardless of the chosen alpha.
            AlphaStrip(
                alphaState.intValue,
                Color(0xFF000000.toInt() or current),
            ) { alphaState.intValue = it }
        }
        Spacer(Modifier.size(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkerboard sits under the colour fill, so a translucent `current` visibly
            // shows its transparency.
            Box(
                Modifier.size(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .checkerboard()
                    .background(Color(current))
            )
            Spacer(Modifier.size(10.dp))
            // %08X always prints all eight ARGB digits, keeping a leading zero alpha. A negative
            // Int prints in two's-complement form, so 0xFF00FF00 shows as #FF00FF00.
            Text(
                String.format("#%08X", current),
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.size(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            // Pick reports `current` as it is at click time, while Cancel passes no value.
            TextButton(onClick = { onPick(current) }) { Text("Pick") }
        }
    }
}
