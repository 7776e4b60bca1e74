package dev.dorlevel.runemobile

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun KeepaliveRow() {
    val ctx = LocalContext.current
    // Remembered so the preferences lookup isn't repeated on every recomposition.
    val prefs = remember { ctx.getSharedPreferences("keepalive", Context.MODE_PRIVATE) }
    // Read only on first composition, and a missing key counts as enabled, so the session is kept
    // alive by default. Later changes to this preference made elsewhere won't move the switch.
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", true)) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text all leftover width, pinning the switch to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Background session", color = Color(0xFF80CBC4), fontSize = 11.sp)
                Text("Keep the game alive while the app is in the background", color = Color.White, fontSize = 13.sp)
            }
            // Local state flips first so the switch redraws at once; apply() writes the preference
            // asynchronously without blocking the UI thread.
            Switch(
                checked = enabled,
                onCheckedChange = { v ->
                    enabled = v
                    prefs.edit().putBoolean("enabled", v).apply()
                },
                // Describe the setting and its current value for screen readers.
                modifier = Modifier.semantics {
                    contentDescription = "Keep session alive in background, " +
                        if (enabled) "on" else "off"
                    stateDescription = if (enabled) "On" else "Off"
                },
            )
        }
    }
}
