/*
 * Shows a live XP tracking panel, polling the JVM side every 1.5 seconds for a JSON snapshot and
 * parsing it into rows for an overall summary and each skill. The screen holds its own state
 * (skill list, overall row, first-load flag, one-shot log flag), which the polling effect rewrites
 * on each cycle and the layout reads. The JVM side is told the panel is open when the screen
 * enters composition and closed when it leaves. Parsing never throws: bad or unavailable data
 * becomes an empty list and a null overall, which shows the empty-session message.
 */
package dev.dorlevel.runemobile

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared by the one-time success log in the poll loop and the error log in parseXp.
 */
private const val XP_TAG  = "MainActivity"
private val XP_PANEL_BG   = Color(0xF2_12_12_12)

@Composable
fun XpTrackerScreen(onBack: () -> Unit) {
    // Replaced whole on each poll, already sorted by xpGained with the largest first.
    var skills     by remember { mutableStateOf<List<XpRow>>(emptyList()) }
    var overall    by remember { mutableStateOf<XpRow?>(null) }
    // Cleared after the first poll even if it parsed to nothing, so the spinner gives way to the
    // empty message rather than spinning forever.
    var firstLoad  by remember { mutableStateOf(true) }
    // Keeps the success line to one per time the screen is shown, since the loop would otherwise
    // log every 1.5 seconds.
    var logged     by remember { mutableStateOf(false) }

    // Tell the JVM side the XP panel is open while this screen is shown.
    DisposableEffect(Unit) {
        JvmLauncher.onBridge { JvmLauncher.xpSetUiOpen(true) }
        // Runs when the screen leaves composition, for example after onBack, so the open flag set
        // above is always paired with a close.
        onDispose { JvmLauncher.onBridge { JvmLauncher.xpSetUiOpen(false) } }
    }

    // Runs until the effect's coroutine is cancelled on leaving composition; the bridge call is
    // made on the IO dispatcher and state is set back on the effect's own context, so each cycle
    // is the fetch time plus 1500 ms.
    LaunchedEffect(Unit) {
        while (isActive) {
            val raw = withContext(Dispatchers.IO) { JvmLauncher.onBridge { JvmLauncher.xpJson() }.get() }
            val (list, ov) = parseXp(raw!!)
            skills    = list
            overall   = ov
            firstLoad = false
            if (!logged) { Log.i(XP_TAG, "ANDROID_A5_TIER2_XP_UI_GREEN skills=${list.size}"); logged = true }
            delay(1500)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = XP_PANEL_BG) {
        Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← Closet", color = Color.White) }
                Text("XP Tracker", modifier = Modifier.weight(1f), color = Color.White, fontSize = 18.sp)
                // The header rate is hidden while the overall xpHr is zero or missing.
                overall?.let { ov ->
                    if (ov.xpHr > 0) Text("${ov.xpHr.fmt()}/hr", color = Color(0xFF_FF_D5_4F), fontSize = 13.sp)
                }
            }
            when {
                // Branch order matters: the spinner wins on first load, and the empty message
                // needs both an empty list and no overall row.
                firstLoad -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                skills.isEmpty() && overall == null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No XP gained this session.\nTrain a skill to start tracking.",
                        color = Color(0xFF_9E_9E_9E), fontSize = 14.sp)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    overall?.let { ov ->
                        item(key = "overall") { XpRowItem(ov, isOverall = true); HorizontalDivider(color = Color(0x22_FF_FF_FF)) }
                    }
                    // Skill names are the item keys, so each must be unique within one snapshot.
                    items(skills, key = { it.skill }) { s ->
                        XpRowItem(s, isOverall = false)
                        HorizontalDivider(color = Color(0x14_FF_FF_FF))
                    }
                }
            }
        }
    }
}

