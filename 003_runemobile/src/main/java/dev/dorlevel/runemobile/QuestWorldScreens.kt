/*
 * Draws two full-screen Compose panels: one lists quests and shows the active quest's guidance,
 * the other lists game worlds with filters, sorting and hop controls. Each screen loops on the IO
 * dispatcher to fetch a JSON string from JvmLauncher, parses it with the helpers at the bottom
 * into QuestRow, ActiveQuestVm or WorldRow values, and stores the result in remembered state so
 * recomposition redraws. A DisposableEffect tells the bridge the UI is open on entry, and on
 * leaving marks it closed and closes the panel. Taps never edit local lists; they only send bridge
 * calls, and the next poll shows their effect. A parse failure is logged and becomes an empty list
 * or null.
 */
package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Quest Helper and World Switcher screens, fed by structured JSON from the bridge.
 */

private val PANEL_BG = Color(0xF2121212)
/**
 * Log tag for every message in this file; it reuses the "MainActivity" tag, so these lines appear
 * under the same tag as that activity's output.
 */
private const val QW_TAG = "MainActivity"

/**
 * Polls the quest list and the active quest every 700 ms while on screen, then filters the list
 * locally by state chip and search text.
 */
@Composable
fun QuestHelperScreen(onBack: () -> Unit) {
    var quests by remember { mutableStateOf<List<QuestRow>>(emptyList()) }
    var active by remember { mutableStateOf<ActiveQuestVm?>(null) }
    var available by remember { mutableStateOf(true) }
    // Stays true only until the first poll finishes, whether or not that poll parsed; it drives
    // the spinner.
    var firstLoad by remember { mutableStateOf(true) }
    // Ensures the success line is logged at most once per time this screen is entered.
    var logged by remember { mutableStateOf(false) }
    // Compared with exact equality against QuestRow.state, so it must use the same upper-case
    // codes the bridge sends.
    var stateFilter by remember { mutableStateOf("IN_PROGRESS") } // ALL / NOT_STARTED / IN_PROGRESS / FINISHED
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once on entry and its onDispose runs once on exit; leaving clears
    // both the UI-open flag and the panel.
    DisposableEffect(Unit) { JvmLauncher.onBridge { JvmLauncher.questSetUiOpen(true) }; onDispose { JvmLauncher.onBridge { JvmLauncher.questSetUiOpen(false); JvmLauncher.questSetPanel(false) } } }

    // The loop stops when the screen leaves composition, because the effect's coroutine is
    // cancelled, which ends delay and makes isActive false.
    LaunchedEffect(Unit) {
        while (isActive) {
            // Both JSON strings are fetched in one switch to the IO dispatcher and returned as a
            // pair.
            val (listJson, activeJson) = withContext(Dispatchers.IO) { JvmLauncher.questListJson() to JvmLauncher.questActiveJson() }
            // This object is used only for the "available" flag; the same text is parsed again in
            // parseQuestList. A parse error yields an empty object, so available becomes false and
            // the unavailable message shows.
            val obj = try { JSONObject(listJson) } catch (t: Throwable) { Log.e(QW_TAG, "ANDROID_A5_TIER2_QUEST_UI_RED list parse: $t"); JSONObject() }
            available = obj.optBoolean("available", false)
            quests = parseQuestList(listJson)
            active = parseActiveQuest(activeJson)
            // Cleared even after a failed poll, so the screen moves from spinner to either the
            // list or the unavailable message.
            firstLoad = false
            // Logs once, and only after a poll that returned at least one quest.
            if (!logged && quests.isNotEmpty()) { Log.i(QW_TAG, "ANDROID_A5_TIER2_QUEST_UI_GREEN quests=${quests.size} active=${active != null}"); logged = true }
            delay(700)
        }
    }

    Surface(color = PANEL_BG, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("<- Back") }
                Text("Quest Helper", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            // The active quest card sits above the when block, so it shows even while loading or
            // when the helper reports unavailable.
            active?.let { a ->
                ActiveQuestCard(a, onStop = { JvmLauncher.onBridgeTouch { JvmLauncher.questStop() } })
                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = Color(0x22FFFFFF))
            }
            when {
                firstLoad -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                !available -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Quest Helper isn't available.", color = Color(0xFFBDBDBD)) }
                else -> {
                    OutlinedTextField(query, { query = it }, label = { Text("Search quests") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
                    Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (st in listOf("ALL", "IN_PROGRESS", "NOT_STARTED", "FINISHED")) {
                            FilterChip(selected = stateFilter == st, onClick = { stateFilter = st }, label = { Text(prettify(st)) })
                        }
                    }
                    // Both conditions must hold; for example, with the chip on IN_PROGRESS and
                    // query "dragon", a quest named "Dragon Slayer" in state FINISHED is hidden.
                    val shown = quests.filter { q ->
                        (stateFilter == "ALL" || q.state == stateFilter) && (query.isBlank() || q.name.contains(query, ignoreCase = true))
                    }
                    Text("${shown.size} quests", color = Color(0xFF9E9E9E), fontSize = 12.sp)
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by quest name, and Compose requires list keys to be
                        // unique, so two quests with the same name in one payload would clash.
                        items(shown.size, key = { shown[it].name }) { QuestRowItem(shown[it]) }
                    }
                }
            }
        }
    }
}

