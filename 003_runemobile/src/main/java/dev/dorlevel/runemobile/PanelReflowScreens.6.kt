package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// State accessors used by ConfigProfilesScreen.
private fun setStateBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStateBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setStateBooleanAlt(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getStateLong(state: MutableState<Long?>): Long? {
    return state.value
}

private fun getStateProfile(state: MutableState<ConfigProfile?>): ConfigProfile? {
    return state.value
}

@Composable
fun ProfileRow(profile: ConfigProfile, switching: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp)
            .semantics {
                // Screen readers announce this text and the state below.
                contentDescription = "Profile " + profile.name + (if (profile.sync) ", synced" else "")
                stateDescription = if (profile.active) "Active" else "Tap to switch"
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (profile.active) "●" else "○",
            color = if (profile.active) Color(0xFF80CBC4) else Color(0xFF616161),
            modifier = Modifier.padding(end = 10.dp)
        )
        Text(
            text = profile.name,
            color = Color.White,
            fontWeight = if (profile.active) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )
        if (profile.sync) Text("sync", color = Color(0xFF80CBC4), fontSize = 11.sp, modifier = Modifier.padding(end = 8.dp))
        // An in-progress switch label takes precedence over the active label. A synced profile
        // still shows its sync tag beside either.
        if (switching) Text("switching…", color = Color(0xFFFFD54F), fontSize = 11.sp)
        else if (profile.active) Text("active", color = Color(0xFF9E9E9E), fontSize = 11.sp)
    }
}

/**
 * Never throws: malformed JSON, or "available" false or absent, yields an empty list. Only the
 * parse failure is logged.
 */
private fun parseProfiles(json: String): List<ConfigProfile> = try {
    val root = JSONObject(json)
    if (!root.optBoolean("available", false)) emptyList()
    else root.optJSONArray("profiles")?.let { arr ->
        (0 until arr.length()).mapNotNull {
            // A non-object element makes getJSONObject throw, so one bad entry empties the whole
            // list instead of being skipped.
            val o = arr.getJSONObject(it)
            // Entries flagged internal are never listed. A missing id becomes 0, a missing name
            // shows "?", and missing active or sync read as false.
            if (o.optBoolean("internal", false)) null else ConfigProfile(o.optLong("id"), o.optString("name", "?"), o.optBoolean("active"), o.optBoolean("sync"))
        }
    } ?: emptyList()
} catch (e: Throwable) { Log.e("MainActivity", "ANDROID_TRACKB_PROFILES_UI_RED parse: $e"); emptyList() }
