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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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

/**
 * Toggle row for developer mode, stored as "developerMode" in the private "dev" preferences.
 */
@Composable
private fun DeveloperModeRow() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("dev", Context.MODE_PRIVATE) }
    // Read from preferences only on first composition, so later writes to the key elsewhere don't
    // update this switch.
    var enabled by remember { mutableStateOf(prefs.getBoolean("developerMode", false)) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight takes the leftover width, keeping the switch at the row's end.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text("Developer mode", color = Color(0xFF80CBC4), fontSize = 11.sp)
                Text(
                    "Show the perf chip (fps · heap · thermal) and developer tools",
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // Local state changes first so the switch moves at once, and apply() writes
            // asynchronously. If the context is not MainActivity, the live callback is skipped and
            // only the saved value changes.
            Switch(
                checked = enabled,
                onCheckedChange = { v ->
                    enabled = v
                    prefs.edit().putBoolean("developerMode", v).apply()
                    // Apply the change immediately.
                    (context as? MainActivity)?.onDeveloperModeChanged(v)
                },
                modifier = Modifier.semantics {
                    contentDescription = if (enabled) "Developer mode, on" else "Developer mode, off"
                    stateDescription = if (enabled) "On" else "Off"
                },
            )
        }
    }
}
