package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * RuneLite sign-in card. Polls the account state every two seconds and
 * is hidden entirely while that state isn't reported as available.
 * When available, shows either the connected username + a Sign-out
 * button, or a "Sign in" button that fires the RuneLite login flow.
 */
@Composable
private fun RuneLiteAccountRow() {
    // Starting from "{}" keeps the card hidden until the first poll reports available.
    var json by remember { mutableStateOf("{}") }
    // The loop has no exit of its own. It stops when this row leaves composition and cancels the
    // effect.
    LaunchedEffect(Unit) {
        while (true) {
            // Fetched on the IO dispatcher so the blocking call never runs on the main thread.
            json = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                fetchAccountState()
            }
            kotlinx.coroutines.delay(2000)
        }
    }
    // Reparsed only when the polled string changes. Unparseable text becomes an empty object,
    // which reads as not available and hides the card instead of throwing.
    val obj = remember(json) {
        try { JSONObject(json) } catch (_: Exception) { JSONObject() }
    }
    if (!obj.optBoolean("available", false)) return

    val logged = obj.optBoolean("loggedIn", false)
    val username = obj.optString("username", "")
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "RuneLite account", color = Color(0xFF80CBC4), fontSize = 11.sp)
                // A signed-in state with an empty username falls back to "Signed in".
                Text(
                    text = if (logged) (username.ifEmpty { "Signed in" }) else "Sync your profiles + installed plugins",
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            if (logged) {
                TextButton(onClick = {
                    JvmLauncher.onBridgeTouch { JvmLauncher.accountLogout() }
                }) { Text("Sign out") }
            } else {
                FilledTonalButton(onClick = {
                    JvmLauncher.onBridgeTouch { JvmLauncher.accountLogin() }
                }) { Text("Sign in") }
            }
        }
    }
}
