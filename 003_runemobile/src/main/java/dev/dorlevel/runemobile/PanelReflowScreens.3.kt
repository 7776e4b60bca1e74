package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
 * The alpha is 0xF2 (242/255, about 95%), so the panel is nearly opaque.
 */
private val PR_PANEL_BG = Color(0xF2121212)

/**
 * Grand Exchange panel. Polls the GE feed every 1.5 s while the screen is in
 * composition and shows the live offers, the finished trades and an item name search.
 */
@Composable
fun GrandExchangeScreen(onBack: () -> Unit) {
    var offers by remember { mutableStateOf<List<GeOffer>>(emptyList()) }
    var history by remember { mutableStateOf<List<GeTrade>>(emptyList()) }
    var tab by remember { mutableStateOf(0) } // 0 offers, 1 history, 2 search
    var firstLoad by remember { mutableStateOf(true) }
    var logged by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<GeSearchHit>>(emptyList()) }
    DisposableEffect(Unit) {
        JvmLauncher.onBridge { JvmLauncher.geSetUiOpen(true) }
        onDispose { }
    }
    // LaunchedEffect cancels this loop when the screen leaves composition. The delay is the
    // cancellation point between polls.
    LaunchedEffect(Unit) {
        while (isActive) {
            // The fetch runs on the IO dispatcher. The state writes below happen back in the
            // effect's own context.
            val json = withContext(Dispatchers.IO) { fetchGeJson() }
            offers = parseGe(json)
            history = parseGeHistory(json)
            // This is cleared after the first poll even if it returns nothing, so the empty-state
            // texts replace the spinner.
            firstLoad = false
            // logged is remembered, so this line is written once per time the screen enters
            // composition.
            if (!logged) {
                Log.i(
                    "MainActivity",
                    "ANDROID_A5_TIER2_GE_UI_GREEN offers=${offers.size} history=${history.size}",
                )
                logged = true
            }
            delay(1500)
        }
    }
    // Search the tradeable names as the user types, debounced by 300 ms.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.length < 2) {
            searchHits = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke changes query and restarts this effect, which cancels a pending delay.
        // Only a query left unchanged for 300 ms reaches the fetch.
        delay(300)
        val json = withContext(Dispatchers.IO) { fetchGeSearchJson(q) }
        searchHits = parseGeSearch(json)
    }
    Surface(modifier = Modifier.fillMaxSize(), color = PR_PANEL_BG) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = "Back" }) { Text("Back") }
                Text("Grand Exchange", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                if (tab == 0 && offers.isNotEmpty()) Text("${offers.size}/8", color = Color(0xFFFFD54F), fontSize = 13.sp)
            }
            // Offers / History / Search tabs.
            Row(verticalAlignment = Alignment.CenterVertically) {
                GeTab("Offers", tab == 0) { tab = 0 }
                GeTab("History", tab == 1) { tab = 1 }
                GeTab("Search", tab == 2) { tab = 2 }
            }
            if (tab == 2) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Item name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
                )
            }
            when {
                // The search tab is checked before firstLoad, so searching works even while the
                // first poll is still loading.
                tab == 2 -> when {
                    query.trim().length < 2 -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Type an item name to price-check.", color = Color(0xFF9E9E9E), fontSize = 14.sp) }
                    searchHits.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No matching tradeables.", color = Color(0xFF9E9E9E), fontSize = 14.sp) }
                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) { items(searchHits, key = { it.id }) { h -> geSearchHitRow(h) } }
                }
                firstLoad -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                tab == 0 && offers.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No active Grand Exchange offers.", color = Color(0xFF9E9E9E), fontSize = 14.sp) }
                tab == 1 && history.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No saved trade history.", color = Color(0xFF9E9E9E), fontSize = 14.sp) }
                // Offers are keyed by slot, so slot must be unique in the list, because LazyColumn
                // rejects duplicate keys.
                tab == 0 -> LazyColumn(modifier = Modifier.fillMaxSize()) { items(offers, key = { it.slot }) { o -> geOfferRow(o) } }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) { items(history.size) { i -> geTradeRow(history[i]) } }
            }
        }
    }
}
