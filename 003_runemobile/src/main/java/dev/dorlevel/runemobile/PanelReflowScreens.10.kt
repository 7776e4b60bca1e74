package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// ANDROID_TRACKB_HOTKEYS_UI_RED — single header row: label (what it does) on the
// left + small status text on the right.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun HotkeyRow(kb: BoundKeybind, onHud: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding so the vertical padding is part of the touch target.
    // Semantics give screen readers the label and the HUD state in words.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 10.dp)
            .semantics { contentDescription = "${kb.label} hotkey button"; stateDescription = if (onHud) "On HUD" else "Not added" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The label leads, the keybind sits under it.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(kb.label, fontSize = 14.sp, color = Color.White)
            Text(kb.bind, fontSize = 12.sp, color = Color(0xFF9E9E9E))
        }
        // Takes its natural width at the right, since the weighted column absorbs the remaining
        // space.
        Text(
            if (onHud) "✓ On HUD" else "+ Add",
            fontSize = 13.sp,
            color = if (onHud) Color(0xFF80CBC4) else Color(0xFFB0BEC5),
        )
    }
}

// Parses a JSON array of keybind objects; any failure yields an empty list.
private fun parseBoundKeybinds(response: String): List<BoundKeybind> {
    // Any failure, such as malformed JSON or a non-object element, drops the whole list rather
    // than one entry; it is logged and an empty list is returned.
    return runCatching {
        val arr = org.json.JSONArray(response)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing group or key become empty strings; a missing label shows as "?" and a
            // missing bind as empty.
            BoundKeybind(
                group = o.optString("group"),
                key = o.optString("key"),
                label = o.optString("label", "?"),
                bind = o.optString("bind", ""),
            )
        }
    }.onFailure { Log.e("MainActivity", "ANDROID_TRACKB_HOTKEYS_UI_RED parse: $it") }
        .getOrDefault(emptyList())
}
