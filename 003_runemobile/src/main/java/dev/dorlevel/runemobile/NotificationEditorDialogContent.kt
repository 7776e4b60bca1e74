/*
 * Renders the editing form for one notification setting whose values live in a shared JSONObject
 * state. Each control reads its field from that object and writes changes back through
 * setNotificationEditorValue under the same JSON key. The flash color row does not edit the object
 * itself; it only sets the shared picking flag to true. Cancel hands control straight to
 * onDismiss. Done serializes a copy of the object with two extra flags and passes the text to
 * onDone, and it is enabled only after the working object has been loaded.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Body of the notification editor dialog; shows a spinner until the working settings are loaded.
internal class NotificationEditorDialogContent(
    private val item: ConfigItem,
    private val working: MutableState<JSONObject?>,
    private val picking: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val onDone: (String) -> Unit,
) {
    /**
     * As an operator invoke, an instance is called like a composable function. Its layout is
     * rebuilt from whatever working.value holds at composition time.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty display name falls back to the item's key. For example, name "" with key
            // "loot" shows "loot" as the title.
            val name = item.name
            Text(
                text = if (name.length == 0) item.key else name,
                color = Color.White,
                fontSize = 16.sp,
            )
            Spacer(Modifier.size(10.dp))
            // A null value means the settings are not yet available. The spinner is shown in place
            // of the form, and the Done button below is disabled for the same condition.
            val obj = working.value
            if (obj == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // The form is capped at 260dp and scrolls, so the Cancel and Done row underneath
                // stays on screen even when the list of controls is long.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A missing "enabled" key reads as false, so an unset notification starts
                    // switched off.
                    NotifSwitchRow(
                        "Enabled",
                        obj.optBoolean("enabled", false),
                        { checked -> setNotificationEditorValue(working, "enabled", checked) },
                    )
                    NotifSwitchRow(
                        "Game message",
                        obj.optBoolean("gameMessage", false),
                        { checked -> setNotificationEditorValue(working, "gameMessage", checked) },
                    )
                    // optString yields an empty string when "sound" is absent. notifLabel then
                    // resolves the displayed text against the same NOTIF_SOUNDS list that the
                    // picker offers.
                    NotifPickRow(
                        "Sound",
                        notifLabel(NOTIF_SOUNDS, obj.optString("sound")),
                        NOTIF_SOUNDS,
                        { setNotificationEditorValue(working, "sound", it) },
                    )
                    NotifPickRow(
                        "Flash",
                        notifLabel(NOTIF_FLASHES, obj.optString("flash")),
                        NOTIF_FLASHES,
                        { setNotificationEditorValue(working, "flash", it) },
                    )
                    // Tapping anywhere in this row only flips picking to true. Any color chosen
                    // elsewhere has to reach working by some other path.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickableNoRipple {
                            picking.value = true
                        },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Flash color",
                            modifier = Modifier.weight(1.0f),
                            color = Color.White,
                        )
                        // The checkerboard is drawn beneath the fill color, so any transparency in
                        // the stored flashColor shows through the swatch.
                        Box(
                            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(5.dp))
                                .checkerboard().background(Color(hexToArgb(obj.optString("flashColor")))),
                        )
                    }
                    // Volume defaults to 100 when the key is missing, so an unset notification
                    // displays as "Volume: 100%".
                    val volume = obj.optInt("volume", 100)
                    Text(
                        text = "Volume: " + volume + "%",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.White,
                    )
                    // The slider reports floats, and toInt truncates them before storing. For
                    // example, a drag to 42.7 saves 42, and the value always stays within the 0 to
                    // 100 range.
                    Slider(
                        value = volume.toFloat(),
                        onValueChange = { v -> setNotificationEditorValue(working, "volume", v.toInt()) },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = 0.0f..100.0f,
                    )
                }
            }
            Spacer(Modifier.size(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls onDismiss without touching working, so any edits remain in the
                // shared state and are not passed to onDone.
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text("Cancel")
                }
                // This enabled check is the guard that keeps the non-null assertion in
                // saveNotification from failing.
                TextButton(
                    onClick = { saveNotification(onDone, working) },
                    enabled = working.value != null,
                ) {
                    Text("Done")
                }
            }
        }
    }

    /**
     * The result leaves only through onDone, as JSON text holding every edited field plus the two
     * flags.
     */
    private fun saveNotification(onDone: (String) -> Unit, working: MutableState<JSONObject?>) {
        // This relies on Done being enabled only while working holds a value, as set a few lines
        // above.
        // Parsing the serialized text builds a separate JSONObject, so "override" and
        // "initialized" are added to the saved result only and the working state is left
        // unchanged. Both flags are always set to true on save.
        onDone(JSONObject(working.value!!.toString()).put("override", true).put("initialized", true).toString())
    }
}
