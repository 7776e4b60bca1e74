/*
 * Shows one plugin's settings and sends each edit back through the bridge. A LaunchedEffect
 * fetches the JSON, parseConfigSchema turns it into a ConfigSchema, configGroups splits the items
 * into one group without a header and one group per section, and a LazyColumn draws a header per
 * section and a ConfigRow per item. ConfigRow picks a control by the item's type; every edit goes
 * through writeConfig, and typed text passes commitText first. A change to reloadKey, which the
 * reset dialog is given, runs the fetch again. The helpers below draw colour strips, checkerboards
 * and pick rows, and turn hex text into colours.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray
import org.json.JSONObject

/**
 * One plugin's settings, read from getPluginConfig(group) as
 * {"items":[{key,name,description,type,value,choices,choiceValues,units,secret,alpha,min,max,section}],
 *  "sections":[{key,name,description,closedByDefault}]}. Each change is written with setConfig at once;
 * the config is flushed when the screen closes.
 */
@Composable
fun ConfigScreen(group: String, name: String, onBack: () -> Unit, onPanelTextActive: (Boolean) -> Unit) {
    // Null means the first load has not finished, which shows the spinner; on a reload the old
    // schema stays on screen until the new one is in.
    var schema by remember { mutableStateOf<ConfigSchema?>(null) }
    val confirmReset = remember { mutableStateOf(false) }
    val reloadKey = remember { mutableIntStateOf(0) }
    // Keys of the sections that are collapsed.
    val closed = remember { mutableStateOf(emptySet<String>()) }
    // Keyed on the group and the reload counter, so a change to either fetches and parses the
    // config again.
    LaunchedEffect(group, reloadKey.intValue) {
        val s = parseConfigSchema(fetchPluginConfigJson(group))
        // closedByDefault seeds the collapsed set only on the first load, so a reload after a
        // reset keeps the sections the user opened or closed.
        if (schema == null) closed.value = s.sections.filter { it.closedByDefault }.map { it.key }.toSet()
        schema = s
    }
    DisposableEffect(Unit) {
        // On leaving, the panel is told that no text field is active, whichever field had focus,
        // and the config is flushed on the bridge.
        onDispose {
            onPanelTextActive(false)
            JvmLauncher.onBridge { JvmLauncher.flushConfig() }
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xF2121212)) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back") }
                Text(name, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { confirmReset.value = true }) { Text("Reset") }
            }
            // Copied to a local so the delegated state can be smart-cast after the null check.
            val s = schema
            if (s == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (s.items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No settings.", color = Color(0xFF9E9E9E), fontSize = 14.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    for (g in configGroups(s)) {
                        val meta = g.meta
                        if (meta != null) {
                            // The section- prefix keeps header keys apart from the item keys,
                            // which are config keys; LazyColumn needs every key to be unique.
                            item(key = "section-" + meta.key) {
                                val isClosed = meta.key in closed.value
                                Text(
                                    (if (isClosed) "▸ " else "▾ ") + meta.name,
                                    color = Color(0xFF80CBC4), fontSize = 13.sp,
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        // Toggles the section in the collapsed set; a new set is
                                        // assigned so that the state notices the change.
                                        closed.value = if (isClosed) closed.value - meta.key else closed.value + meta.key
                                    }.padding(top = 14.dp, bottom = 4.dp),
                                )
                            }
                        }
                        // The group without a section has no header and cannot be collapsed.
                        if (meta == null || meta.key !in closed.value) {
                            items(g.items, key = { it.key }) { item -> ConfigRow(group, item, onPanelTextActive) }
                        }
                    }
                }
            }
        }
    }
    if (confirmReset.value) {
        Dialog(onDismissRequest = { confirmReset.value = false }) {
            // ResetSettingsSurface returns a composable, which is called here at once; it is
            // handed reloadKey, and a change to that key runs the fetch above again.
            ResetSettingsSurface(name, group, confirmReset, reloadKey)()
        }
    }
}

