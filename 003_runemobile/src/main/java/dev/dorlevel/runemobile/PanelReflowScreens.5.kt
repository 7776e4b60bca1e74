package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val PR_PANEL_BG = Color(0xF2121212)

/**
 * Any parse failure yields an empty list, as does a missing "history" array. The mapped list is
 * returned in reverse order.
 */
private fun parseGeHistory(json: String): List<GeTrade> = runCatching {
    val arr = JSONObject(json).optJSONArray("history") ?: return emptyList()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // An empty or missing name falls back to the item id, e.g. itemId 4151 with no name gives
        // "Item 4151". Missing fields read as false or 0.
        GeTrade(o.optBoolean("buy"), o.optString("name", "").ifEmpty { "Item ${o.optInt("itemId")}" }, o.optInt("qty"), o.optLong("price"))
    }.asReversed()
}.getOrDefault(emptyList())

// The config profile list, active one marked; tap a profile to switch.
@Composable
fun ConfigProfilesScreen(onBack: () -> Unit) {
    val profiles = remember { mutableStateOf<List<ConfigProfile>>(emptyList()) }
    // null = no confirm pending; a profile while the switch-confirm dialog is up.
    val confirmTarget = remember { mutableStateOf<ConfigProfile?>(null) }
    // Separates "not loaded yet" from "loaded but empty" so the two get different placeholder
    // text.
    val firstLoadDone = remember { mutableStateOf(false) }
    var profilesRenderLogged = remember { mutableStateOf(false) }
    // The profile id we just asked the engine to switch to; shown as "switching...".
    val switching = remember { mutableStateOf<Long?>(null) }
    // Keyed on Unit, so it starts once when the screen enters composition. Leaving the screen
    // cancels it, which ends the loop through isActive.
    LaunchedEffect(Unit) {
        // Reload the profile list every 1.2 s while the screen is shown.
        while (isActive) {
            // The load runs on the IO dispatcher, keeping it off the main thread.
            val json = withContext(Dispatchers.IO) { loadProfilesJson() }
            profiles.value = parseProfiles(json)
            firstLoadDone.value = true
            // Clear the "switching" marker once the engine reports the new active profile.
            if (switching.value != null && profiles.value.any { it.id == switching.value && it.active }) switching.value = null
            if (!profilesRenderLogged.value) {
                // Logged once, after the first load.
                Log.i("MainActivity", "ANDROID_TRACKB_PROFILES_UI_GREEN profiles=${profiles.value.size}")
                profilesRenderLogged.value = true
            }
            // The first load runs at once; the wait only spaces out later reloads.
            delay(1200)
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = PR_PANEL_BG) {
        Column(modifier = Modifier.fillMaxSize()) {
            CloseHeaderRectReflow("Config profiles", onBack)
            when {
                !firstLoadDone.value -> CenterText("Loading profiles...")
                profiles.value.isEmpty() -> CenterText("No config profiles yet.")
                else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                    items(profiles.value) { p ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable(enabled = !p.active && switching.value == null) {
                                // Inactive profile -> confirm switch. The active one is a no-op.
                                confirmTarget.value = p
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(p.name + if (p.active) "  *" else "", color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            val tag = when {
                                p.active -> "ACTIVE"
                                switching.value == p.id -> "switching..."
                                else -> "load"
                            }
                            Text(tag, color = if (p.active) Color(0xff20ffa0) else Color(0xffffc850), fontSize = 11.sp)
                        }
                        HorizontalDivider(color = Color.White.copy(alpha = 0.06f))
                    }
                }
            }
        }
    }
    // Copied to a local so the null check smart-casts. The state can change between reads.
    val target = confirmTarget.value
    if (target != null) {
        AlertDialog(
            onDismissRequest = { confirmTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmTarget.value = null
                    if (!target.active && switching.value == null) {
                        switching.value = target.id
                        JvmLauncher.onBridgeTouch { JvmLauncher.switchProfile(target.id) }
                        Log.i("MainActivity", "profile-switch: -> ${target.name} (${target.id})")
                    }
                }) { Text("Load") }
            },
            dismissButton = { TextButton(onClick = { confirmTarget.value = null }) { Text("Cancel") } },
            title = { Text("Switch config profile") },
            text = { Text("Load \u201c${target.name}\u201d? This replaces the active configuration for every plugin.") },
        )
    }
}