/** One quest: name, difficulty and state; tapping it starts that quest in Quest Helper. */
@Composable
private fun QuestRowItem(q: QuestRow) {
    // The whole row is the tap target, and it only sends questStart with the name; the active card
    // appears once a later poll reports it.
    Row(
        Modifier.fillMaxWidth().clickable { JvmLauncher.onBridgeTouch { JvmLauncher.questStart(q.name) } }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(q.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // An empty difficulty is skipped; the two trailing spaces separate it from the state text.
        if (q.difficulty.isNotEmpty()) Text(prettify(q.difficulty) + "  ", color = Color(0xFF9E9E9E), fontSize = 11.sp)
        // FINISHED is green, IN_PROGRESS amber, and any other state, including NOT_STARTED or an
        // empty string, grey.
        Text(prettify(q.state), fontSize = 11.sp, color = when (q.state) {
            "FINISHED" -> Color(0xFF81C784); "IN_PROGRESS" -> Color(0xFFFFD54F); else -> Color(0xFFBDBDBD)
        })
    }
}

/** Starts a hop to [w] on the bridge, through WorldSwitcherBridge's logout-and-relog. */
internal fun worldHopAction(w: WorldRow): () -> Unit = { JvmLauncher.worldHop(w.id) }

/**
 * Shows the active quest's name, a Stop button, each step as a bullet, and then the items and
 * requirements sections only when those lists are non-empty.
 */
@Composable
private fun ActiveQuestCard(a: ActiveQuestVm, onStop: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a.name, color = Color(0xFFFFD54F), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onStop) { Text("Stop") }
        }
        for (s in a.steps) Text("• $s", color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
        if (a.items.isNotEmpty()) { Text("Items needed", color = Color(0xFF80CBC4), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)); for (it in a.items) Text("  - $it", color = Color(0xFFCFD8DC), fontSize = 12.sp) }
        if (a.general.isNotEmpty()) { Text("Requirements", color = Color(0xFF80CBC4), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)); for (it in a.general) Text("  - $it", color = Color(0xFFCFD8DC), fontSize = 12.sp) }
    }
}

/**
 * Polls the world list every 1500 ms, then filters by type chips, region and text, and sorts with
 * worldComparator before listing.
 */
