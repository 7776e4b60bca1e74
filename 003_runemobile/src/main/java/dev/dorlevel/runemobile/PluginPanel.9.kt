package dev.dorlevel.runemobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a single plugin row, with its pin toggle, name, optional configure action,
// status text and enable switch.
@Composable
private fun PluginRowItem(
    row: PluginRow,
    incompatible: Boolean,
    onToggle: (Boolean) -> Unit,
    onClick: () -> Unit,
    onConfigure: (() -> Unit)?,
    status: RowStatus? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Pin star: tap to toggle; a11y describes the action.
        Text(
            text = if (row.pinned) "★" else "☆",
            color = if (row.pinned) Color(0xFFFFC107) else Color(0xFF777777),
            fontSize = 20.sp,
            modifier = Modifier
                .clickable { onClick() }
                .padding(end = 10.dp)
                .semantics {
                    // Names the action a tap performs, the opposite of the current state, which
                    // stateDescription reports separately.
                    contentDescription = (if (row.pinned) "Unpin " else "Pin ") + row.name
                    stateDescription = if (row.pinned) "Pinned" else "Not pinned"
                },
        )
        // The weight makes this column take all the width the star and switch leave, so the switch
        // stays at the right edge. Only rows with a configure action are tappable here.
        Column(
            modifier = (if (onConfigure != null) Modifier.weight(1f).clickable(onClick = onConfigure) else Modifier.weight(1f))
                .semantics {
                    // The label is set only when configurable; other rows keep their children's
                    // text as the spoken description.
                    if (onConfigure != null) contentDescription = "Configure ${row.name}"
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = row.name,
                    color = if (incompatible) Color(0xFF9E9E9E) else Color.White,
                )
                if (onConfigure != null) {
                    Text(
                        text = "  ⚙",
                        color = Color(0xFF9E9E9E),
                    )
                }
            }
            // The incompatible notice and a status line can both show, incompatible first.
            if (incompatible) {
                Text(
                    text = "✕ couldn't start (incompatible)",
                    color = Color(0xFFE57373),
                    fontSize = 11.sp,
                )
            }
            if (status != null) {
                Text(
                    text = status.text,
                    color = status.color,
                    fontSize = 11.sp,
                )
            }
        }
        // Config-only rows get no switch, so row.enabled is never shown for them.
        if (!row.configOnly) {
            Switch(
                checked = row.enabled,
                onCheckedChange = onToggle,
                modifier = Modifier.semantics {
                    // Includes the current state so the announcement stays correct after a toggle.
                    // onToggle receives the new checked value.
                    contentDescription = row.name + ", " + (if (row.enabled) "on" else "off")
                    stateDescription = if (row.enabled) "On" else "Off"
                },
            )
        }
    }
}
