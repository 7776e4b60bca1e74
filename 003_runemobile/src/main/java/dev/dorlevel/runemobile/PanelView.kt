package dev.dorlevel.runemobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Maximum displayed width of the panel bitmap; x and y are scaled by the same factor so the panel keeps its aspect ratio.
internal val PANEL_MAX_DP = 340.dp

// Pure mapping of a touch offset to backing-buffer coords for a zoomed/panned view (no Compose). The view is scaled
// around its centre (vw/2, vh/2) and shifted by pan; the result is then scaled from view width to buffer width pw.
internal fun panelBufferCoords(off: Offset, pw: Int, viewW: Int, scrollY: Int, scale: Float, pan: Offset, img: Bitmap): Pair<Int, Int> {
    val vw = viewW.toFloat()
    // coerceAtLeast(1) keeps a zero-width bitmap from dividing by zero.
    val vh = vw * img.height.toFloat() / img.width.coerceAtLeast(1) // displayed height at fit scale
    // This inverts the graphicsLayer transform, which scales around the view centre and then
    // translates by pan. For example, with vw=340, scale=2 and zero pan, a tap at x=0 maps to 170
    // + (0-170)/2 = 85.
    val bx = vw / 2f + (off.x - vw / 2f - pan.x) / scale
    val by = vh / 2f + (off.y + scrollY - vh / 2f - pan.y) / scale
    // Both axes use pw/vw because the image is displayed at its true aspect ratio. For example,
    // pw=680 and vw=340 turn view (85, 40) into buffer (170, 80).
    return Pair((bx * pw / vw).toInt(), (by * pw / vw).toInt())
}

