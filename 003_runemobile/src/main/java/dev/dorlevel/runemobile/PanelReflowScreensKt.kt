package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Selection changes only the text colour and weight.
 */
@Composable
private fun GeTab(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            label,
            color = if (selected) Color(0xFFFFD54F) else Color(0xFF9E9E9E),
            fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
private fun GeTradeItem(trade: GeTrade) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    ) {
        // The buy flag picks both the label and its colour, so they always agree.
        Text(
            if (trade.buy) "Bought" else "Sold",
            color = if (trade.buy) Color(0xFF64B5F6) else Color(0xFFFFB74D),
            fontSize = 12.sp, fontWeight = FontWeight.Bold
        )
        // The name takes whatever width the fixed-size texts leave, so quantity and price stay
        // pinned to the right edge. The leading spaces separate it from the label.
        Text("  ${trade.name}", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("×${trade.qty}", color = Color(0xFFBDBDBD), fontSize = 12.sp)
        Text("  @ ${gp(trade.price)} gp", color = Color(0xFF81C784), fontSize = 12.sp)
    }
}

@Composable
private fun GeSearchItem(hit: GeSearchHit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    ) {
        // Weight pushes the price to the right edge, matching the trade rows.
        Text(hit.name, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text("${gp(hit.price)} gp", color = Color(0xFF81C784), fontSize = 12.sp)
    }
}
