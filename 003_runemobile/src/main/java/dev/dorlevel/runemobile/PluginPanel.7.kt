package dev.dorlevel.runemobile

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Icon of the first entry whose tooltip matches, or null if none does.
private fun launcherGridIconFor(entries: List<PanelEntry>, tooltip: String): Bitmap? =
    entries.firstOrNull { it.tooltip == tooltip }?.icon

@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = Color(0xFF80CBC4),
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
    )
}

/** Rows of maxColumns equal-width tiles. Ragged final rows get trailing
 * spacers so every tile keeps the same uniform size. */
@Composable
private fun TileGrid(tiles: List<TileSpec>, maxColumns: Int = 3) {
    Column(Modifier.fillMaxWidth()) {
        // maxColumns must be positive or chunked throws. An empty list draws no rows.
        tiles.chunked(maxColumns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Passes the RowScope so the tile can apply row-only modifiers such as weight.
                row.forEach { LaunchTile(this, it) }
                // Pads a short row with weighted spacers so its tiles keep the width they would
                // have in a full row. For example, 7 tiles in 3 columns leave a last row of 1 tile
                // and 2 spacers.
                repeat(maxColumns - row.size) { Spacer(Modifier.weight(1f).padding(4.dp)) }
            }
        }
    }
}