/** Schema from the bridge JSON; anything unreadable gives an empty schema. */
internal fun parseConfigSchema(json: String): ConfigSchema = try {
    // Any exception here, such as a malformed document or an item without a key, lands in the
    // catch and empties the whole schema, not just one item.
    val root = JSONObject(json)
    // A missing array gives null rather than an empty list, so choiceValues can fall back to
    // choices later.
    fun strings(o: JSONObject, k: String): List<String>? =
        o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.optString(it) } }
    // optString would turn a JSON null into the text "null"; this keeps it a Kotlin null, and a
    // missing key also gives null.
    fun optText(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k)
    val items = root.optJSONArray("items")?.let { a ->
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // min and max become null when they are absent or null, because optInt would otherwise
            // read them as 0 and clamp to that.
            ConfigItem(
                key = o.getString("key"),
                name = o.optString("name", ""),
                description = o.optString("description", ""),
                type = o.optString("type", "string"),
                value = optText(o, "value"),
                choices = strings(o, "choices"),
                choiceValues = strings(o, "choiceValues"),
                units = optText(o, "units"),
                secret = o.optBoolean("secret"),
                alpha = o.optBoolean("alpha"),
                min = if (o.has("min") && !o.isNull("min")) o.optInt("min") else null,
                max = if (o.has("max") && !o.isNull("max")) o.optInt("max") else null,
                section = o.optString("section", ""),
            )
        }
    } ?: emptyList()
    val sections = root.optJSONArray("sections")?.let { a ->
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A section without a name is labelled with its key.
            ConfigSectionMeta(o.getString("key"), o.optString("name", o.getString("key")),
                o.optString("description", ""), o.optBoolean("closedByDefault"))
        }
    } ?: emptyList()
    ConfigSchema(items, sections)
} catch (t: Throwable) {
    // The failure is logged and an empty schema is returned, which the screen shows as No
    // settings.
    android.util.Log.e("MainActivity", "config parse failed: $t")
    ConfigSchema(emptyList(), emptyList())
}

/** Items without a section first, then one group per section in the schema's order. */
private fun configGroups(s: ConfigSchema): List<ConfigGroup> {
    val known = s.sections.map { it.key }.toSet()
    // An item whose section is blank, or names no section in the schema, goes into the loose
    // group, so it is never hidden behind a missing header. Example: with sections a and b, items
    // in a, c and blank give a loose group of the c and blank items.
    val loose = s.items.filter { it.section.isEmpty() || it.section !in known }
    // The loose group comes first and is dropped when empty; sections with no items are dropped
    // too, so no header stands alone.
    return listOfNotNull(if (loose.isEmpty()) null else ConfigGroup(null, loose)) +
        s.sections.map { m -> ConfigGroup(m, s.items.filter { it.section == m.key }) }.filter { it.items.isNotEmpty() }
}

private fun writeConfig(group: String, key: String, value: String) {
    // Every write goes through this bridge call, and the value is passed as text whatever the
    // item's type.
    JvmLauncher.onBridgeTouch { JvmLauncher.setConfig(group, key, value) }
}

