/*
 * Shows a searchable, scrollable list of plugins from a JSON manifest, with a button on each row
 * to install or remove that plugin. PluginHubScreen keeps reading the manifest on the IO
 * dispatcher until its "status" field is "ok" or some other non-empty value, and parseHub turns
 * the text into HubRow values. Row buttons call toggleInstall, which shares the screen's rows and
 * status-line MutableState objects. It marks the row busy, waits for a refresh to settle, then
 * rereads the manifest to set the installed flag. HubRowItem draws one row, and both closing the
 * screen and finishing a toggle run JvmLauncher.flushConfig through JvmLauncher.onBridge.
 */
package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Plugin Hub: lists the manifest's plugins with a search field and
 *  install/remove buttons. */
@Composable
fun PluginHubScreen(onBack: () -> Unit, onPanelTextActive: (Boolean) -> Unit = {}) {
    var status by remember { mutableStateOf("loading") }
    // Kept as a MutableState object, not just a delegate, so the top-level toggleInstall can read
    // and write the same list from its coroutine.
    val rowsState = remember { mutableStateOf<List<HubRow>>(emptyList()) }
    var rows by rowsState
    var filter by remember { mutableStateOf("") }
    // Shared with toggleInstall for the same reason as rowsState.
    val statusLineState = remember { mutableStateOf("Loading manifest…") }
    var statusLine by statusLineState
    val scope = rememberCoroutineScope()

    // The search field reports focus through onPanelTextActive, so leaving the screen while it is
    // focused would otherwise leave the last report at true.
    DisposableEffect(Unit) { onDispose { onPanelTextActive(false) } }

    // Keyed on Unit, so it runs once per entry into composition and is cancelled, polling
    // included, when the screen leaves.
    LaunchedEffect(Unit) {
        var raw = withContext(Dispatchers.IO, ManifestJsonLambda())
        while (true) {
            // Unparseable text, a non-object body or a missing field all become "", which is
            // treated as "bridge not ready" and retried.
            val s = runCatching { JSONObject(raw).optString("status", "") }.getOrDefault("")
            // There is no retry limit. For example, "loading" retries every second with the
            // spinner shown, "" retries every second as "not-ready", and a value like "error" ends
            // the loop for good.
            when (s) {
                "ok" -> {
                    rows = parseHub(raw)
                    status = "ok"
                    statusLine = "${rows.size} plugins"
                    Log.i("MainActivity", "ANDROID_HUB_UI_GREEN manifest loaded rows=${rows.size}")
                    break
                }
                "loading" -> {
                    statusLine = "Downloading manifest…"
                    delay(1000)
                    raw = withContext(Dispatchers.IO, ManifestJsonLambda())
                }
                else -> {
                    // The raw value becomes status, so any outcome besides "ok" or "loading" falls
                    // through to the centered red message below.
                    status = s.ifEmpty { "not-ready" }
                    statusLine = if (s.isEmpty()) "Bridge not ready…" else "Manifest unavailable ($s)"
                    if (s.isEmpty()) {
                        delay(1000)
                        raw = withContext(Dispatchers.IO, ManifestJsonLambda())
                    } else break
                }
            }
        }
    }

    // Flushes config before navigating away.
    fun close() {
        JvmLauncher.onBridge { JvmLauncher.flushConfig() }
        onBack()
    }

    // A local wrapper binding this screen's state; the four-argument call resolves to the
    // top-level toggleInstall.
    fun toggleInstall(row: HubRow) = toggleInstall(scope, rowsState, statusLineState, row)

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xF2121212)) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Plugin Hub", color = Color.White, fontSize = 20.sp,
                    style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = ::close) { Text("Close") }
            }
            // Status line.
            Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(statusLine, color = Color(0xFFB0B0B0), fontSize = 13.sp)
                // The spinner only shows during the first load, since status never returns to
                // "loading" once it has left it.
                if (status == "loading") {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color(0xFFB0B0B0), strokeWidth = 2.dp)
                }
            }
            if (status == "ok") {
                OutlinedTextField(
                    value = filter, onValueChange = { filter = it },
                    label = { Text("Search") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                        .onFocusChanged { onPanelTextActive(it.hasFocus) },
                )
                // Matching ignores case. The query "xp" keeps "XP Tracker" or any row whose author
                // or description contains "xp". A blank query keeps every row, and a null author
                // or description never matches.
                val q = filter
                val visible = rows.filter { r ->
                    q.isBlank() || r.displayName.contains(q, true) ||
                        (r.author?.contains(q, true) == true) ||
                        (r.description?.contains(q, true) == true)
                }
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // internalName must be unique in the manifest, since LazyColumn rejects
                    // duplicate keys. A stable key also keeps each item's identity when
                    // toggleInstall replaces the list.
                    items(visible, key = { it.internalName }) { r ->
                        HubRowItem(r) { toggleInstall(r) }
                    }
                }
            } else if (status != "loading") {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(statusLine, color = Color(0xFFE57373))
                }
            }
        }
    }
}