@Composable
fun WorldSwitcherScreen(onBack: () -> Unit) {
    var worlds by remember { mutableStateOf<List<WorldRow>>(emptyList()) }
    // Holds -1 until a poll supplies "current"; the header shows the world number only when it is
    // positive.
    var current by remember { mutableStateOf(-1) }
    var firstLoad by remember { mutableStateOf(true) }
    var logged by remember { mutableStateOf(false) }
    // The three type filters are kept mutually exclusive by the chip handlers below; all three off
    // means no type filter.
    var membersOnly by remember { mutableStateOf(false) }
    var f2pOnly by remember { mutableStateOf(false) }
    var pvpOnly by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var sortMode by remember { mutableStateOf(0) } // 0=WORLD, 1=POP, 2=ACTIVITY
    var regionCode by remember { mutableStateOf(-1) } // -1 ALL, 0 US, 1 GB(UK), 3 AU, 7 DE ...

    // Open the panel on enter / close it on leave.
    DisposableEffect(Unit) { JvmLauncher.onBridge { JvmLauncher.worldSetUiOpen(true) }; onDispose { JvmLauncher.onBridge { JvmLauncher.worldSetUiOpen(false); JvmLauncher.worldSetPanel(false) } } }

    LaunchedEffect(Unit) {
        while (isActive) {
            val raw = withContext(Dispatchers.IO) { JvmLauncher.worldListJson() }
            val obj = try { JSONObject(raw) } catch (t: Throwable) { Log.e(QW_TAG, "ANDROID_A5_TIER2_WORLD_UI_RED parse: $t"); JSONObject() }
            // A payload without "current", or one that failed to parse, resets this to -1, which
            // also means no row is treated as current.
            current = obj.optInt("current", -1)
            worlds = parseWorldList(raw)
            firstLoad = false
            if (!logged && worlds.isNotEmpty()) { Log.i(QW_TAG, "ANDROID_A5_TIER2_WORLD_UI_GREEN worlds=${worlds.size} current=$current"); logged = true }
            delay(1500)
        }
    }

    Surface(color = PANEL_BG, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("<- Back") }
                Text("World Switcher", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // The scrim hook is nullable, so when nothing is registered the hop request is
                // still sent, just without the overlay; true and false pick the two directions.
                TextButton(onClick = { MainActivity.armHopScrimHook?.invoke("Switching worlds…"); JvmLauncher.onBridgeTouch { JvmLauncher.worldHopDirection(true) } }) { Text("▲") }
                TextButton(onClick = { MainActivity.armHopScrimHook?.invoke("Switching worlds…"); JvmLauncher.onBridgeTouch { JvmLauncher.worldHopDirection(false) } }) { Text("▼") }
                if (current > 0) Text(" W$current", color = Color(0xFFFFD54F), fontSize = 14.sp)
            }
            OutlinedTextField(query, { query = it }, label = { Text("Filter by world # or activity") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Turning a chip on clears the other two, and turning it off leaves all three off.
                // For example, tapping F2P while Members is on leaves only F2P selected.
                FilterChip(selected = membersOnly, onClick = { membersOnly = !membersOnly; if (membersOnly) { f2pOnly = false; pvpOnly = false } }, label = { Text("Members") })
                FilterChip(selected = f2pOnly, onClick = { f2pOnly = !f2pOnly; if (f2pOnly) { membersOnly = false; pvpOnly = false } }, label = { Text("F2P") })
                FilterChip(selected = pvpOnly, onClick = { pvpOnly = !pvpOnly; if (pvpOnly) { membersOnly = false; f2pOnly = false } }, label = { Text("PvP") })
            }
            // Sort + region selectors.
            Row(Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each menu gets the current code so it can mark the selected entry; the lambda
                // stores whatever code was picked.
                WorldMenuButton("Sort: ${sortModeLabel(sortMode)}",
                    listOf("World" to 0, "Players" to 1, "Activity" to 2), sortMode) { sortMode = it }
                WorldMenuButton("Region: ${regionLabel(regionCode)}",
                    listOf("All" to -1, "US" to 0, "UK" to 1, "AUS" to 3, "GER" to 7), regionCode) { regionCode = it }
            }
            // Returning from the Column keeps the header, search field and selectors visible above
            // the spinner during the first load.
            if (firstLoad) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }; return@Column }
            // Matching on the world number is a substring test on its decimal text, so "30"
            // matches world 301 as well as 330.
            val q = query.trim().lowercase()
            // Filtering happens first, then sorting, so favourites float to the top only among the
            // worlds that pass every filter.
            val shown = worlds.filter { w ->
                (!membersOnly || w.members) && (!f2pOnly || !w.members) && (!pvpOnly || w.pvp) &&
                    (regionCode < 0 || w.location == regionCode) &&
                    (q.isEmpty() || w.id.toString().contains(q) || w.activity.lowercase().contains(q))
            }.sortedWith(worldComparator(sortMode))
            LazyColumn(Modifier.fillMaxSize()) {
                items(shown.size, key = { shown[it].id }) { i ->
                    val w = shown[i]
                    // The current world's row has its tap disabled, so it cannot be hopped to
                    // again.
                    WorldRowItem(w, w.id == current,
                        onClick = {
                            MainActivity.armHopScrimHook?.invoke("Switching to world ${w.id}…")
                            JvmLauncher.onBridgeTouch(worldHopAction(w))
                        },
                        onToggleFavourite = {
                            MainActivity.warmScrimHook?.invoke("updating favorites…")
                            JvmLauncher.onBridgeTouch { JvmLauncher.worldSetFavourite(w.id, !w.favourite) }
                        })
                }
            }
        }
    }
}

