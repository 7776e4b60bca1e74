package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PR_PANEL_BG = Color(0xF2121212)

// Lists the bound plugin keybinds and lets each one be added to or removed from the HUD;
// shows a spinner on first load and a hint when nothing is bound.
@Composable
fun HotkeysScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var binds by remember { mutableStateOf(emptyList<BoundKeybind>()) }
    var firstLoad by remember { mutableStateOf(true) }
    var active by remember { mutableStateOf(loadActiveHotkeys(ctx)) }
    var greenLogged by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A null response becomes empty text, so a failed fetch still clears firstLoad below and
        // the screen leaves the spinner.
        val t = withContext(Dispatchers.IO) { ScriptHubApi.getPluginHotkeysText() ?: "" }
        binds = parseBoundKeybinds(t)
        firstLoad = false
        // The remembered flag limits this log line to once while the screen stays composed.
        if (!greenLogged) { Log.i("MainActivity", "ANDROID_TRACKB_HOTKEYS_UI_GREEN binds=${binds.size} active=${active.size}"); greenLogged = true }
    }
    Surface(Modifier.fillMaxSize(), color = PR_PANEL_BG) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                Text("Hotkey Buttons", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            Text("Add a button to the HUD for any keybind you've set in a plugin's config.", color = Color(0xFF9E9E9E), fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))

            // The spinner shows only until the first fetch finishes; after that an empty list
            // shows the hint instead.
            if (firstLoad) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (binds.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No bound plugin keybinds. Set one in a plugin's config first.", color = Color(0xFF9E9E9E), fontSize = 14.sp) }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(binds, key = { it.group + it.key }) { b ->
                        val id = "hk_${b.group}_${b.key}"
                        // This id is what gets persisted in the active set, so changing the
                        // "hk_group_key" format would leave earlier saved entries unmatched and
                        // those binds would show as not on the HUD.
                        val on = active.contains(id)
                        val desc = b.desc
                        Row(Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The group name is the label only when desc and key are both empty;
                            // otherwise it shows desc and all bindings, e.g. "Toggle  (F1 / F2)".
                            Text(if (desc == b.key && b.key.isEmpty()) b.group else "$desc  (${b.bindings.joinToString(" / ")})",
                                color = if (on) Color(0xFF7BE495) else Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            // A fresh set is assigned rather than mutating the current one,
                            // because the state holder would see the same instance and not
                            // recompose. The set is saved right after each toggle.
                            TextButton(onClick = {
                                active = active.toMutableSet().apply { if (contains(id)) remove(id) else add(id) }
                                saveActiveHotkeys(ctx, active)
                                Log.i("MainActivity", "ANDROID_TRACKB_HOTKEY_TOGGLE id=$id active=${active.contains(id)} total=${active.size}")
                            }) { Text(if (on) "On HUD" else "Add", color = if (on) Color(0xFF7BE495) else Color.White) }
                        }
                    }
                }
            }
        }
    }
}