@Composable
private fun ConfigRow(group: String, item: ConfigItem, onPanelTextActive: (Boolean) -> Unit) {
    // Keyed on item, so a reloaded schema resets the row to the new value; a null value is edited
    // as empty text.
    var value by remember(item) { mutableStateOf(item.value ?: "") }
    val label = item.name.ifEmpty { item.key }
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        when (item.type) {
            "boolean" -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // Only the exact text true turns the switch on; any other value shows it off, and
                // the first toggle writes true.
                Switch(checked = value == "true", onCheckedChange = {
                    value = it.toString()
                    writeConfig(group, item.key, value)
                })
            }
            "enum" -> {
                val choices = item.choices ?: emptyList()
                // Without choiceValues the labels also serve as the values. A value not among them
                // is shown raw, because indexOf gives -1 and getOrNull gives null. Example:
                // choices Low and High with values LOW and HIGH, and value HIGH, shows High.
                val values = item.choiceValues ?: choices
                val shown = choices.getOrNull(values.indexOf(value)) ?: value
                // The pairs are turned round to value then label, the order NotifPickRow takes.
                NotifPickRow(label, shown, choices.zip(values).map { (l, v) -> v to l }) {
                    value = it
                    writeConfig(group, item.key, it)
                }
            }
            "set" -> {
                val editing = remember { mutableStateOf(false) }
                val working = remember { mutableStateOf(emptySet<String>()) }
                Row(Modifier.fillMaxWidth().clickable {
                    // Each tap parses the stored JSON array again into the working set; text that
                    // is not an array of strings starts the editor empty.
                    working.value = runCatching { JSONArray(value).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } }
                        .getOrDefault(emptySet())
                    editing.value = true
                }, verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // The summary strips the brackets and quotes, so ["A","B"] shows as A,B.
                    Text(value.removePrefix("[").removeSuffix("]").replace("\"", ""), color = Color(0xFF9E9E9E), fontSize = 12.sp)
                }
                if (editing.value) {
                    Dialog(onDismissRequest = { editing.value = false }) {
                        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF1B1B1B)) {
                            // SetConfigControlContent returns a composable that is called here;
                            // its save callback writes the new array text.
                            SetConfigControlContent(item, item.choices ?: emptyList(), working, { v ->
                                value = v
                                writeConfig(group, item.key, v)
                            }, editing)()
                        }
                    }
                }
            }
            "color" -> {
                var picking by remember { mutableStateOf(false) }
                // The swatch is drawn over a checkerboard, so a translucent colour shows as
                // translucent.
                Row(Modifier.fillMaxWidth().clickable { picking = true }, verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Box(Modifier.size(28.dp).clip(RoundedCornerShape(5.dp)).checkerboard().background(Color(hexToArgb(value))))
                }
                if (picking) {
                    ColorPickerDialog(hexToArgb(value), item.alpha, { picking = false }) { argb ->
                        picking = false
                        // The format always writes eight digits including alpha: 0xFF00FF00
                        // becomes #FF00FF00, and a negative Int is written as its unsigned bits.
                        value = String.format("#%08X", argb)
                        writeConfig(group, item.key, value)
                    }
                }
            }
            "notification" -> {
                val open = remember { mutableStateOf(false) }
                val working = remember { mutableStateOf<JSONObject?>(null) }
                val picking = remember { mutableStateOf(false) }
                Row(Modifier.fillMaxWidth().clickable {
                    open.value = true
                    // The stored JSON is the starting point; when it is missing, cannot be parsed
                    // or lacks initialized, the defaults fetched on the bridge replace it once
                    // that call runs, or an empty object does if the defaults do not parse.
                    working.value = runCatching { JSONObject(value) }.getOrNull()
                    if (working.value == null || !working.value!!.optBoolean("initialized")) {
                        JvmLauncher.onBridge {
                            working.value = runCatching { JSONObject(JvmLauncher.notificationDefaults()) }.getOrDefault(JSONObject())
                        }
                    }
                }, verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text("Edit", color = Color(0xFF80CBC4), fontSize = 12.sp)
                }
                if (open.value) {
                    Dialog(onDismissRequest = { open.value = false }) {
                        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF1B1B1B)) {
                            // The editor works on the working copy; only its save callback closes
                            // it and writes the JSON text.
                            NotificationEditorDialogContent(item, working, picking, { open.value = false }) { v ->
                                open.value = false
                                value = v
                                writeConfig(group, item.key, v)
                            }()
                        }
                    }
                    val w = working.value
                    if (picking.value && w != null) {
                        // The flash colour picker opens on top of the editor and writes into the
                        // working copy, not the config, so the colour is saved along with the rest
                        // of the editor.
                        ColorPickerDialog(hexToArgb(w.optString("flashColor")), true, { picking.value = false }) { argb ->
                            picking.value = false
                            setNotificationEditorValue(working, "flashColor", String.format("#%08X", argb))
                        }
                    }
                }
            }
            else -> {
                // int and double get the number keyboard; every other type falling through to here
                // is plain text.
                val numeric = item.type == "int" || item.type == "double"
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    label = { Text(label + (item.units?.let { " ($it)" } ?: "")) },
                    singleLine = true,
                    visualTransformation = if (item.secret) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { commitText(group, item, value) }),
                    modifier = Modifier.fillMaxWidth().onFocusChanged {
                        // Focus tells the panel whether a text field is active. On losing focus
                        // the text is committed only if it differs from the schema's value, so
                        // tapping through a field writes nothing.
                        onPanelTextActive(it.hasFocus)
                        if (!it.hasFocus && value != (item.value ?: "")) commitText(group, item, value)
                    },
                )
            }
        }
        // Fields of type string, int or double show no description; every other row, including
        // unknown types drawn as text fields, gets it under its control.
        if (item.description.isNotEmpty() && item.type != "string" && item.type != "int" && item.type != "double") {
            Text(item.description, color = Color(0xFF9E9E9E), fontSize = 11.sp)
        }
    }
}

