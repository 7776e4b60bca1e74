package dev.dorlevel.runemobile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One launch tile: its icon or glyph, label and an incompatibility note.

@Composable
private fun RowScope.LaunchTile(spec: TileSpec) {
    // The 1f weight gives every tile in the row an equal share of its width. Clipping comes before
    // the background, border and click handling so all three follow the rounded corners.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(if (spec.selected) 0xFF24403D else 0xFF1E1E1E))
            .border(
                if (spec.selected) 1.5.dp else 0.5.dp,
                if (spec.selected) Color(0xFF80CBC4) else Color(0x33FFFFFF),
                RoundedCornerShape(10.dp),
            )
            .combinedClickable(
                onLongClick = spec.onLongClick,
                onClick = { spec.onClick() },
            )
            .semantics(mergeDescendants = false) {
                contentDescription = spec.label +
                    when {
                        // Incompatibility is checked first, so a tile that is both selected and
                        // incompatible is described only as "can't start".
                        spec.incompatible -> ", can't start"
                        spec.selected -> ", selected"
                        else -> ""
                    }
                // The state description is set only for a selected tile and left unset otherwise.
                if (spec.selected) stateDescription = "Selected"
            }
            .heightIn(min = 78.dp)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A fixed 28dp slot keeps labels lined up whether a bitmap or a glyph is shown.
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            if (spec.icon != null) {
                Image(
                    bitmap = spec.icon.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
            } else {
                // With no glyph, the first character of the label is shown, and an empty label
                // leaves this blank.
                Text(
                    text = spec.glyph ?: spec.label.take(1),
                    color = Color(0xFFCCCCCC),
                    fontSize = 20.sp,
                )
            }
        }
        Spacer(Modifier.heightIn(min = 5.dp))
        Text(
            text = spec.label,
            color = if (spec.incompatible) Color(0xFF9E9E9E) else Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The tile stays clickable when incompatible. Only its colours and this note change.
        if (spec.incompatible) {
            Text(
                text = "\u2715 can't start",
                color = Color(0xFFE57373),
                fontSize = 9.sp,
            )
        }
    }
}
