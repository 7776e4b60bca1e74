/*
 * Shows the infoboxes reported over the JvmLauncher bridge as a Compose list, and sends a chosen
 * menu option back over the same bridge. InfoBoxScreen marks the infobox UI open while it is in
 * composition and closed when it leaves. It polls the bridge for JSON once a second, and
 * parseInfoBoxes turns that JSON into InfoBoxRow values. InfoBoxRowItem draws one row with a
 * button per menu option. A click runs infoBoxInvoke and then flushConfig.
 */
package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val IB_TAG = "MainActivity"

/**
 * ARGB colour with alpha 0xF2 (242 of 255), so the panel is nearly opaque over whatever lies
 * beneath.
 */
private val IB_PANEL_BG = Color(0xF2121212)

@Composable
fun InfoBoxScreen(onBack: () -> Unit) {
    var boxes by remember { mutableStateOf<List<InfoBoxRow>>(emptyList()) }
    // Stays true until the first poll returns, so the spinner shows instead of a premature "No
    // infoboxes" message.
    var firstLoad by remember { mutableStateOf(true) }
    // Makes the success log line fire only once per time the screen is shown, not on every
    // one-second poll.
    var logged by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once on entry; onDispose sends false so the open flag is cleared
    // when the screen leaves composition.
    DisposableEffect(Unit) {
        JvmLauncher.onBridge { JvmLauncher.infoBoxSetUiOpen(true) }
        onDispose { JvmLauncher.onBridge { JvmLauncher.infoBoxSetUiOpen(false) } }
    }
    // Poll the infobox list once per second while the screen is shown.
    LaunchedEffect(Unit) {
        while (isActive) {
            // The get() call runs on Dispatchers.IO, so any wait for the bridge result stays off
            // the main thread.
            val json = withContext(Dispatchers.IO) {
                JvmLauncher.onBridge { JvmLauncher.infoBoxesJson() }.get()
            }
            // The whole list is replaced on each tick; a parse failure yields an empty list, so
            // the screen then shows the empty message.
            boxes = parseInfoBoxes(json)
            firstLoad = false
            if (!logged) {
                logged = true
                Log.i(IB_TAG, "ANDROID_INFOBOX_UI_GREEN boxes=${boxes.size}")
            }
            // The loop checks isActive and suspends here, so it stops when the effect's coroutine
            // is cancelled as the screen is disposed.
            delay(1_000)
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = IB_PANEL_BG) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back") }
                Text("Infoboxes", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            Text(
                "Detach, flip or delete an infobox.",
                color = Color(0xFF9E9E9E),
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // Order matters: firstLoad is tested before emptiness, so an empty first result is
            // only shown as empty after loading finishes.
            when {
                firstLoad -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                boxes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No infoboxes on screen.", color = Color(0xFF9E9E9E), fontSize = 14.sp)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys must be unique within the list. The key joins index and name as text
                    // with a colon, so index 2 with name "xp" gives "2:xp".
                    items(boxes, key = { it.index.toString() + ":" + it.name }) { b ->
                        InfoBoxRowItem(
                            row = b,
                            onMenuClick = { opt ->
                                JvmLauncher.onBridgeTouch {
                                    // Both calls run inside the same onBridgeTouch block, so the
                                    // option is applied before the config is flushed.
                                    JvmLauncher.infoBoxInvoke(b.index, opt)
                                    JvmLauncher.flushConfig()
                                }
                            },
                        )
                        HorizontalDivider(color = Color(0x22FFFFFF))
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoBoxRowItem(row: InfoBoxRow, onMenuClick: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Label falls back from tooltip to name to a generated title; with both blank and
            // index 3 it reads "Infobox 3".
            Text(
                row.tooltip.ifBlank { row.name }.ifBlank { "Infobox ${row.index}" },
                color = Color.White,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            if (row.text.isNotBlank()) {
                Text(row.text, color = Color(0xFFFFD54F), fontSize = 13.sp)
            }
        }
        if (row.menu.isEmpty()) {
            Text(
                "no menu actions",
                color = Color(0xFF9A9A9A),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (opt in row.menu) {
                    // Keyed on opt and onMenuClick, so the same click lambda is reused across
                    // recompositions while neither changes.
                    val handler = remember(opt, onMenuClick) { { onMenuClick(opt) } }
                    FilledTonalButton(
                        onClick = handler,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) { Text(opt, fontSize = 12.sp) }
                }
            }
        }
    }
}

/**
 * Returns an empty list when "available" is false or missing, or when "infoboxes" is absent; any
 * Throwable, such as malformed JSON or a non-object element, is logged and also gives an empty
 * list.
 */
private fun parseInfoBoxes(json: String): List<InfoBoxRow> = try {
    val root = JSONObject(json)
    if (!root.optBoolean("available", false)) emptyList()
    else root.optJSONArray("infoboxes")?.let { arr ->
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Blank menu entries are dropped, so ["Detach", "", "Delete"] yields ["Detach",
            // "Delete"]; a missing menu array becomes an empty list.
            val menu = o.optJSONArray("menu")?.let { m ->
                (0 until m.length()).mapNotNull { j -> m.optString(j).takeIf { it.isNotBlank() } }
            } ?: emptyList()
            // A missing index defaults to 0 through optInt, and missing strings default to "",
            // which the row label fallback then handles.
            InfoBoxRow(
                index = o.optInt("index"),
                name = o.optString("name", ""),
                text = o.optString("text", ""),
                tooltip = o.optString("tooltip", ""),
                menu = menu,
            )
        }
    } ?: emptyList()
} catch (t: Throwable) {
    Log.e(IB_TAG, "ANDROID_INFOBOX_UI_RED parse: $t")
    emptyList()
}