/** Numbers outside min..max are clamped before they are written; text is written as typed. */
private fun commitText(group: String, item: ConfigItem, text: String) {
    val v = if (item.type == "int") {
        val n = text.trim().toIntOrNull() ?: return
        n.coerceIn(item.min ?: Int.MIN_VALUE, item.max ?: Int.MAX_VALUE).toString()
    } else if (item.type == "double") text.trim().toDoubleOrNull()?.toString() ?: return
    else text
    writeConfig(group, item.key, v)
}

@Composable
private fun ColorPickerDialog(initial: Int, showAlpha: Boolean, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // remember has no key, so the dialog starts from initial once and ignores later changes to it
    // while it is open.
    val hsv = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(initial, it) } }
    val hue = remember { mutableFloatStateOf(hsv[0]) }
    val sat = remember { mutableFloatStateOf(hsv[1]) }
    val bright = remember { mutableFloatStateOf(hsv[2]) }
    // Without alpha the colour stays opaque. ushr 24 takes the top byte as 0..255, so 0x80FF0000
    // gives 128.
    val alpha = remember { mutableIntStateOf(if (showAlpha) (initial ushr 24) else 255) }
    val current = android.graphics.Color.HSVToColor(alpha.intValue, floatArrayOf(hue.floatValue, sat.floatValue, bright.floatValue))
    // The current hue at full saturation and brightness, handed to the content as the pure hue.
    val opaqueHue = Color(android.graphics.Color.HSVToColor(floatArrayOf(hue.floatValue, 1f, 1f)))
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFF1B1B1B)) {
            ColorPickerContent(opaqueHue, showAlpha, current, sat, bright, hue, alpha, onDismiss, onPick)
        }
    }
}

/** Hue strip 0..360: tap or drag along it. */
@Composable
internal fun HueStrip(hue: Float, onChange: (Float) -> Unit) {
    // Seven stops at 0, 60 and so on up to 360 degrees, so the gradient ends on red again.
    val hues = (0..6).map { Color(android.graphics.Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f))) }
    // Taps and drags map x to hue as a fraction of the width, clamped so that a drag past either
    // end stays within 0..360. Example: a tap at a quarter of the width gives 90.
    Box(
        Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(6.dp))
            .background(Brush.horizontalGradient(hues))
            .pointerInput(Unit) { detectTapGestures { onChange((it.x / size.width).coerceIn(0f, 1f) * 360f) } }
            .pointerInput(Unit) { detectDragGestures { c, _ -> onChange((c.position.x / size.width).coerceIn(0f, 1f) * 360f) } }
            .drawBehind {
                // A 4 px marker centred on the hue's x.
                val x = hue / 360f * size.width
                drawRect(Color.White, Offset(x - 2f, 0f), Size(4f, size.height))
            },
    )
}