/**
 * Text button that opens a dropdown of label-and-code options and reports the picked code through
 * onSelect.
 */
@Composable
private fun WorldMenuButton(label: String, options: List<Pair<String, Int>>, selected: Int, onSelect: (Int) -> Unit) {
    // Each button keeps its own open flag; picking an option or dismissing the menu closes it.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text(label, color = Color(0xFFBDBDBD), fontSize = 12.sp) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((name, code) in options) {
                // The entry whose code equals selected gets a bullet prefix.
                DropdownMenuItem(text = { Text(if (code == selected) "• $name" else name) },
                    onClick = { onSelect(code); open = false })
            }
        }
    }
}

/**
 * Any unknown mode falls back to the "World" label, which matches worldComparator's default
 * ordering by id.
 */
private fun sortModeLabel(mode: Int) = when (mode) { 1 -> "Players"; 2 -> "Activity"; else -> "World" }
/**
 * Any code without a label, including -1, shows as "All".
 */
private fun regionLabel(code: Int) = when (code) { 0 -> "US"; 1 -> "UK"; 3 -> "AUS"; 7 -> "GER"; else -> "All" }

/** Favourites first, then the chosen sort mode (0 = world, 1 = players, 2 = activity), then world id. */
private fun worldComparator(sortMode: Int) = Comparator<WorldRow> { a, b ->
    if (a.favourite != b.favourite) return@Comparator (if (a.favourite) -1 else 1)
    // With sortMode 1, a non-favourite with 900 players comes before one with 500. Equal counts
    // fall through to the id comparison at the end. Other modes also end with the id comparison.
    when (sortMode) {
        1 -> if (a.players != b.players) return@Comparator (if (a.players > b.players) -1 else 1)
        2 -> {
            // empty activity sorts last
            val aa = a.activity.ifEmpty { null }; val ba = b.activity.ifEmpty { null }
            // An empty activity sorts after any non-empty one; two empty activities fall through
            // to the id order.
            if (aa == null && ba != null) return@Comparator 1
            if (ba == null && aa != null) return@Comparator -1
            // Both values are non-null here, since the null cases returned above; the comparison
            // ignores case.
            val cmp = (aa ?: "").compareTo(ba ?: "", ignoreCase = true)
            if (cmp != 0) return@Comparator cmp
        }
    }
    // Final tie-break keeps the order stable, ascending by world number; for example, world 301
    // comes before world 420.
    a.id.compareTo(b.id)
}

/**
 * Draws one world row: a favourite star, a status dot, the world number with PvP and high-risk
 * tags, the activity, the player count and the members label.
 */