@Composable
public fun PanelView(index: Int, tooltip: String, onBack: () -> Unit, onActiveChange: (Boolean) -> Unit = {}) {
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var pw by remember { mutableStateOf(0) }
    // Starts at 1, not 0, so a tap before the first onSizeChanged cannot divide by zero.
    var viewW by remember { mutableStateOf(1) }
    var logged by remember { mutableStateOf(false) }
    val scroll = rememberScrollState(0)

    // Text-entry mode: shows a text field with the system keyboard; typed text and Enter are forwarded to the panel.
    var textActive by remember { mutableStateOf(false) }
    var fieldValue by remember { mutableStateOf("") }
    // pinch zoom + pan, reset on panel change.
    var scale by remember { mutableStateOf(1f) }
    var panOffset by remember { mutableStateOf(Offset.Zero) }
    val scope = rememberCoroutineScope()
    // Report text-entry mode to the caller; leaving the panel view reports it as inactive.
    DisposableEffect(textActive) {
        // When textActive changes, the previous effect's dispose reports false before the new
        // value is reported.
        onActiveChange(textActive); onDispose { onActiveChange(false) }
    }
    DisposableEffect(index) {
        PanelViewDisposeBridge()
    }
    // Keyed only on index, so a tooltip change keeps the current zoom and pan.
    LaunchedEffect(index) { scale = 1f; panOffset = Offset.Zero } // fresh view per panel open
    // Open the panel on the bridge, then poll the latest panel bitmap every 400ms.
    LaunchedEffect(index, tooltip) {
        // The panel is opened before polling starts, so early snapshots may still belong to the
        // previous panel until seq changes.
        JvmLauncher.onBridge { JvmLauncher.openPanel(index) }
        // -1 lets the first snapshot through unless its seq is also -1.
        var last = -1
        while (isActive) {
            // The snapshot is read on the IO dispatcher to keep polling off the main thread.
            val s = withContext(Dispatchers.IO) { loadPanelSnap() }
            // Unchanged sequence numbers are skipped so the bitmap is not rebuilt every poll. The
            // size check keeps createBitmap from reading past the end of a short pixel array.
            if (s.seq != last && s.w > 0 && s.h > 0 && s.px != null && s.px.size >= s.w * s.h) {
                bmp = android.graphics.Bitmap.createBitmap(s.px, 0, s.w, s.w, s.h, android.graphics.Bitmap.Config.ARGB_8888)
                // pw is set together with bmp so tap mapping always scales against the width of
                // the displayed bitmap.
                pw = s.w; last = s.seq
                if (!logged) { Log.i("MainActivity", "ANDROID_A5_UI_GREEN panel='$tooltip' ${s.w}x${s.h}"); logged = true }
            }
            delay(400)
        }
    }
    Surface(Modifier.fillMaxSize(), color = Color(0xF2121212)) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back") }
                Text(tooltip, Modifier.weight(1f), color = Color.White)
            }
            val b = bmp
            if (b == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else {
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    // Display the panel at its true aspect ratio, no wider than PANEL_MAX_DP.
                    val dw = if (maxWidth < PANEL_MAX_DP) maxWidth else PANEL_MAX_DP
                    val dh = dw * (b.height.toFloat() / b.width.coerceAtLeast(1))
                    // Converted once per bitmap instead of on every recomposition.
                    val bitmap = remember(b) { b.asImageBitmap() }
                    Box(
                        Modifier
                            .width(dw)
                            .fillMaxHeight()
                            .onSizeChanged { viewW = it.width }
                            // pinch-zoom (1x–5x) + horizontal pan.
                            .pointerInput(Unit) {
                                val dwPx = dw.toPx()
                                // The layer scales around the image centre, so scroll maths works relative to it.
                                val cy = dh.toPx() / 2f
                                detectTransformGestures { centroid, pan, z, _ ->
                                    val old = scale
                                    val ns = (old * z).coerceIn(1f, 5f)
                                    // adjust scroll so the content under the centroid stays in place
                                    val oldS = scroll.value.toFloat()
                                    // contentY is the unzoomed content position under the pinch
                                    // centre. For example, cy 100, scroll 100, centroid 50 and scale 1
                                    // give 150; at scale 2 the new scroll is 100+(150-100)*2-50 = 150,
                                    // clamped to the scroll range.
                                    val contentY = cy + (oldS + centroid.y - cy) / old
                                    scale = ns
                                    val newS = (cy + (contentY - cy) * ns - centroid.y).coerceIn(0f, scroll.maxValue.toFloat())
                                    // scrollTo suspends, so it runs in the composition scope
                                    // rather than inside the gesture callback.
                                    scope.launch { scroll.scrollTo(newS.toInt()) }
                                    // Only horizontal pan is kept, clamped to one displayed width
                                    // either way. Vertical movement goes through the scroll state.
                                    panOffset = Offset((panOffset.x + pan.x).coerceIn(-dwPx, dwPx), 0f)
                                }
                            }
                            .pointerInput(b) {
                                detectTapGestures(
                                    // tap while not typing moves the panel cursor (hover).
                                    onTap = { off ->
                                        if (!textActive) {
                                            val (bx, by) = panelBufferCoords(off, pw, viewW, scroll.value, scale, panOffset, b)
                                            JvmLauncher.onBridgeTouch { JvmLauncher.panelMove(bx, by) }
                                        }
                                    },
                                    // double tap clicks; while typing it first commits the text with Enter and leaves text entry.
                                    onDoubleTap = { off ->
                                        val (bx, by) = panelBufferCoords(off, pw, viewW, scroll.value, scale, panOffset, b)
                                        val commit = textActive
                                        textActive = false
                                        JvmLauncher.onBridgeTouch {
                                            // Enter is sent before the move and click so the typed
                                            // text is committed first.
                                            if (commit) JvmLauncher.panelKey(10)
                                            JvmLauncher.panelMove(bx, by)   // hover the target first...
                                            JvmLauncher.panelClick(bx, by)  // ...then click it
                                        }
                                    },
                                    // long press toggles text-entry mode with an empty field.
                                    onLongPress = {
                                        fieldValue = ""
                                        textActive = !textActive
                                    },
                                )
                            }
                            .verticalScroll(scroll)
                    ) {
                        Image(bitmap = bitmap, contentDescription = "JS5 panel $tooltip",
                            modifier = Modifier.size(dw, dh)
                                .graphicsLayer { scaleX = scale; scaleY = scale; translationX = panOffset.x; translationY = panOffset.y })
                    }
                }
                // System keyboard for entering text into the panel while text-entry mode is on.
                if (textActive) {
                    val focus = remember { FocusRequester() }
                    val keyboard = LocalSoftwareKeyboardController.current
                    // Runs each time the field enters composition, so every entry into text mode
                    // focuses the field and raises the keyboard.
                    LaunchedEffect(Unit) { focus.requestFocus(); keyboard?.show() }
                    OutlinedTextField(value = fieldValue, onValueChange = { v ->
                        fieldValue = v
                        JvmLauncher.onBridgeTouch { JvmLauncher.panelText(v) }
                    }, modifier = Modifier.fillMaxWidth().padding(8.dp).focusRequester(focus),
                        label = { Text("Input") },
                        singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { JvmLauncher.onBridgeTouch { JvmLauncher.panelKey(10) } }))
                }
            }
        }
    }
}

// Parses the panel list JSON; returns an empty list if parsing fails.
fun parsePanels(json: String): List<PanelEntry> = try {
    val arr = JSONArray(json)
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A missing or empty iconPng gives a null icon. Undecodable image bytes also give null,
        // but invalid Base64 throws and ends parsing.
        val icon = o.optString("iconPng", "").takeIf { it.isNotEmpty() }?.let {
            val bytes = Base64.decode(it, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        // A missing index falls back to the array position, and a missing tooltip to "panel i".
        PanelEntry(o.optInt("index", i), o.optString("tooltip", "panel $i"), icon)
    }
} catch (e: Throwable) {
    // Any failure, including one bad entry, discards the whole list.
    Log.e("MainActivity", "ANDROID_A5_UI_RED parse: $e")
    emptyList()
}
