package dev.dorlevel.runemobile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renderer plugin classes.
private const val GPU_PLUGIN_CLASS = "net.runelite.client.plugins.gpu.GpuPlugin"

private const val HD_PLUGIN_CLASS = "rs117.hd.HdPlugin"

// Plugin status colours: green = running, amber = pending, grey = off.
private val STATUS_RUNNING = Color(0xFF81C784)
private val STATUS_PENDING = Color(0xFFFFB74D)
private val STATUS_OFF = Color(0xFF9E9E9E)

@Composable
fun PluginPanel(
    onClose: () -> Unit,
    tab: String = "cpu",
    onRendererSelect: (String) -> Unit = {},
    onScreenshot: () -> Unit = {},
    onScreenshotLongPress: () -> Unit = {},
    onAccount: () -> Unit = {},
    onLogout: () -> Unit = {},
    onDiscord: () -> Unit = {},
    /** Reports whether a panel text field is active. */
    onPanelTextActive: (Boolean) -> Unit = {},
    onEnterOverlayEdit: () -> Unit = {},
) {
    // Plugin rows, filled by reloadPlugins.
    val rows = remember { mutableStateOf<List<PluginRow>>(emptyList()) }

    // remember has no key, so a later change to tab does not reset the selected renderer after the
    // first composition.
    val renderer = remember { mutableStateOf(tab) }
    val filter = remember { mutableStateOf("") }
    val listMode = remember { mutableStateOf(false) }
    // Starts true so the loading placeholder shows before reloadPlugins has filled any rows.
    val loading = remember { mutableStateOf(true) }
    val panels = remember { mutableStateOf<List<PanelEntry>>(emptyList()) }
    // Per-panel availability flags, from loadPanelAvail.
    val panelAvail = remember { mutableStateOf(BooleanArray(7)) }
    // Plugin whose config view is open, if any.
    val configFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Open panel: (index, title).
    val panelOpen = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Sheet visibility flags.
    val questOpen = remember { mutableStateOf(false) }
    val worldOpen = remember { mutableStateOf(false) }
    val xpOpen = remember { mutableStateOf(false) }
    val lootOpen = remember { mutableStateOf(false) }
    val geOpen = remember { mutableStateOf(false) }
    val timeOpen = remember { mutableStateOf(false) }
    // Availability for the time, profiles and notes sheets comes from separate loads rather than
    // from panelAvail.
    val timeAvail = remember { mutableStateOf(false) }
    val infoBoxOpen = remember { mutableStateOf(false) }
    val profilesOpen = remember { mutableStateOf(false) }
    val profilesAvail = remember { mutableStateOf(false) }
    val hotkeysOpen = remember { mutableStateOf(false) }
    val notesOpen = remember { mutableStateOf(false) }
    val notesAvail = remember { mutableStateOf(false) }
    val hubOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    // Plugins with a pending toggle.
    val pending = remember { mutableStateOf<Set<String>>(emptySet()) }

    val listState = rememberLazyListState()
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Clear the text-active flag when the panel leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            onPanelTextActive(false)
        }
    }

    val scopeR = scope
    // Runs once each time the panel enters composition. The loads run one after another, so the
    // availability flags stay false until their own load finishes.
    LaunchedEffect(Unit) {
        reloadPlugins(rows, loading)
        val panelJson = withContext(Dispatchers.IO) { loadPanelJson() }
        // The non-null assertion means a null result from loadPanelJson throws here, so the
        // profile, time and notes availability loads after it never run.
        panels.value = parsePanels(panelJson!!)
        panelAvail.value = withContext(Dispatchers.IO) { loadPanelAvail() }
        profilesAvail.value = withContext(Dispatchers.IO) { loadProfilesAvail() }
        timeAvail.value = withContext(Dispatchers.IO) { loadTimeAvail() }
        notesAvail.value = withContext(Dispatchers.IO) { loadNotesAvail() }
        // Logs the row, pinned, panel and available-panel counts once all loads have finished.
        android.util.Log.i(
            "MainActivity",
            "ANDROID_LAUNCHER_GRID_GREEN rows=${rows.value.size} pinned=${rows.value.count { it.pinned }} " +
                "panels=${panels.value.size} avail=${panelAvail.value.count { it }}",
        )
    }

    // Device-back receives the same state holders as the content, so it acts on whatever sheet,
    // panel or config view is open at that moment.
    BackHandler { // device-back closes this
        handlePanelBack(
            onClose, scopeR, questOpen = questOpen, worldOpen = worldOpen,
            xpOpen = xpOpen, lootOpen = lootOpen, geOpen = geOpen,
            timeOpen = timeOpen, infoBoxOpen = infoBoxOpen,
            profilesOpen = profilesOpen, hotkeysOpen = hotkeysOpen,
            notesOpen = notesOpen, hubOpen = hubOpen, rows = rows,
            loading = loading, aboutOpen = aboutOpen,
            panelOpen = panelOpen, configFor = configFor,
        )
    }

    RuneMobileTheme {
        SheetScaffold(ime = false, onClose = onClose) {
            PluginPanelContent(
                onPanelTextActive, scopeR, questOpen = questOpen,
                worldOpen = worldOpen, xpOpen = xpOpen,
                lootOpen = lootOpen, geOpen = geOpen, timeOpen = timeOpen,
                infoBoxOpen = infoBoxOpen, profilesOpen = profilesOpen,
                hotkeysOpen = hotkeysOpen, notesOpen = notesOpen,
                hubOpen = hubOpen, rows = rows, loading = loading,
                aboutOpen = aboutOpen, panelOpen = panelOpen,
                configFor = configFor, listState = listState, onRendererSelect,
                onEnterOverlayEdit, onClose, onScreenshot, onScreenshotLongPress, onAccount,
                onLogout, onDiscord, listMode = listMode, filter = filter,
                pending = pending, renderer = renderer, panels = panels,
                panelAvail = panelAvail, timeAvail = timeAvail, profilesAvail = profilesAvail,
                notesAvail = notesAvail,
            )
        }
    }
}

@Composable
private fun EmptyState(icon: String, title: String, body: String, action: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp))
                .background(Accent.copy(alpha = 0.08f)).border(1.dp, Accent.copy(alpha = 0.13f), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = 27.sp) }
        Text(title, color = InkStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Caps the body at 280dp so long text wraps instead of spanning a wide sheet.
        Text(body, color = InkMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.widthIn(max = 280.dp))
        Spacer(Modifier.height(2.dp))
        // A 999dp radius is far more than half this row's height, so the corners clamp into a full
        // pill at any text size.
        Row(
            Modifier.clip(RoundedCornerShape(999.dp)).background(Accent.copy(alpha = 0.08f))
                .border(1.dp, Accent.copy(alpha = 0.22f), RoundedCornerShape(999.dp))
                .padding(horizontal = 15.dp, vertical = 8.dp),
        ) { Text(action, color = Accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** "Loading plugins…" placeholder in the empty-state layout. */
@Composable
private fun LoadingState() {
    // The action line is only a caption, because EmptyState attaches no click handler to it.
    EmptyState(
        "⏳",
        "Loading plugins…",
        "Reading the Hub feed and your plugin configs — one moment.",
        "This runs once per panel open",
    )
}
