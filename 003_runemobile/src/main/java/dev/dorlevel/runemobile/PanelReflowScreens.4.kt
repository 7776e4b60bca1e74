package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Single offer row; the progress bar is shown only for progress in 0..1. */
@Composable
private fun GeOfferItem(offer: GeOffer) {
    // "BOUGHT" does not contain "BUY", so it needs its own check; any state not matched here is
    // shown as a sell.
    val isBuy = offer.state.contains("BUY", true) || offer.state == "BUYING" || offer.state == "BOUGHT"
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (isBuy) "Buy" else "Sell",
                color = Color(if (isBuy) 0xFF64B5F6 else 0xFFFFB74D),
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("  ${offer.name}", color = Color.White,
                modifier = Modifier.weight(1f))
            Text(prettyState(offer.state), color = Color(0xFF9E9E9E), fontSize = 11.sp)
        }
        Row(Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${offer.qty}/${offer.total}", color = Color(0xFFBDBDBD), fontSize = 12.sp)
            Text("@ ${gp(offer.price)} gp", color = Color(0xFF81C784), fontSize = 12.sp)
        }
        // A missing progress parses as 0.0 and shows an empty bar; values outside 0..1, including
        // NaN, hide the bar entirely.
        if (offer.progress in 0.0..1.0) {
            LinearProgressIndicator(
                progress = { offer.progress.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                color = Color(if (isBuy) 0xFF42A5F5 else 0xFFFFA726),
                trackColor = Color(0x33FFFFFF))
        }
    }
}

/**
 * Example: "CANCELLED_SELL" becomes "Cancelled Sell". Empty pieces from doubled underscores stay
 * empty and leave extra spaces.
 */
private fun prettyState(state: String): String =
    state.split('_').joinToString(" ") { word ->
        if (word.isEmpty()) word
        else word.lowercase().replaceFirstChar { it.uppercase() }
    }

private fun parseGe(json: String): List<GeOffer> = try {
    val root = JSONObject(json)
    // A missing or false "available" flag gives no offers, even when "offers" is present.
    if (!root.optBoolean("available", false)) emptyList()
    else {
        val arr = root.optJSONArray("offers") ?: return emptyList()
        val out = ArrayList<GeOffer>(10)
        for (i in 0 until arr.length()) {
            // A non-object entry throws here, and the catch then drops every offer, not just this
            // one.
            val o = arr.getJSONObject(i)
            out.add(
                GeOffer(
                    slot = o.optInt("slot"),
                    state = o.optString("state", ""),
                    name = o.optString("name", "?"),
                    qty = o.optInt("qty"),
                    total = o.optInt("total"),
                    price = o.optLong("price"),
                    progress = o.optDouble("progress", 0.0),
                )
            )
        }
        out
    }
} catch (t: Throwable) {
    android.util.Log.e("MainActivity", "ANDROID_A5_TIER2_GE_UI_RED parse: $t")
    emptyList()
}

private fun parseGeSearch(json: String): List<GeSearchHit> = try {
    val root = JSONObject(json)
    // Unlike offers, search results have no "available" gate; only a missing "results" array
    // yields an empty list.
    val arr = root.optJSONArray("results") ?: return emptyList()
    val out = ArrayList<GeSearchHit>(10)
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        out.add(
            GeSearchHit(
                id = o.optInt("id"),
                name = o.optString("name", "?"),
                price = o.optLong("price"),
            )
        )
    }
    out
} catch (t: Throwable) {
    android.util.Log.e("MainActivity", "ANDROID_A5_TIER2_GE_SEARCH_RED parse: $t")
    emptyList()
}
