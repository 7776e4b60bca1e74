package dev.dorlevel.runemobile

import android.util.Log
import androidx.compose.runtime.MutableState
import org.json.JSONArray

/**
 * Any malformed input yields an empty list rather than a partial one; a non-array top level fails
 * here too.
 */
private fun parsePlugins(json: String): List<PluginRow> =
  try {
    val arr = JSONArray(json)
    (0 until arr.length())
      .map { i ->
        val j = arr.getJSONObject(i)
        // A row without "className" makes getString throw, which discards every row, not only this
        // one.
        PluginRow(
          className = j.getString("className"),
          name = j.optString("name", j.getString("className")),
          description = j.optString("description", ""),
          tags = j.optString("tags", ""),
          enabled = j.optBoolean("enabled"),
          active = j.optBoolean("active"),
          hasConfig = j.optBoolean("hasConfig"),
          // Explicit null-check: optString would coerce a JSON null to the literal "null".
          configGroup = if (j.isNull("configGroup")) null else j.optString("configGroup", null),
          pinned = j.optBoolean("pinned"),
          configOnly = j.optBoolean("configOnly"),
        )
      }
      // pinned first, then alphabetical by name
      .sortedWith(compareByDescending<PluginRow> { it.pinned }.thenBy { it.name.lowercase() })
  } catch (t: Throwable) {
    // Failures are logged and never reach the caller.
    Log.e("MainActivity", "ANDROID_A4_UI_RED parse failed: $t")
    emptyList()
  }

private fun setPluginRows(state: MutableState<List<PluginRow>>, value: List<PluginRow>) {
  state.value = value
}

private fun setQuery(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setPanelEntries(state: MutableState<List<PanelEntry>>, value: List<PanelEntry>) {
  state.value = value
}

private fun setFlags(state: MutableState<BooleanArray>, value: BooleanArray) {
  state.value = value
}

private fun setStringPair(state: MutableState<Pair<String, String>>, value: Pair<String, String>) {
  state.value = value
}

private fun setIndexedText(state: MutableState<Pair<Int, String>>, value: Pair<Int, String>) {
  state.value = value
}

private fun setStringSet(state: MutableState<Set<String>>, value: Set<String>) {
  state.value = value
}

private fun setAccountText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setRendererText(state: MutableState<String>, value: String) {
  state.value = value
}
