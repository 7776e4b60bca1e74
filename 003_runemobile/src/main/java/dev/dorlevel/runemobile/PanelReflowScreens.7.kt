package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Alpha 0xF2 (242/255) makes the panel about 95% opaque.
 */
private val PR_PANEL_BG: Color = Color(0xF2121212)

// ---------------- Time tracking ----------------

@Composable
fun TimeTrackingScreen(onBack: () -> Unit) {
    var sections by remember { mutableStateOf<List<TtSection>>(emptyList()) }
    var firstLoad by remember { mutableStateOf(true) }
    var logged by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        JvmLauncher.onBridge { JvmLauncher.timeTrackingSetUiOpen(true) }
        onDispose { }
    }
    // Polls the tracking state once a second while the screen is shown.
    LaunchedEffect(Unit) {
        // The loop stops when the effect is cancelled as the screen leaves composition; delay is
        // also a cancellation point.
        while (isActive) {
            // The JSON is fetched on the IO dispatcher, and the state writes below run back on the
            // effect's own dispatcher.
            val s = withContext(Dispatchers.IO) { JvmLauncher.timeTrackingJson() }
            sections = parseTimeTracking(s!!)
            firstLoad = false
            // Logs only on the first successful poll for as long as this screen stays composed.
            if (!logged) {
                Log.i("MainActivity", "ANDROID_TRACKB_TIME_UI_GREEN sections=${sections.size}")
                logged = true
            }
            delay(1000)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = PR_PANEL_BG) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "Back" }
                ) { Text("Back") }
                Text("Time Tracking", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            // The spinner shows only until the first poll returns; after that an empty result
            // shows the placeholder text instead.
            if (firstLoad) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (sections.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nothing being tracked.", color = Color(0xFF9E9E9E), fontSize = 14.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    for (section in sections) {
                        item(key = "h-${section.title}") { Text(section.title) }
                        // LazyColumn throws on duplicate keys, so each item's key, its section
                        // title joined to its name (title "Skills", item "Attack" gives
                        // "SkillsAttack"), must be unique across the whole list.
                        items(section.items, key = { section.title + it.name }) { item ->
                            Text(item.name)
                        }
                    }
                }
            }
        }
    }
}
