package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws one loot source: a header row with name, kill count and total value, then one row per item.
@Composable
internal fun LootSourceItem(source: LootSource) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            Text(source.name, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A kill count of 0, also the parse default, is hidden rather than shown as ×0.
            if (source.kills > 0) {
                Text("×${source.kills}", color = Color(0xFFB0BEC5), fontSize = 12.sp)
            }
            Text("  ${gp(source.totalValue)} gp", color = Color(0xFFFFD54F), fontSize = 12.sp)
        }
        source.items.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The suffix appears only for quantities above one, so 1 and 0 both show the bare
                // name.
                val qty = if (item.qty > 1) " ×${item.qty}" else ""
                Text("${item.name}$qty", color = Color(0xFFCFD8DC), fontSize = 12.sp, modifier = Modifier.weight(1f))
                if (item.ge > 0) {
                    Text("${gp(item.ge)} gp", color = Color(0xFF81C784), fontSize = 12.sp)
                }
            }
        }
    }
}

// Parses the loot tracker JSON; returns an empty list when unavailable or on any parse error.
private fun parseLoot(jsonStr: String): List<LootSource> {
    // Any malformed entry, such as a non-object in "sources" or "items", throws and is caught
    // below, so one bad entry empties the whole list rather than being skipped.
    return try {
        val root = JSONObject(jsonStr)
        // A missing or false "available" flag returns nothing even when "sources" is present.
        if (!root.optBoolean("available", false)) return emptyList()
        val sourcesArr = root.optJSONArray("sources") ?: return emptyList()
        (0 until sourcesArr.length()).map { si ->
            val src = sourcesArr.getJSONObject(si)
            val itemsArr = src.optJSONArray("items")
            LootSource(
                name = src.optString("name", "?"),
                subTitle = src.optString("subTitle", ""),
                kills = src.optInt("kills", 0),
                totalValue = src.optLong("totalValue", 0L),
                items = if (itemsArr == null) emptyList() else (0 until itemsArr.length()).map { ii ->
                    val itm = itemsArr.getJSONObject(ii)
                    // Missing "qty" or "ge" default to 0, which hides both the quantity suffix and
                    // the price row.
                    LootItem(itm.optString("name", "?"), itm.optInt("qty", 0), itm.optLong("ge", 0L))
                }
            )
        }
    } catch (e: Throwable) {
        Log.e("MainActivity", "ANDROID_A5_TIER2_LOOT_UI_RED parse: $e")
        emptyList()
    }
}
