package dev.dorlevel.runemobile

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LauncherGrid(
    plugins: List<PluginRow>,
    renderer: String,
    panels: List<PanelEntry>,
    nativePanels: BooleanArray,
    excluded: Set<String>,
    onRendererPick: (String) -> Unit,
    onRowConfig: (PluginRow) -> Unit,
    onAllPlugins: () -> Unit,
    onPanel: (Int, String) -> Unit,
    onQuestHelper: () -> Unit,
    onWorldSwitcher: () -> Unit,
    onXpTracker: () -> Unit,
    onLootTracker: () -> Unit,
    onGrandExchange: () -> Unit,
    timeTrackingEnabled: Boolean,
    onTimeTracking: () -> Unit,
    onOverlayLayout: () -> Unit,
    onInfoboxes: () -> Unit,
    onPluginHub: () -> Unit,
    profilesEnabled: Boolean,
    onProfiles: () -> Unit,
    notesEnabled: Boolean,
    onNotes: () -> Unit,
    onHotkeys: () -> Unit,
    onAbout: () -> Unit,
    onWorldMap: () -> Unit,
    onScreenshot: () -> Unit,
    onScreenshotAlt: () -> Unit,
    onAccount: () -> Unit,
    onLogOut: () -> Unit,
    onDiscord: () -> Unit,
) {
    // Icon reported by the host for the panel with this tooltip, if any.
    fun iconFor(label: String): Bitmap? = panels.firstOrNull { it.tooltip == label }?.icon

    // Native panel tiles. Indices into nativePanels: 0 Quest Helper,
    // 1 World Switcher, 2 XP Tracker, 3 Loot Tracker, 4 Grand Exchange,
    // 5 Overlay Layout, 6 Infoboxes.
    val tiles = buildList {
        // getOrElse means a nativePanels array shorter than seven entries hides the missing tiles
        // instead of throwing. The tile order is not index order: 2, 3, 4, time tracking, 1, 0, 5,
        // 6, then notes.
        if (nativePanels.getOrElse(2) { false }) {
            add(TileSpec("XP Tracker", icon = iconFor("XP Tracker"), onClick = onXpTracker))
        }
        if (nativePanels.getOrElse(3) { false }) {
            add(TileSpec("Loot Tracker", icon = iconFor("Loot Tracker"), onClick = onLootTracker))
        }
        if (nativePanels.getOrElse(4) { false }) {
            add(TileSpec("Grand Exchange", icon = iconFor("Grand Exchange"), onClick = onGrandExchange))
        }
        if (timeTrackingEnabled) {
            // Time Tracking is gated by its own flag, not by a nativePanels slot.
            add(TileSpec("Time Tracking", icon = iconFor("Time Tracking"), glyph = "⏱", onClick = onTimeTracking))
        }
        if (nativePanels.getOrElse(1) { false }) {
            add(TileSpec("World Switcher", icon = iconFor("World Switcher"), onClick = onWorldSwitcher))
        }
        if (nativePanels.getOrElse(0) { false }) {
            add(TileSpec("Quest Helper", icon = iconFor("Quest Helper"), onClick = onQuestHelper))
        }
        if (nativePanels.getOrElse(5) { false }) {
            // Overlay Layout and Infoboxes never look up a host icon, unlike the tiles above.
            add(TileSpec("Overlay Layout", glyph = "▦", onClick = onOverlayLayout))
        }
        if (nativePanels.getOrElse(6) { false }) {
            add(TileSpec("Infoboxes", glyph = "◳", onClick = onInfoboxes))
        }
        if (notesEnabled) {
            add(TileSpec("Notes", icon = iconFor("Notes"), glyph = "✎", onClick = onNotes))
        }
    }

    // Panels reported by the host. Entries that already have a native tile
    // above are left out so each panel shows once.
    val nativeNames = tiles.map { it.label }.toSet()
    // Matching is by exact label, so a host panel whose tooltip equals a native tile's label
    // (including Time Tracking and Notes) is hidden here. Renaming a native tile would make its
    // panel appear twice.
    val pluginTiles = panels.filter { it.tooltip !in nativeNames }.map { entry ->
        TileSpec(
            label = entry.tooltip,
            icon = entry.icon,
            onClick = { onPanel(entry.index, entry.tooltip) },
        )
    }

    // Pinned plugins. The GPU and 117HD plugins are left out; they are
    // chosen through the renderer tiles instead.
    val pinnedTiles = plugins
        .filter {
            // The GPU and 117HD plugins are matched by full class name, so a class rename would
            // let them show as pinned tiles again.
            it.pinned &&
                it.className != "net.runelite.client.plugins.gpu.GpuPlugin" &&
                it.className != "rs117.hd.HdPlugin"
        }
        .map { p ->
            TileSpec(
                label = p.name,
                glyph = "★",
                pinned = true,
                active = p.enabled && !p.active && !excluded.contains(p.className),
                onClick = {
                    if (p.hasConfig && p.configGroup != null) {
                        // The config screen opens only when the plugin both has config and names a
                        // config group; otherwise the full plugin list opens.
                        onRowConfig(p)
                    } else {
                        onAllPlugins()
                    }
                },
            )
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // These rows always sit above every tile section, whatever the flags say.
        RuneLiteAccountRow()
        KeepaliveRow()
        DeveloperModeRow()

        // Renderer picker. The selected tile shows the renderer the next
        // launch will actually use.
        SectionLabel("Renderers")
        // This can differ from renderer, so tile selection follows this value rather than the
        // stored pick.
        val selected = JvmLauncher.nextBootRenderer(renderer)
        val rendererTiles = listOf(
            TileSpec("CPU", glyph = "▣", selected = selected == "cpu", onClick = { onRendererPick("cpu") }),
            TileSpec("GPU", glyph = "▤", selected = selected == "gpu", onClick = { onRendererPick("gpu") }),
            TileSpec("117HD", glyph = "✦", selected = selected == "117hd", onClick = { onRendererPick("117hd") }),
        )
        TileGrid(rendererTiles)
        // The warning replaces the usual hint whenever the pick is overridden. The hint is skipped
        // when CPU is both picked and used.
        if (selected != renderer) {
            Text(
                text = "A device marker or this device's default forces " +
                    "${selected.uppercase()} on the next launch, so the " +
                    "${renderer.uppercase()} pick won't apply.",
                color = Color(0xFFFFB74D),
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        } else if (selected != "cpu") {
            Text(
                text = "Renderer change applies on next launch.",
                color = Color(0xFF9E9E9E),
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }

        // Pinned row — hidden entirely when nothing is pinned.
        if (pinnedTiles.isNotEmpty()) {
            SectionLabel("Pinned ★")
            TileGrid(pinnedTiles)
        }

        // Native tiles come first, then host panels. The section is dropped when both lists are
        // empty.
        val panelsTotal = tiles + pluginTiles
        if (panelsTotal.isNotEmpty()) {
            SectionLabel("Panels")
            TileGrid(panelsTotal)
        }

        // "More" is always shown because All plugins, Plugin Hub and the other fixed tiles are
        // always added.
        SectionLabel("More")
        val moreTiles = buildList {
            add(TileSpec("All plugins", glyph = "≡", onClick = onAllPlugins))
            add(TileSpec("Plugin Hub", glyph = "⬇", onClick = onPluginHub))
            if (profilesEnabled) {
                add(TileSpec("Profiles", glyph = "⚙", onClick = onProfiles))
            }
            add(TileSpec("Hotkeys", glyph = "⌨", onClick = onHotkeys))
            add(TileSpec("World Map", glyph = "◉", onClick = onWorldMap))
            // A long press runs the alternate screenshot action, and a tap runs the normal one.
            add(
                TileSpec(
                    label = "Screenshot",
                    glyph = "▣",
                    onLongClick = onScreenshotAlt,
                    onClick = onScreenshot,
                )
            )
            add(TileSpec("Account", glyph = "⎆", onClick = onAccount))
            add(TileSpec("Log out", glyph = "✕", onClick = onLogOut))
            add(TileSpec("Discord", glyph = "✦", onClick = onDiscord))
            add(TileSpec("About", glyph = "ⓘ", onClick = onAbout))
        }
        TileGrid(moreTiles)

        // This keeps at least 12 dp below the last row at the end of the scroll.
        Spacer(modifier = Modifier.heightIn(min = 12.dp))
    }
}
