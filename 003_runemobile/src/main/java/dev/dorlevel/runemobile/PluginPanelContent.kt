/*
 * Renders the plugin panel as one composable that shows exactly one screen, chosen from many
 * MutableState flags that the caller owns and shares with this class. On each composition, invoke
 * checks the flags in a fixed order and shows the first screen whose flag is set. Each screen's
 * close callback clears only its own flag, so the next composition falls through to whatever is
 * still open. When no flag is set, the home view shows a header, a filter field, and then a
 * spinner, the flat plugin list or the launcher grid. Plugin toggles and pins update rows at once,
 * and the matching JvmLauncher calls run inside onBridgeTouch.
 */
package dev.dorlevel.runemobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MutableState is a reference shared with the caller, so writes made here change the
 * caller's state and trigger recomposition wherever those states are read.
 */
internal class PluginPanelContent(
    private val onPanelTextActive: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val questOpen: MutableState<Boolean>,
    private val worldOpen: MutableState<Boolean>,
    private val xpOpen: MutableState<Boolean>,
    private val lootOpen: MutableState<Boolean>,
    private val geOpen: MutableState<Boolean>,
    private val timeOpen: MutableState<Boolean>,
    private val infoBoxOpen: MutableState<Boolean>,
    private val profilesOpen: MutableState<Boolean>,
    private val hotkeysOpen: MutableState<Boolean>,
    private val notesOpen: MutableState<Boolean>,
    private val hubOpen: MutableState<Boolean>,
    private val rows: MutableState<List<PluginRow>>,
    private val loading: MutableState<Boolean>,
    private val aboutOpen: MutableState<Boolean>,
    private val panelOpen: MutableState<Pair<Int, String>?>,
    private val configFor: MutableState<Pair<String, String>?>,
    private val listState: LazyListState,
    private val onRendererSelect: (String) -> Unit,
    private val onEnterOverlayEdit: () -> Unit,
    private val onClose: () -> Unit,
    private val onScreenshot: () -> Unit,
    private val onScreenshotLongPress: () -> Unit,
    private val onAccount: () -> Unit,
    private val onLogout: () -> Unit,
    private val onDiscord: () -> Unit,
    private val listMode: MutableState<Boolean>,
    private val filter: MutableState<String>,
    private val pending: MutableState<Set<String>>,
    private val renderer: MutableState<String>,
    private val panels: MutableState<List<PanelEntry>>,
    private val panelAvail: MutableState<BooleanArray>,
    private val timeAvail: MutableState<Boolean>,
    private val profilesAvail: MutableState<Boolean>,
    private val notesAvail: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Order decides priority when several flags are true. For example, with questOpen and hubOpen
    // both set, the quest helper shows first, and closing it reveals the hub.
    if (questOpen.value) {
      QuestHelperScreen({ questOpen.value = false })
    } else if (worldOpen.value) {
      WorldSwitcherScreen({ worldOpen.value = false })
    } else if (xpOpen.value) {
      XpTrackerScreen({ xpOpen.value = false })
    } else if (lootOpen.value) {
      LootTrackerScreen({ lootOpen.value = false })
    } else if (geOpen.value) {
      GrandExchangeScreen({ geOpen.value = false })
    } else if (timeOpen.value) {
      TimeTrackingScreen({ timeOpen.value = false })
    } else if (infoBoxOpen.value) {
      InfoBoxScreen({ infoBoxOpen.value = false })
    } else if (profilesOpen.value) {
      ConfigProfilesScreen({ profilesOpen.value = false })
    } else if (hotkeysOpen.value) {
      HotkeysScreen({ hotkeysOpen.value = false })
    } else if (notesOpen.value) {
      NotesScreen({ notesOpen.value = false }, onPanelTextActive)
    } else if (hubOpen.value) {
      // Clearing hubOpen returns to the home view. The reload then runs in a coroutine on scope,
      // so it does not block the click handler.
      PluginHubScreen({
        hubOpen.value = false
        // Reload the plugin list after leaving the hub.
        scope.launch {
          reload(rows, loading)
        }
      }, onPanelTextActive)
    } else if (aboutOpen.value) {
      AboutScreen({ aboutOpen.value = false })
    } else if (panelOpen.value != null) {
      // The null check in the condition guards the !!, and the Pair destructures into the panel
      // index and its title.
      val (panelIndex, panelTitle) = panelOpen.value!!
      PanelView(panelIndex, panelTitle, { panelOpen.value = null }, onPanelTextActive)
    } else if (configFor.value != null) {
      val (group, name) = configFor.value!!
      ConfigScreen(group, name, { configFor.value = null }, onPanelTextActive)
    } else {
      Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // The plain plugin list is shown in list mode or while a filter is typed.
        val listing = listMode.value || filter.value.isNotEmpty()
        Row(verticalAlignment = Alignment.CenterVertically) {
          if (listing) {
            // Both values must be reset, because listing stays true while either list mode is on
            // or the filter is non-empty.
            TextButton(onClick = {
              listMode.value = false
              filter.value = ""
            }) {
              Text("Back")
            }
          }
          // Rows marked configOnly are left out of both counts. For example, 5 rows with 1
          // configOnly and 3 of the other 4 enabled give "  (3/4)". An empty list gives no
          // subtitle.
          val subtitle = if (rows.value.isNotEmpty()) {
            val enabled = rows.value.count { it.enabled && !it.configOnly }
            val total = rows.value.count { !it.configOnly }
            "  ($enabled/$total)"
          } else {
            ""
          }
          Text(
            "Plugins$subtitle",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 20.sp,
            style = MaterialTheme.typography.titleLarge
          )
          TextButton(onClick = { hubOpen.value = true }) {
            Text("Hub")
          }
          TextButton(onClick = onClose) {
            Text("Close")
          }
        }
        // Focus changes go to onPanelTextActive, so the caller learns when this field is taking
        // text input.
        OutlinedTextField(
          value = filter.value,
          onValueChange = { filter.value = it },
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .onFocusChanged { onPanelTextActive(it.hasFocus) },
          label = { Text("Filter") },
          singleLine = true
        )
        // Loading wins over both the list and the grid, so neither is built from a partial rows
        // value.
        if (loading.value) {
          Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
          }
        } else if (listing) {
          // The matching row is updated in local state before the bridge call runs. Enabling adds
          // the class name to pending, and removePendingAfterDelay later takes it out. Disabling
          // removes it at once.
          val onToggle: (PluginRow, Boolean) -> Unit = { p, enabled ->
            rows.value = rows.value.map { row ->
              if (row.className == p.className) row.copy(enabled = enabled) else row
            }
            JvmLauncher.onBridgeTouch {
              JvmLauncher.setPluginEnabled(p.className, enabled)
            }
            if (enabled) {
              pending.value = pending.value + p.className
              scope.launch {
                removePendingAfterDelay(p, rows, loading, pending)
              }
            } else {
              pending.value = pending.value - p.className
            }
          }
          // This flips the pin and re-sorts the list with pinned rows first, then by lowercased
          // name. For example, pinned "b" comes before unpinned "A", and among unpinned rows "a"
          // and "B" sort as a, B.
          val onPin: (PluginRow) -> Unit = { p ->
            val pinned = p.pinned
            val newPinned = !pinned
            val next = rows.value.map { row ->
              if (row.className == p.className) row.copy(pinned = newPinned) else row
            }
            rows.value = next.sortedWith(compareByDescending<PluginRow> { it.pinned }.thenBy { it.name.lowercase() })
            JvmLauncher.onBridgeTouch {
              val ack = JvmLauncher.setPinned(p.name, newPinned)
              // Wait, at most 40 polls, until the bridge has applied this write before flushing.
              val waitId = Regex("\"writeId\":(\\d+)").find(ack)?.groupValues?.get(1)?.toLongOrNull()
              var tries = 0
              // The post-increment compares the old count, so the loop sleeps at most 40 times at
              // 25 ms each, about one second. The config is flushed whether or not the bridge
              // caught up.
              while (waitId != null && JvmLauncher.processedWriteId() < waitId && tries++ < 40) {
                Thread.sleep(25)
              }
              JvmLauncher.flushConfig()
            }
            if (!pinned) {
              scope.launch {
                listState.animateScrollToItem(0)
              }
            }
          }
          // Switching a renderer mode off falls back to "cpu". For example, disabling "gpu" stores
          // and reports "cpu", and enabling it stores "gpu".
          val onRendererMode: (String, Boolean) -> Unit = { mode, enabled ->
            renderer.value = if (enabled) mode else "cpu"
            onRendererSelect(renderer.value)
          }
          // Setting configFor makes the next composition take the ConfigScreen branch above, keyed
          // by the row's config group and display name.
          val onConfig: (PluginRow) -> Unit = { p ->
            configFor.value = Pair(p.configGroup!!, p.name)
          }
          PluginListBody(
            rows.value, filter.value, pending.value, renderer.value, listState,
            onToggle, onPin, onRendererMode, onConfig
          )
        } else {
          // Unlike the list view's handler, the grid sets the chosen mode directly, with no "cpu"
          // fallback.
          val onRendCtrl: (String) -> Unit = { mode ->
            renderer.value = mode
            onRendererSelect(mode)
          }
          val onCfgRequest: (PluginRow) -> Unit = { p ->
            configFor.value = Pair(p.configGroup!!, p.name)
          }
          val onAllPlugins: () -> Unit = { listMode.value = true }
          val onOpenPanel: (Int, String) -> Unit = { index, title ->
            panelOpen.value = Pair(index, title)
          }
          val onQuestHelper: () -> Unit = { questOpen.value = true }
          val onWorlds: () -> Unit = { worldOpen.value = true }
          val onXpTracker: () -> Unit = { xpOpen.value = true }
          val onLootTracker: () -> Unit = { lootOpen.value = true }
          val onGrandExchange: () -> Unit = { geOpen.value = true }
          // The availability flags are read here, during composition, so LauncherGrid gets plain
          // values, while each callback writes its own state.
          val timeAvailable = timeAvail.value
          val onTimeTracking: () -> Unit = { timeOpen.value = true }
          // Overlay edit mode is entered first, and then the whole panel closes.
          val onOverlayEdit: () -> Unit = {
            onEnterOverlayEdit()
            onClose()
          }
          val onInfoBox: () -> Unit = { infoBoxOpen.value = true }
          val onPluginHub: () -> Unit = { hubOpen.value = true }
          val profilesAvailable = profilesAvail.value
          val onProfiles: () -> Unit = { profilesOpen.value = true }
          val notesAvailable = notesAvail.value
          val onNotes: () -> Unit = { notesOpen.value = true }
          val onHotkeys: () -> Unit = { hotkeysOpen.value = true }
          val onAbout: () -> Unit = { aboutOpen.value = true }
          // The world map is opened through the bridge, and the panel closes straight away without
          // waiting for that call.
          val onWorldMap: () -> Unit = {
            JvmLauncher.onBridgeTouch {
              JvmLauncher.openWorldMap()
            }
            onClose()
          }
          // Each callback passed to the grid sets one of the flags checked at the top of invoke,
          // or calls out through the caller's handlers. The chosen screen then replaces this home
          // view on the next composition.
          LauncherGrid(
            rows.value, renderer.value, panels.value, panelAvail.value, pending.value,
            onRendCtrl, onCfgRequest, onAllPlugins, onOpenPanel,
            onQuestHelper, onWorlds, onXpTracker, onLootTracker, onGrandExchange,
            timeAvailable, onTimeTracking, onOverlayEdit, onInfoBox, onPluginHub,
            profilesAvailable, onProfiles, notesAvailable, onNotes, onHotkeys, onAbout, onWorldMap,
            onScreenshot, onScreenshotLongPress, onAccount, onLogout, onDiscord
          )
        }
      }
    }
  }
}
