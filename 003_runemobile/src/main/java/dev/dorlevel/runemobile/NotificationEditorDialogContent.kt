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
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val name = item.name
            Text(
                text = if (name.length == 0) item.key else name,
                color = Color.White,
                fontSize = 16.sp,
            )
            Spacer(Modifier.size(10.dp))
            val obj = working.value
            if (obj == null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Missing switch keys are shown as off.
                    val optBoolean = obj.optBoolean("enabled", false)
                    NotifSwitchRow(
                        "Enabled",
                        optBoolean,
                        { z1 -> setNotificationEditorValue(working, "enabled", z1) },
                    )
                    val optBoolean1 = obj.optBoolean("gameMessage", false)
                    NotifSwitchRow(
                        "Game message",
                        optBoolean1,
                        { z1 -> setNotificationEditorValue(working, "gameMessage", z1) },
                    )
                    val s1 = notifLabel(NOTIF_SOUNDS, obj.optString("sound"))
                    NotifPickRow(
                        "Sound",
                        s1,
                        NOTIF_SOUNDS,
                        { it -> setNotificationEditorValue(working, "sound", it) },
                    )
                    val s2 = notifLabel(NOTIF_FLASHES, obj.optString("flash"))
                    NotifPickRow(
                        "Flash",
                        s2,
                        NOTIF_FLASHES,
                        { it -> setNotificationEditorValue(working, "flash", it) },
                    )
                    val modifier5 = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                    Row(
                        modifier = modifier5.clickableNoRipple {
                            // Tapping the row only raises the picking flag. No colour is written
                            // into working here.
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
                        // The checkerboard is drawn under the swatch so that a translucent flash
                        // colour shows its transparency.
                        Box(
                            modifier = Modifier.size(28.dp).clip(RoundedCornerShape(5.dp))
                                .checkerboard().background(Color(hexToArgb(obj.optString("flashColor")))),
                        )
                    }
                    // A missing "volume" key is shown as 100%.
                    val optInt = obj.optInt("volume", 100)
                    val s3 = "Volume: " + optInt + "%"
                    Text(
                        text = s3,
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.White,
                    )
                    val f1 = optInt.toFloat()
                    val range = 0.0f..100.0f
                    Slider(
                        value = f1,
                        onValueChange = { f2 -> setNotificationEditorValue(working, "volume", f2.toInt()) },
                        modifier = Modifier.fillMaxWidth(),
                        valueRange = range,
                    )
                }
            }
            Spacer(Modifier.size(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onDismiss,
                ) {
                    Text("Cancel")
                }
                // Done stays disabled until the settings have loaded. Cancel is always available,
                // even while the spinner is showing.
                val z = working.value != null
                TextButton(
                    onClick = { saveNotification(onDone, working) },
                    enabled = z,
                ) {
                    Text("Done")
                }
            }
        }
    }

    private fun saveNotification(onDone: (String) -> Unit, working: MutableState<JSONObject?>) {
        // This relies on Done being enabled only while working holds a value, as set a few lines
        // above.
        val obj = working.value!!
        val s = obj.toString()
        // Parsing the serialized text builds a separate JSONObject, so "override" and
        // "initialized" are added to the saved result only and the working state is left
        // unchanged. Both flags are always set to true on save.
        val s1 = JSONObject(s).put("override", true).put("initialized", true).toString()
        onDone(s1)
    }
}
