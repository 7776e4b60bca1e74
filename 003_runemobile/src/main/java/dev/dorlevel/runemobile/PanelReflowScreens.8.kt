package dev.dorlevel.runemobile

import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun TtRow(item: TtItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(item.name, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Order matters: stopwatches always show their count, and a positive remainder wins over
        // ready or state text.
        val (text, color) = when {
            item.countUp -> ttDur(item.remainingSec) to Color(0xFFB0BEC5)
            item.remainingSec > 0 -> ttDur(item.remainingSec) to Color(0xFFFFD54F)
            item.ready -> "Ready" to Color(0xFF81C784)
            else -> ttState(item.state) to ttStateColor(item.state)
        }
        Text(text, color = color, fontSize = 13.sp)
    }
}

private fun ttDur(sec: Long): String {
    if (sec <= 0) return "0s"
    // For example, 3725 seconds gives h=1, m=2, s=5 and shows "1h 2m"; seconds are dropped once
    // hours appear.
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return when {
        h > 0 -> "${h}h ${m}m"
        m > 0 -> "${m}m ${s}s"
        else -> "${s}s"
    }
}

private fun ttState(s: String): String {
    if (s.isEmpty()) return "\u2014"
    // For example, "NOT_READY" becomes "Not ready".
    val l = s.lowercase().replace('_', ' ')
    return l.replaceFirstChar { it.uppercase() }
}

private fun ttStateColor(state: String): Color = when (state.uppercase()) {
    "DONE", "BUILT", "FINISHED", "HARVESTABLE", "OCCUPIED" -> Color(0xFF81C784)
    "STUNTED", "DEAD", "DISEASED" -> Color(0xFFE57373)
    else -> Color(0xFF9E9E9E)
}

/**
 * Malformed JSON or a false or absent "available" flag yields no sections.
 */
private fun parseTimeTracking(s: String): List<TtSection> = try {
    val o = JSONObject(s)
    if (!o.optBoolean("available", false)) emptyList() else {
        val out = mutableListOf<TtSection>()
        fun items(key: String, count: Boolean): List<TtItem> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            val list = ArrayList<TtItem>(arr.length())
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                val state = e.optString("state", "")
                val rs = e.optLong("remainingSec")
                val name = e.optString("name", "?")
                // A stopwatch stores elapsedSec where others store remainingSec, and is never
                // marked ready. Any other item is ready only when nothing remains and its state
                // maps to the green colour, so changing ttStateColor's green list also changes
                // readiness.
                list += TtItem(name, state, if (count) e.optLong("elapsedSec") else rs,
                    !count && rs <= 0 && ttStateColor(state) == Color(0xFF81C784), count)
            }
            return list
        }
        // Empty sections are skipped, and sections keep this fixed order.
        items("farming", false).takeIf { it.isNotEmpty() }?.let { out += TtSection("Farming patches", it) }
        // The contract appears only when "active" is true.
        o.optJSONObject("contract")?.takeIf { it.optBoolean("active", false) }?.let { c ->
            val rs = c.optLong("remainingSec"); val state = c.optString("state", "")
            out += TtSection("Farming contract", listOf(TtItem(
                c.optString("name", "Contract"), state, rs,
                rs <= 0 && ttStateColor(state) == Color(0xFF81C784), false)))
        }
        items("birdhouses", false).takeIf { it.isNotEmpty() }?.let { out += TtSection("Bird houses", it) }
        items("timers", false).takeIf { it.isNotEmpty() }?.let { out += TtSection("Timers", it) }
        items("stopwatches", true).takeIf { it.isNotEmpty() }?.let { out += TtSection("Stopwatches", it) }
        out
    }
} catch (e: Throwable) {
    Log.e("MainActivity", "ANDROID_TRACKB_TIME_UI_RED parse: $e")
    emptyList()
}

private fun loadActiveHotkeys(ctx: Context): Set<String> {
    val p = ctx.getSharedPreferences("hotkeys", Context.MODE_PRIVATE)
    return p.getStringSet("active", emptySet()) ?: emptySet()
}

internal fun saveActiveHotkeys(ctx: Context, keys: Set<String>) {
    val p = ctx.getSharedPreferences("hotkeys", Context.MODE_PRIVATE)
    // apply() writes in the background.
    p.edit().putStringSet("active", keys).apply()
}