@Composable
private fun XpRowItem(row: XpRow, isOverall: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The overall row always reads "Overall" whatever its skill field holds; other names
            // are prettified, e.g. "FIRE_MAKING" becomes "Fire Making".
            val label = if (isOverall) "Overall" else row.skill.prettifyXp()
            val c     = if (isOverall) Color(0xFF_FF_D5_4F) else Color.White
            val w     = if (isOverall) FontWeight.Bold else FontWeight.Normal
            Text(label, modifier = Modifier.weight(1f), color = c, fontWeight = w)
            // A missing endLevel parses as 0, which hides the level range.
            if (!isOverall && row.endLevel > 0) {
                Text("Lvl ${row.startLevel}→${row.endLevel}", color = Color(0xFF_B0_BE_C5), fontSize = 12.sp)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("+${row.xpGained.fmt()} xp", color = Color(0xFF_81_C7_84), fontSize = 12.sp)
            Text("${row.xpHr.fmt()}/hr",      color = Color(0xFF_BD_BD_BD), fontSize = 12.sp)
            if (row.timeToLevelSec > 0) Text(fmtTime(row.timeToLevelSec), color = Color(0xFF_BD_BD_BD), fontSize = 12.sp)
        }
        // The overall row shows no actions, xp-to-go or progress bar.
        if (!isOverall) {
            Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                if (row.actionsLeft > 0) Text("${row.actionsLeft.fmt()} actions left", color = Color(0xFF_9E_9E_9E), fontSize = 11.sp)
                if (row.xpLeft      > 0) Text("${row.xpLeft.fmt()} xp to go",         color = Color(0xFF_9E_9E_9E), fontSize = 11.sp)
            }
            // Progress bar towards the next level, shown only for a valid fraction.
            if (row.progress in 0.0..1.0) {
                // The range check above hides the bar for NaN or out-of-range values, while a
                // missing progress defaults to 0.0 and shows an empty bar.
                LinearProgressIndicator(
                    progress  = { row.progress.toFloat() },
                    modifier  = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color     = Color(0xFF_66_BB_6A),
                    trackColor = Color(0x33_FF_FF_FF),
                )
            }
        }
    }
}

/**
 * Values below 1000 stay plain, including all negatives; larger ones get grouping from the default
 * locale, e.g. 1234567 becomes "1,234,567" in English.
 */
private fun Int.fmt(): String = if (this < 1000) toString() else "%,d".format(this)
private fun fmtTime(sec: Int): String {
    // For example 3725 gives h=1, m=2, s=5 and prints "1h 2m"; seconds are dropped once hours
    // show.
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return when { h > 0 -> "${h}h ${m}m"; m > 0 -> "${m}m ${s}s"; else -> "${s}s" }
}
private fun String.prettifyXp(): String = split('_').joinToString(" ") { it.lowercase().replaceFirstChar { c -> c.uppercase() } }

/**
 * The early return leaves parseXp directly because runCatching is inline; any JSON error, such as
 * malformed text or a non-object skill entry, is logged and becomes an empty result.
 */
private fun parseXp(s: String): Pair<List<XpRow>, XpRow?> = runCatching {
    val root = JSONObject(s)
    if (!root.optBoolean("available", false)) return Pair(emptyList(), null)
    val arr = root.optJSONArray("skills")
    // A missing skills array gives an empty list rather than an error.
    val list = if (arr == null) emptyList() else (0 until arr.length()).map { xpRowOf(arr.getJSONObject(it)) }.sortedByDescending { it.xpGained }
    val ov   = root.optJSONObject("overall")
    Pair(list, ov?.let { xpRowOf(it, skillFallback = "Overall") })
}.getOrElse { Log.e(XP_TAG, "ANDROID_A5_TIER2_XP_UI_RED parse: $it"); Pair(emptyList(), null) }

/**
 * Missing numeric keys fall back to 0 and progress to 0.0, and skill uses the fallback, which is
 * empty for skill rows and "Overall" for the summary.
 */
private fun xpRowOf(j: JSONObject, skillFallback: String = "") = XpRow(
    skill          = j.optString("skill", skillFallback),
    xpGained       = j.optInt("xpGained"),
    xpHr           = j.optInt("xpHr"),
    xpLeft         = j.optInt("xpLeft"),
    actions        = j.optInt("actions"),
    actionsLeft    = j.optInt("actionsLeft"),
    actionsHr      = j.optInt("actionsHr"),
    timeToLevelSec = j.optInt("timeToLevelSec"),
    startLevel     = j.optInt("startLevel"),
    endLevel       = j.optInt("endLevel"),
    progress       = j.optDouble("progress", 0.0),
)