@Composable
internal fun WorldRowItem(w: WorldRow, isCurrent: Boolean, onClick: () -> Unit, onToggleFavourite: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !isCurrent) { onClick() }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Favourite star; tapping it toggles the favourite.
        Text(if (w.favourite) "★" else "☆",
            color = if (w.favourite) Color(0xFFFFC107) else Color(0xFF777777), fontSize = 18.sp,
            modifier = Modifier.clickable { onToggleFavourite() }.padding(end = 10.dp))
        // The dot's colour takes the first matching case: green for the current world, else amber
        // for members, else blue.
        Box(
            Modifier.size(8.dp).clip(CircleShape).background(
                when { isCurrent -> Color(0xFF66BB6A); w.members -> Color(0xFFFFB300); else -> Color(0xFF64B5F6) }))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("World ${w.id}", color = if (isCurrent) Color(0xFF66BB6A) else Color.White,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
                if (w.pvp) Text("  PvP", color = Color(0xFFEF9A9A), fontSize = 11.sp)
                if (w.highRisk) Text("  High-risk", color = Color(0xFFEF5350), fontSize = 11.sp)
            }
            // An activity that is blank or exactly "-" is not shown.
            if (w.activity.isNotBlank() && w.activity != "-") Text(w.activity, color = Color(0xFF9E9E9E), fontSize = 12.sp)
        }
        Text("${w.players}", color = Color(0xFFBDBDBD), fontSize = 13.sp)
        Text(if (w.members) "  P2P" else "  F2P", color = if (w.members) Color(0xFFFFB300) else Color(0xFF64B5F6), fontSize = 11.sp)
    }
}

// ---------- JSON → view models ----------
private fun prettify(s: String): String = s.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }

/**
 * A missing "quests" array gives an empty list; missing fields become empty strings. A non-object
 * element throws, and the catch then empties the whole list.
 */
private fun parseQuestList(raw: String): List<QuestRow> = try {
    val arr = JSONObject(raw).optJSONArray("quests") ?: return emptyList()
    (0 until arr.length()).map { i ->
        arr.getJSONObject(i).let { QuestRow(it.optString("name"), it.optString("difficulty"), it.optString("type"), it.optString("state")) }
    }
} catch (t: Throwable) { Log.e(QW_TAG, "ANDROID_A5_TIER2_QUEST_UI_RED list parse: $t"); emptyList() }

/**
 * Returns null when "active" is false or missing; a missing name shows as "Quest".
 */
private fun parseActiveQuest(raw: String): ActiveQuestVm? = try {
    val o = JSONObject(raw)
    if (!o.optBoolean("active", false)) null else ActiveQuestVm(
        o.optString("name", "Quest"), o.jsonStrings("steps"), o.jsonStrings("items"), o.jsonStrings("general"))
} catch (t: Throwable) { Log.e(QW_TAG, "ANDROID_A5_TIER2_QUEST_UI_RED active parse: $t"); null }

/**
 * Missing numeric fields become 0 and missing flags false, so a world without "location" matches
 * only the region with code 0.
 */
private fun parseWorldList(raw: String): List<WorldRow> = try {
    val arr = JSONObject(raw).optJSONArray("worlds") ?: return emptyList()
    (0 until arr.length()).map { i ->
        arr.getJSONObject(i).let { WorldRow(it.optInt("id"), it.optInt("players"), it.optInt("location"),
            it.optBoolean("members"), it.optBoolean("pvp"), it.optBoolean("highRisk"),
            it.optString("activity", ""), it.optBoolean("favourite")) }
    }
} catch (t: Throwable) { Log.e(QW_TAG, "ANDROID_A5_TIER2_WORLD_UI_RED parse: $t"); emptyList() }

/**
 * Reads the array under key as strings and drops blank entries; a missing key gives an empty list.
 */
private fun JSONObject.jsonStrings(key: String): List<String> {
    val a = optJSONArray(key) ?: return emptyList()
    return (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
}