/** Alpha strip 0..255 from transparent to [color]. */
@Composable
internal fun AlphaStrip(alpha: Int, color: Color, onChange: (Int) -> Unit) {
    // The same mapping as the hue strip, but over 0..255 and truncated, so halfway gives 127.
    Box(
        Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(6.dp)).checkerboard()
            .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0f), color.copy(alpha = 1f))))
            .pointerInput(Unit) { detectTapGestures { onChange(((it.x / size.width).coerceIn(0f, 1f) * 255).toInt()) } }
            .pointerInput(Unit) { detectDragGestures { c, _ -> onChange(((c.position.x / size.width).coerceIn(0f, 1f) * 255).toInt()) } }
            .drawBehind {
                val x = alpha / 255f * size.width
                drawRect(Color.White, Offset(x - 2f, 0f), Size(4f, size.height))
            },
    )
}

/** Grey/white squares behind translucent colours. */
internal fun Modifier.checkerboard(): Modifier = drawBehind {
    // The cells are 6 dp on a white fill; each row starts its grey cells at x = y % 2 and skips
    // every other cell, which shifts alternate rows into a checkerboard.
    val cell = 6.dp.toPx()
    drawRect(Color.White)
    var y = 0
    while (y * cell < size.height) {
        var x = y % 2
        while (x * cell < size.width) {
            drawRect(Color(0xFFBDBDBD), Offset(x * cell, y * cell), Size(cell, cell))
            x += 2
        }
        y++
    }
}

/** A tap handler without the ripple; re-keyed on [onClick] so it always runs the latest lambda. */
internal fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    pointerInput(onClick) { detectTapGestures { onClick() } }

@Composable
internal fun NotifSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A label and the current choice; tapping the choice opens the list. [options] are value to label. */
@Composable
internal fun NotifPickRow(label: String, currentLabel: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White, modifier = Modifier.weight(1f))
        Box {
            TextButton(onClick = { open = true }, modifier = Modifier.border(0.5.dp, Color(0x33FFFFFF), RoundedCornerShape(6.dp))) {
                Text(currentLabel, fontSize = 12.sp)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (v, l) ->
                    DropdownMenuItem(text = { Text(l) }, onClick = { open = false; onPick(v) })
                }
            }
        }
    }
}

/**
 * Value then label, the order that NotifPickRow and notifLabel read.
 */
internal val NOTIF_SOUNDS = listOf("OFF" to "Off", "NATIVE" to "Device sound", "CUSTOM" to "Custom")
internal val NOTIF_FLASHES = listOf("DISABLED" to "Off", "FLASH_TWO_SECONDS" to "Flash", "SOLID_TWO_SECONDS" to "Solid")

/** The label of [value] among [options], or the raw value when it is not listed. */
internal fun notifLabel(options: List<Pair<String, String>>, value: String): String =
    options.firstOrNull { it.first == value }?.second ?: value.ifEmpty { "—" }

/** Writes a copy with [key] set, so the state holder sees a new object and recomposes. */
internal fun setNotificationEditorValue(state: MutableState<JSONObject?>, key: String, value: Any) {
    val cur = state.value ?: return
    // Parsing the text again makes a deep copy, so the old object is left as it was.
    state.value = JSONObject(cur.toString()).put(key, value)
}

/** "#AARRGGBB" or "#RRGGBB" (opaque) to an ARGB int; anything else gives 0. */
internal fun hexToArgb(s: String): Int {
    val h = s.trim().removePrefix("#")
    val v = h.toLongOrNull(16) ?: return 0
    // Six digits get full alpha ORed in, and eight are taken as ARGB. Example: #FF0000 gives
    // 0xFFFF0000, and #80FF0000 gives 0x80FF0000, which is negative as an Int. Other lengths, such
    // as #FFF, give 0, as does text that is not hex.
    return when (h.length) {
        6 -> (0xFF000000 or v).toInt()
        8 -> v.toInt()
        else -> 0
    }
}

/**
 * Example: A and B give ["A","B"].
 */
internal fun jsonStringArray(values: List<String>): String = JSONArray(values).toString()

/** The numeric writeId from a config write ack ("writeId":N), or -1. */
internal fun parseWriteId(ack: String): Long =
    Regex("\"writeId\":(\\d+)").find(ack)?.groupValues?.get(1)?.toLongOrNull() ?: -1L
