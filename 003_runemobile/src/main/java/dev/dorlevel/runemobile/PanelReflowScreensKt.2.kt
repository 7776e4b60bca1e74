package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The top byte 0xF2 is alpha, 242/255 or about 95% opaque, so the panel is nearly solid.
 */
private val PR_PANEL_BG = Color(0xF2121212)

@Composable
fun NotesScreen(
    onBack: () -> Unit,
    onPanelTextActive: (Boolean) -> Unit
) {
    var text by remember { mutableStateOf<String?>(null) }
    var isLoaded by remember { mutableStateOf(false) }
    
    LaunchedEffect(Unit) {
        // The initial load runs on the IO dispatcher so it stays off the main thread.
        val initial = withContext(Dispatchers.IO) { JvmLauncher.notesInitial() }
        text = initial
        isLoaded = true
        Log.i("MainActivity", "ANDROID_NOTES_UI_GREEN len=${initial.length}")
    }

    // Debounce save
    val current = text
    // Each edit changes the key, which cancels the running effect and its delay. A save goes out
    // only after 700 ms with no further change.
    LaunchedEffect(current) {
        if (isLoaded && current != null) {
            delay(700)
            JvmLauncher.onBridgeTouch {
                JvmLauncher.notesSet(current)
            }
        }
    }

    DisposableEffect(Unit) {
        // Focus callbacks may not report false once the field leaves composition, so the inactive
        // state is sent here.
        onDispose {
            onPanelTextActive(false)
            JvmLauncher.onBridgeTouch { JvmLauncher.notesDisposed() }
            text = null
            isLoaded = false
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = PR_PANEL_BG) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }) { Text("Back") }
                Text("Notes", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            // The field appears only after loading, so typing can't be overwritten when the
            // initial text arrives.
            if (!isLoaded) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                OutlinedTextField(
                    value = text ?: "",
                    onValueChange = { text = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 8.dp)
                        .onFocusChanged { onPanelTextActive(it.hasFocus) }
                )
            }
        }
    }
}