/** Marks the row busy, asks the bridge to install or remove it, waits a
 *  bounded time for the plugin refresh to finish, then takes the
 *  installed flag from a fresh manifest read. */
internal fun toggleInstall(scope: CoroutineScope, rowsState: MutableState<List<HubRow>>, statusLineState: MutableState<String>, row: HubRow) {
    var rows by rowsState
    var statusLine by statusLineState
    // Ignores taps while this row is already busy.
    if (row.installing) return
    val install = !row.installed
    // Sets installed to its target value right away and matches by internalName, so a stale row
    // copy from the caller still finds the current entry.
    rows = rows.map {
        if (it.internalName == row.internalName) it.copy(installing = true, installed = install) else it
    }
    statusLine = (if (install) "Installing " else "Removing ") + row.displayName + "…"
    scope.launch {
        withContext(Dispatchers.IO, ToggleInstallJob(install, row))
        // Poll the refresh state every 400 ms for up to 25 s; without a
        // "refreshing" field, stop after 2.5 s.
        var drained = 0L
        // With a "refreshing" field present, polling stops once it reads false, or after at most
        // 63 polls (drained reaches 25,200 ms). Without the field, the seventh poll (2,800 ms)
        // stops it.
        while (drained < 25_000L) {
            delay(400)
            drained += 400
            val refresh = withContext(Dispatchers.IO, ToggleInstallStateLambda())
            val j = runCatching { JSONObject(refresh) }.getOrNull()
            // Unparseable replies count the same as a missing field, so they fall to the 2.5 s
            // cutoff.
            if (j != null && j.has("refreshing")) {
                if (!j.optBoolean("refreshing")) break
            } else if (drained >= 2_500L) break
        }
        // Fresh manifest → updated installed flag for this row.
        val freshRaw = withContext(Dispatchers.IO, ToggleInstallManifestLambda())
        // If the fresh read fails to parse, parseHub returns an empty list and the row keeps its
        // optimistic installed value.
        val fresh = parseHub(freshRaw)
        val freshMap = fresh.associate { it.internalName to it.installed }
        // Reads the current list rather than the one from before launch, so concurrent toggles on
        // other rows are kept.
        rows = rows.map {
            if (it.internalName == row.internalName)
                it.copy(installing = false, installed = freshMap[it.internalName] ?: it.installed)
            else it
        }
        // Counts all rows, not the filtered ones.
        statusLine = "${rows.size} plugins"
        JvmLauncher.onBridge { JvmLauncher.flushConfig() }
    }
}

@Composable
internal fun HubRowItem(row: HubRow, onClick: () -> Unit) {
    // An empty or blank reason counts as available. An unavailable row is greyed out, shows its
    // reason and gets no button.
    val unavail = !row.unavailable.isNullOrBlank()
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f).padding(end = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.displayName,
                    color = if (unavail) Color(0xFF9E9E9E) else Color.White,
                    fontSize = 15.sp,
                )
                if (!row.author.isNullOrBlank())
                    Text("  by ${row.author}", color = Color(0xFF9A9A9A), fontSize = 12.sp)
                if (!row.version.isNullOrBlank())
                    Text("  v${row.version}", color = Color(0xFF9A9A9A), fontSize = 12.sp)
            }
            if (!row.description.isNullOrBlank())
                Text(
                    row.description, color = Color(0xFFB0B0B0), fontSize = 12.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            if (unavail)
                Text("✕ ${row.unavailable}", color = Color(0xFFE57373), fontSize = 11.sp)
        }
        when {
            // Checked first, so a busy row shows the spinner even when it is unavailable.
            row.installing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            unavail -> {}
            row.installed -> OutlinedButton(onClick = onClick) { Text("Remove", fontSize = 12.sp) }
            else -> Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))) {
                Text("Install", fontSize = 12.sp)
            }
        }
    }
}

private fun parseHub(s: String): List<HubRow> {
    return try {
        // With no "plugins" array the result is empty, so an "ok" manifest shows "0 plugins".
        val arr = JSONObject(s).optJSONArray("plugins") ?: return emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // getString throws when internalName is missing, which fails the whole parse into an
            // empty list. displayName falls back to internalName.
            HubRow(
                internalName = o.getString("internalName"),
                displayName = o.optString("displayName", o.getString("internalName")),
                author = if (o.isNull("author")) null else o.optString("author", null),
                description = if (o.isNull("description")) null else o.optString("description", null),
                version = if (o.isNull("version")) null else o.optString("version", null),
                unavailable = if (o.isNull("unavailable")) null else o.optString("unavailable", null),
                installed = o.optBoolean("installed"),
            )
        }.sortedWith(compareByDescending<HubRow> { it.installed }.thenBy { it.displayName.lowercase() })
    } catch (t: Throwable) {
        // Catches Throwable, so even errors that are not exceptions end as an empty list plus this
        // log line.
        Log.e("MainActivity", "ANDROID_HUB_UI_RED parse failed: $t")
        emptyList()
    }
}
