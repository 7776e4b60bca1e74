/*
 * Builds the in-game plugin panel as a bottom sheet and its screens: a launcher grid of tiles,
 * plugin list rows, settings toggles and an About page. PluginPanel owns every piece of screen
 * state as remembered MutableState objects. It hands the same objects by reference to
 * handlePanelBack and PluginPanelContent, so a flag that one of them changes is seen by the other
 * on the next recomposition. On first composition it loads the plugin rows through reload, then
 * the panel list, the panel availability flags and three feature flags, each read on
 * Dispatchers.IO. Device back and the sheet's scrim or drag gesture are the two ways out: back
 * first closes the innermost open screen, while the sheet calls onClose directly. Plugin data
 * arrives as JSON strings from JvmLauncher and is parsed by parsePlugins, which sorts the rows
 * pinned first and then by name.
 */
package dev.dorlevel.runemobile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Renderer plugin classes.
private const val GPU_PLUGIN_CLASS = "net.runelite.client.plugins.gpu.GpuPlugin"

private const val HD_PLUGIN_CLASS = "rs117.hd.HdPlugin"

// Plugin status colours: green = running, amber = pending, grey = off.
private val STATUS_RUNNING = Color(0xFF81C784)
/**
 * rendererStatus uses this amber for every state that waits on a restart or a first frame, not
 * only for "starting".
 */
private val STATUS_PENDING = Color(0xFFFFB74D)
private val STATUS_OFF = Color(0xFF9E9E9E)

// Empty-state accent and text inks, matching the panel's teal labels and grey captions.
private val Accent = Color(0xFF80CBC4)
private val InkStrong = Color.White
private val InkMuted = Color(0xFF9E9E9E)

/**
 * Root of the panel. Each remember block has no key, so every state is created once per time the
 * panel enters composition and is kept across recompositions. For example, a later change to the
 * tab argument does not reset renderer. Closing the panel discards all of these states, so the
 * next open starts loading from scratch.
 */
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

    // Seeded from tab only on the first composition; later tab values are ignored because remember
    // has no key.
    val renderer = remember { mutableStateOf(tab) }
    // Search text, starting empty.
    val filter = remember { mutableStateOf("") }
    // Starts false on every open.
    val listMode = remember { mutableStateOf(false) }
    // Starts true and is set false by reload only after the rows have been published, so content
    // that checks it never sees loading=false paired with the initial empty list.
    val loading = remember { mutableStateOf(true) }
    // Filled once by parsePanels in the launch effect below; it stays empty until that step
    // finishes.
    val panels = remember { mutableStateOf<List<PanelEntry>>(emptyList()) }
    // Per-panel availability flags, from loadPanelAvail.
    val panelAvail = remember { mutableStateOf(BooleanArray(7)) }
    // Plugin whose config view is open, if any.
    val configFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Open panel: (index, title).
    val panelOpen = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Sheet visibility flags.
    val questOpen = remember { mutableStateOf(false) }
    // The open flags from questOpen through notesOpen are the ten that handlePanelBack checks
    // first, in this order.
    val worldOpen = remember { mutableStateOf(false) }
    val xpOpen = remember { mutableStateOf(false) }
    val lootOpen = remember { mutableStateOf(false) }
    val geOpen = remember { mutableStateOf(false) }
    val timeOpen = remember { mutableStateOf(false) }
    // timeAvail, profilesAvail and notesAvail hold availability results loaded once at launch.
    // They are not open flags, and handlePanelBack never changes them.
    val timeAvail = remember { mutableStateOf(false) }
    val infoBoxOpen = remember { mutableStateOf(false) }
    val profilesOpen = remember { mutableStateOf(false) }
    val profilesAvail = remember { mutableStateOf(false) }
    val hotkeysOpen = remember { mutableStateOf(false) }
    val notesOpen = remember { mutableStateOf(false) }
    val notesAvail = remember { mutableStateOf(false) }
    // When back closes this flag, handlePanelBack also starts a reload so the plugin list picks up
    // changes made in the hub.
    val hubOpen = remember { mutableStateOf(false) }
    val aboutOpen = remember { mutableStateOf(false) }
    // Plugins with a pending toggle.
    val pending = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Created here and passed down, so this composable, not the content, owns the list's scroll
    // position.
    val listState = rememberLazyListState()
    // Tied to this composition: a reload launched from handlePanelBack is cancelled if the panel
    // leaves composition before it finishes.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Clear the text-active flag when the panel leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        // Runs when the panel leaves composition, so the host is never left with a stale "text
        // active" report after the panel is gone.
        onDispose {
            onPanelTextActive(false)
        }
    }

    // Keyed on Unit, so it runs once per time the panel enters composition. The steps run one
    // after another: the plugin rows first, then panels, availability, profiles, time tracking and
    // notes. If any step throws, the later steps do not run and their states keep their defaults.
    LaunchedEffect(Unit) {
        reload(rows, loading)
        // Reads the panel list JSON off the main thread; parsing happens after control returns to
        // the composition's dispatcher.
        val panelJson = withContext(Dispatchers.IO) { loadPanelListJson() }
        panels.value = parsePanels(panelJson)
        panelAvail.value = withContext(Dispatchers.IO) { pluginAvailability() }
        profilesAvail.value = withContext(Dispatchers.IO) { loadProfilesAvailable() }
        timeAvail.value = withContext(Dispatchers.IO) { loadTimeTrackingAvailable() }
        notesAvail.value = withContext(Dispatchers.IO) { loadNotesAvailable() }
        // Logs counts for diagnosis. For example, 40 rows with 3 pinned, 5 panels and 4 true flags
        // logs rows=40 pinned=3 panels=5 avail=4.
        android.util.Log.i(
            "MainActivity",
            "ANDROID_LAUNCHER_GRID_GREEN rows=${rows.value.size} pinned=${rows.value.count { it.pinned }} " +
                "panels=${panels.value.size} avail=${panelAvail.value.count { it }}",
        )
    }

    // Enabled for as long as the panel is composed, so every device back press is routed through
    // handlePanelBack instead of the activity's default handling.
    BackHandler { // device-back closes this
        handlePanelBack(
            onClose, scope, questOpen = questOpen, worldOpen = worldOpen,
            xpOpen = xpOpen, lootOpen = lootOpen, geOpen = geOpen,
            timeOpen = timeOpen, infoBoxOpen = infoBoxOpen,
            profilesOpen = profilesOpen, hotkeysOpen = hotkeysOpen,
            notesOpen = notesOpen, hubOpen = hubOpen, rows = rows,
            loading = loading, aboutOpen = aboutOpen,
            panelOpen = panelOpen, configFor = configFor,
        )
    }

    // atPeek=false opens the sheet at full height. Tapping the scrim or dragging the sheet low
    // calls onClose directly, skipping the back order.
    RuneMobileTheme {
        SheetScaffold(atPeek = false, onDismiss = onClose) {
            // PluginPanelContent is called with all of the shared state, and the value it returns
            // is invoked at once inside the sheet.
            PluginPanelContent(
                onPanelTextActive, scope, questOpen = questOpen,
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
            )()
        }
    }
}

/**
 * Device back: closes the open screen in the order the panel content picks it (sub-screens, then
 * About, a host panel, a config screen), else leaves the panel. Leaving the hub reloads the plugin
 * list, as its Close button does.
 */
private fun handlePanelBack(
    onClose: () -> Unit,
    scope: CoroutineScope,
    questOpen: MutableState<Boolean>,
    worldOpen: MutableState<Boolean>,
    xpOpen: MutableState<Boolean>,
    lootOpen: MutableState<Boolean>,
    geOpen: MutableState<Boolean>,
    timeOpen: MutableState<Boolean>,
    infoBoxOpen: MutableState<Boolean>,
    profilesOpen: MutableState<Boolean>,
    hotkeysOpen: MutableState<Boolean>,
    notesOpen: MutableState<Boolean>,
    hubOpen: MutableState<Boolean>,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    panelOpen: MutableState<Pair<Int, String>?>,
    configFor: MutableState<Pair<String, String>?>,
) {
    // The list order sets the priority: if both questOpen and worldOpen are true, the first press
    // closes only quest and the second closes world. Only one flag changes per press.
    val open = listOf(questOpen, worldOpen, xpOpen, lootOpen, geOpen, timeOpen, infoBoxOpen, profilesOpen, hotkeysOpen, notesOpen)
        .firstOrNull { it.value }
    when {
        open != null -> open.value = false
        // The reload runs without setting loading back to true, so the existing rows stay visible
        // until the new ones replace them.
        hubOpen.value -> {
            hubOpen.value = false
            scope.launch { reload(rows, loading) }
        }
        // Checked after the ten sub-screen flags and the hub, so About closes only when none of
        // those is open.
        aboutOpen.value -> aboutOpen.value = false
        // A host panel closes before a config view, so with both set, the first press clears
        // panelOpen and the second clears configFor.
        panelOpen.value != null -> panelOpen.value = null
        configFor.value != null -> configFor.value = null
        else -> onClose()
    }
}

/**
 * Centered placeholder: an icon in a tinted rounded square, a title, a body at most 280 dp wide,
 * and a pill with the action text. The pill row has no click handler, so its text is shown for
 * information only.
 */
@Composable
private fun EmptyState(icon: String, title: String, body: String, action: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The fill and the border share the same 18 dp rounded shape, so the tint and the outline
        // line up at the corners.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp))
                .background(Accent.copy(alpha = 0.08f)).border(1.dp, Accent.copy(alpha = 0.13f), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(icon, fontSize = 27.sp) }
        Text(title, color = InkStrong, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = InkMuted, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.widthIn(max = 280.dp))
        Spacer(Modifier.height(2.dp))
        // A 999 dp corner radius is larger than half of any height this row reaches, so the row's
        // ends are drawn fully round as a pill.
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
    // Reuses the empty-state layout so the loading view and the empty views share spacing and
    // styling.
    EmptyState(
        "⏳",
        "Loading plugins…",
        "Reading the Hub feed and your plugin configs — one moment.",
        "This runs once per panel open",
    )
}

/**
 * Each of these helpers only reads or writes one MutableState's value. A read through one of them
 * inside a composable still subscribes to that state, just as a direct .value read would.
 */
internal fun pluginPanelLambda17(state: MutableState<List<PluginRow>>): List<PluginRow> = state.value

internal fun pluginPanelLambda20(state: MutableState<String>): String = state.value

internal fun pluginPanelLambda23(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used by reload to clear the loading flag once the rows are in place.
 */
private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda26(state: MutableState<String>): String = state.value

internal fun pluginPanelLambda29(state: MutableState<Boolean>): Boolean = state.value

internal fun pluginPanelLambda30(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda32(state: MutableState<List<PanelEntry>>): List<PanelEntry> = state.value

internal fun pluginPanelLambda35(state: MutableState<BooleanArray>): BooleanArray = state.value

internal fun getStringPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

internal fun getIndexedText(state: MutableState<Pair<Int, String>?>): Pair<Int, String>? = state.value

internal fun isDetailOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDetailOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSortOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSortOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isInfoOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setInfoOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isLogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setLogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda62(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isHelpOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setHelpOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isAboutOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setAboutOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda71(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isUpdateOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setUpdateOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isRemoveOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setRemoveOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda80(state: MutableState<Boolean>): Boolean = state.value

private fun pluginPanelLambda81(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isReloadRequested(state: MutableState<Boolean>): Boolean = state.value

internal fun setReloadRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun isConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun pluginPanelLambda89(state: MutableState<Set<String>>): Set<String> = state.value

// Fetches the plugin list off the main thread and publishes it, clearing the loading flag.
internal suspend fun reload(rows: MutableState<List<PluginRow>>, loading: MutableState<Boolean>) {
    // get() waits for the bridge call to answer, which is why the whole call runs under
    // Dispatchers.IO rather than on the main thread.
    val json = withContext(Dispatchers.IO) { JvmLauncher.onBridge { JvmLauncher.listPlugins() }.get() }
    // parsePlugins returns an empty list for malformed JSON, so bad plugin data shows as zero rows
    // rather than an exception at this point.
    setPluginRows(rows, parsePlugins(json!!))
    // Cleared after the rows are set, so observers see the new list before loading turns false.
    setLoading(loading, false)
}

// Closes the topmost open sub-view; returns false when nothing was open.
private fun pluginPanelPopSub(
    scope: CoroutineScope,
    detailOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    sortOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    logOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    updateOpen: MutableState<Boolean>,
    removeOpen: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    pendingCode: MutableState<Pair<Int, String>?>,
    pendingPair: MutableState<Pair<String, String>?>,
): Boolean {
    when {
        isDetailOpen(detailOpen) -> setDetailOpen(detailOpen, false)
        isSearchOpen(searchOpen) -> setSearchOpen(searchOpen, false)
        isSortOpen(sortOpen) -> setSortOpen(sortOpen, false)
        isSettingsOpen(settingsOpen) -> setSettingsOpen(settingsOpen, false)
        isInfoOpen(infoOpen) -> setInfoOpen(infoOpen, false)
        isLogOpen(logOpen) -> setLogOpen(logOpen, false)
        isHelpOpen(helpOpen) -> setHelpOpen(helpOpen, false)
        isAboutOpen(aboutOpen) -> setAboutOpen(aboutOpen, false)
        isUpdateOpen(updateOpen) -> setUpdateOpen(updateOpen, false)
        isRemoveOpen(removeOpen) -> setRemoveOpen(removeOpen, false)
        isReloadRequested(reloadRequested) -> {
            setReloadRequested(reloadRequested, false)
            scope.launch { reload(rows, loading) }
        }
        isConfirmOpen(confirmOpen) -> setConfirmOpen(confirmOpen, false)
        getIndexedText(pendingCode) != null -> setIndexedText(pendingCode, null)
        else -> {
            if (getStringPair(pendingPair) == null) {
                return false
            }
            setStringPair(pendingPair, null)
        }
    }
    return true
}

// Back press: close a sub-view if one is open, otherwise leave the panel.
private fun pluginPanelOnBack(
    onBack: () -> Unit,
    scope: CoroutineScope,
    detailOpen: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    sortOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    logOpen: MutableState<Boolean>,
    helpOpen: MutableState<Boolean>,
    aboutOpen: MutableState<Boolean>,
    updateOpen: MutableState<Boolean>,
    removeOpen: MutableState<Boolean>,
    reloadRequested: MutableState<Boolean>,
    rows: MutableState<List<PluginRow>>,
    loading: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    pendingCode: MutableState<Pair<Int, String>?>,
    pendingPair: MutableState<Pair<String, String>?>,
) {
    if (!pluginPanelPopSub(scope, detailOpen, searchOpen, sortOpen, settingsOpen, infoOpen, logOpen, helpOpen, aboutOpen, updateOpen, removeOpen, reloadRequested, rows, loading, confirmOpen, pendingCode, pendingPair)) onBack()
}

/**
 * Background-session switch backed by the "keepalive" preferences file. The "enabled" key defaults
 * to true when it has never been written.
 */
@Composable
private fun KeepaliveRow() {
    val ctx = LocalContext.current
    // Remembered so the preferences file is looked up once per composition, not on every
    // recomposition.
    val prefs = remember { ctx.getSharedPreferences("keepalive", Context.MODE_PRIVATE) }
    // The preference is read only when this row enters composition. A change written elsewhere
    // while the row is shown does not appear until the row is composed again.
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", true)) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Background session", color = Color(0xFF80CBC4), fontSize = 11.sp)
                Text("Keep the game alive while the app is in the background", color = Color.White, fontSize = 13.sp)
            }
            // The local state flips at once so the switch redraws immediately. apply() then writes
            // the new value to disk without blocking the UI thread.
            Switch(
                checked = enabled,
                onCheckedChange = { v ->
                    enabled = v
                    prefs.edit().putBoolean("enabled", v).apply()
                },
                // Describe the setting and its current value for screen readers.
                modifier = Modifier.semantics {
                    // The spoken label carries the current value, for example "Keep session alive
                    // in background, on".
                    contentDescription = "Keep session alive in background, " +
                        if (enabled) "on" else "off"
                    stateDescription = if (enabled) "On" else "Off"
                },
            )
        }
    }
}

/**
 * Developer-mode switch backed by the "dev" preferences file. The "developerMode" key defaults to
 * false.
 */
@Composable
private fun DeveloperModeRow() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("dev", Context.MODE_PRIVATE) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("developerMode", false)) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text("Developer mode", color = Color(0xFF80CBC4), fontSize = 11.sp)
                Text(
                    "Show the perf chip (fps · heap · thermal) and developer tools",
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // Besides saving the preference, the handler tells MainActivity about the change. If
            // the context is not a MainActivity, the safe cast gives null and only the preference
            // and the local state change.
            Switch(
                checked = enabled,
                onCheckedChange = { v ->
                    enabled = v
                    prefs.edit().putBoolean("developerMode", v).apply()
                    // Apply the change immediately.
                    (context as? MainActivity)?.onDeveloperModeChanged(v)
                },
                modifier = Modifier.semantics {
                    // The spoken label carries the current value, for example "Developer mode,
                    // on".
                    contentDescription = if (enabled) "Developer mode, on" else "Developer mode, off"
                    stateDescription = if (enabled) "On" else "Off"
                },
            )
        }
    }
}

private fun setDeveloperModeState(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * Full-screen About page. It has no state of its own, and its only action is the Back button,
 * which calls onBack.
 */
@Composable
internal fun AboutScreen(onBack: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF121212)) {
        // The column scrolls so that all sections stay reachable on short screens or with large
        // fonts.
        Column(modifier = Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "Back" },
                ) { Text("‹ Back") }
                // weight(1f) lets the title take all the width the Back button leaves.
                Text("About", color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
            }
            Text("RuneMobile", color = Color.White, fontSize = 22.sp,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 4.dp))
            Text("Version 0.2.5", color = Color(0xFF9E9E9E), fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp))

            AboutSection(title = "Unofficial fan client",
                body = "RuneMobile is an unofficial, fan-made client. It is not affiliated with, endorsed by, " +
                    "or sponsored by Jagex Ltd. or the RuneLite project.")
            AboutSection(title = "Account-ban risk",
                body = "This is an unapproved third-party client for live Old School RuneScape. It is not on " +
                    "Jagex's approved-client list, so playing on it puts your account at risk of a ban. " +
                    "Use a throwaway account — never your main.")
            AboutSection(title = "Built on open source",
                body = "Derived from RuneLite (BSD 2-Clause) and runs the game on an on-device OpenJDK 21 VM " +
                    "(GPLv2 with Classpath Exception). The 117HD renderer is by the rs117 project (BSD 2-Clause). " +
                    "The plugin ecosystem is unmodified. Full third-party attribution is in " +
                    "THIRD-PARTY-NOTICES.md in the project repository.")
            AboutSection(title = "Trademarks & game art",
                body = "RuneScape and Old School RuneScape, and their interface art, are property of Jagex Ltd. " +
                    "This app bundles no Jagex art assets: the mobile chrome draws those interface sprites from " +
                    "your own live game cache at runtime — the same way the upstream RuneLite client does — so " +
                    "the art is never redistributed.")
            // Adds bottom space after the last section so it does not sit flush against the screen
            // edge when scrolled to the end.
            Spacer(Modifier.heightIn(min = 16.dp))
        }
    }
}

/**
 * Home screen of the panel. It first builds three tile lists from its inputs (native panels, host
 * panels and pinned plugins), then lays out, from top to bottom: the account, keepalive and
 * developer rows, the renderer picker, Pinned, Panels and More. The tile order is fixed by the
 * code, not by the nativePanels index: XP Tracker (index 2) comes before World Switcher (index 1).
 */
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
        // getOrElse treats a missing slot as false, so a shorter array hides those tiles instead
        // of throwing. For example, a size-3 array hides every tile from index 3 to 6.
        if (nativePanels.getOrElse(2) { false }) {
            add(TileSpec("XP Tracker", icon = iconFor("XP Tracker"), onClick = onXpTracker))
        }
        if (nativePanels.getOrElse(3) { false }) {
            add(TileSpec("Loot Tracker", icon = iconFor("Loot Tracker"), onClick = onLootTracker))
        }
        if (nativePanels.getOrElse(4) { false }) {
            add(TileSpec("Grand Exchange", icon = iconFor("Grand Exchange"), onClick = onGrandExchange))
        }
        // Time tracking is gated by its own flag, not by a nativePanels slot.
        if (timeTrackingEnabled) {
            add(TileSpec("Time Tracking", icon = iconFor("Time Tracking"), glyph = "⏱", onClick = onTimeTracking))
        }
        if (nativePanels.getOrElse(1) { false }) {
            add(TileSpec("World Switcher", icon = iconFor("World Switcher"), onClick = onWorldSwitcher))
        }
        if (nativePanels.getOrElse(0) { false }) {
            // iconFor may return null here, and this tile has no glyph, so LaunchTile then shows
            // the label's first letter, "Q".
            add(TileSpec("Quest Helper", icon = iconFor("Quest Helper"), onClick = onQuestHelper))
        }
        // Overlay Layout and Infoboxes always use a glyph, because no host icon is looked up for
        // them.
        if (nativePanels.getOrElse(5) { false }) {
            add(TileSpec("Overlay Layout", glyph = "▦", onClick = onOverlayLayout))
        }
        if (nativePanels.getOrElse(6) { false }) {
            add(TileSpec("Infoboxes", glyph = "◳", onClick = onInfoboxes))
        }
        // Notes is gated by its own flag, like Time Tracking.
        if (notesEnabled) {
            add(TileSpec("Notes", icon = iconFor("Notes"), glyph = "✎", onClick = onNotes))
        }
    }

    // Panels reported by the host. Entries that already have a native tile
    // above are left out so each panel shows once.
    val nativeNames = tiles.map { it.label }.toSet()
    // Filters by label. For example, a host panel titled "XP Tracker" is dropped when the native
    // XP tile exists. If nativePanels slot 2 is false, the same host entry appears here instead,
    // and tapping it calls onPanel with its index and tooltip.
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
            // Only pinned plugins become tiles. The two renderer plugin class names are matched as
            // literal strings.
            it.pinned &&
                it.className != "net.runelite.client.plugins.gpu.GpuPlugin" &&
                it.className != "rs117.hd.HdPlugin"
        }
        .map { p ->
            TileSpec(
                label = p.name,
                glyph = "★",
                star = true,
                incompatible = p.enabled && !p.active && !excluded.contains(p.className),
                onClick = {
                    if (p.hasConfig && p.configGroup != null) {
                        // Opens the plugin's config only when it both has config and a non-null
                        // config group. Otherwise the tap goes to the full plugin list.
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
        // These three rows are stacked above every tile section. The account row draws nothing
        // while its polled state reports it unavailable.
        RuneLiteAccountRow()
        KeepaliveRow()
        DeveloperModeRow()

        // Renderer picker. The selected tile shows the renderer the next
        // launch will actually use.
        SectionLabel("Renderers")
        // The tile marked selected follows what JvmLauncher.nextBootRenderer returns for the
        // stored pick, not the raw pick itself.
        val selected = JvmLauncher.nextBootRenderer(renderer)
        val rendererTiles = listOf(
            TileSpec("CPU", glyph = "▣", selected = selected == "cpu", onClick = { onRendererPick("cpu") }),
            TileSpec("GPU", glyph = "▤", selected = selected == "gpu", onClick = { onRendererPick("gpu") }),
            TileSpec("117HD", glyph = "✦", selected = selected == "117hd", onClick = { onRendererPick("117hd") }),
        )
        TileGrid(rendererTiles)
        // For example, renderer "gpu" with selected "cpu" shows "…forces CPU on the next launch,
        // so the GPU pick won't apply." When both are "cpu", neither note is shown.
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
            // Shown when the pick matches what the next launch uses and that renderer is GPU or
            // the HD renderer.
            Text(
                text = "Renderer change applies on next launch.",
                color = Color(0xFF9E9E9E),
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }

        // Pinned row — hidden entirely when nothing is pinned.
        if (pinnedTiles.isNotEmpty()) {
            // The label and grid appear only when at least one tile passed the pinned filter.
            SectionLabel("Pinned ★")
            TileGrid(pinnedTiles)
        }

        // Native tiles come first, then host panel tiles. The section is skipped when both lists
        // are empty.
        val panelsTotal = tiles + pluginTiles
        if (panelsTotal.isNotEmpty()) {
            SectionLabel("Panels")
            TileGrid(panelsTotal)
        }

        SectionLabel("More")
        // Every tile here is always present except Profiles, which needs profilesEnabled.
        val moreTiles = buildList {
            add(TileSpec("All plugins", glyph = "≡", onClick = onAllPlugins))
            add(TileSpec("Plugin Hub", glyph = "⬇", onClick = onPluginHub))
            if (profilesEnabled) {
                add(TileSpec("Profiles", glyph = "⚙", onClick = onProfiles))
            }
            add(TileSpec("Hotkeys", glyph = "⌨", onClick = onHotkeys))
            add(TileSpec("World Map", glyph = "◉", onClick = onWorldMap))
            // The only tile in this grid with a long-press action.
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

        // Bottom margin so the last row is not flush with the sheet's edge when scrolled to the
        // end.
        Spacer(modifier = Modifier.heightIn(min = 12.dp))
    }
}

// Icon of the first entry whose tooltip matches, or null if none does.
private fun launcherGridIconFor(entries: List<PanelEntry>, tooltip: String): Bitmap? =
    entries.firstOrNull { it.tooltip == tooltip }?.icon

@Composable
private fun SectionLabel(text: String) {
    // Teal caption with 14 dp above and 2 dp below, placed before each tile section.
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
        // For example, 7 tiles with 3 columns give rows of 3, 3 and 1 tiles. The last row gets 2
        // spacers.
        tiles.chunked(maxColumns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { LaunchTile(it) }
                // Each spacer has the same weight(1f) and 4 dp padding as a LaunchTile, so a lone
                // tile keeps a third of the width instead of stretching across the row.
                repeat(maxColumns - row.size) { Spacer(Modifier.weight(1f).padding(4.dp)) }
            }
        }
    }
}

// One launch tile: its icon or glyph, label and an incompatibility note.

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RowScope.LaunchTile(spec: TileSpec) {
    // Modifier order matters here. The outer 4 dp padding comes before clip and background, so it
    // shows as a gap between tiles. The click area and semantics apply to the clipped tile. The
    // minimum height and the inner padding shape the content area.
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
                // "can't start" takes precedence over "selected". A tile that is both is announced
                // as "<label>, can't start".
                contentDescription = spec.label +
                    when {
                        spec.incompatible -> ", can't start"
                        spec.selected -> ", selected"
                        else -> ""
                    }
                // stateDescription is set only for the selected tile. Other tiles rely on their
                // description alone.
                if (spec.selected) stateDescription = "Selected"
            }
            .heightIn(min = 78.dp)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // An icon is drawn when present; otherwise the glyph, and otherwise the label's first
            // character. For example, a tile labelled "Notes" with no icon and glyph "✎" shows
            // "✎".
            if (spec.icon != null) {
                Image(
                    bitmap = spec.icon.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
            } else {
                // If the label is empty and there is no glyph, take(1) yields an empty string and
                // the box stays blank.
                Text(
                    text = spec.glyph ?: spec.label.take(1),
                    color = Color(0xFFCCCCCC),
                    fontSize = 20.sp,
                )
            }
        }
        Spacer(Modifier.heightIn(min = 5.dp))
        // Long labels wrap to at most two lines, then end in an ellipsis.
        Text(
            text = spec.label,
            color = if (spec.incompatible) Color(0xFF9E9E9E) else Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The same incompatible flag also greys the label above.
        if (spec.incompatible) {
            Text(
                text = "\u2715 can't start",
                color = Color(0xFFE57373),
                fontSize = 9.sp,
            )
        }
    }
}

// Draws a single plugin row, with its pin toggle, name, optional configure action,
// status text and enable switch.
@Composable
internal fun PluginRowItem(
    row: PluginRow,
    incompatible: Boolean,
    onToggle: (Boolean) -> Unit,
    onClick: () -> Unit,
    onConfigure: (() -> Unit)?,
    status: RowStatus? = null,
) {
    // SpaceBetween keeps the star at the start and the switch at the end. The weighted middle
    // column takes the remaining width.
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
                    // The spoken label names the action the tap will do, such as "Pin Bank Tags"
                    // on an unpinned row.
                    contentDescription = (if (row.pinned) "Unpin " else "Pin ") + row.name
                    stateDescription = if (row.pinned) "Pinned" else "Not pinned"
                },
        )
        // The middle column is clickable only when onConfigure is given. Without it, tapping the
        // name does nothing and no "Configure" description is set.
        Column(
            modifier = (if (onConfigure != null) Modifier.weight(1f).clickable(onClick = onConfigure) else Modifier.weight(1f))
                .semantics {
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
                // The gear is a visual cue only. The tap is handled by the enclosing column.
                if (onConfigure != null) {
                    Text(
                        text = "  ⚙",
                        color = Color(0xFF9E9E9E),
                    )
                }
            }
            // Separate from status. A row can show both the incompatibility line and a status
            // line.
            if (incompatible) {
                Text(
                    text = "✕ couldn't start (incompatible)",
                    color = Color(0xFFE57373),
                    fontSize = 11.sp,
                )
            }
            // Shown under the name when a caller passes one, for example a result of
            // rendererStatus.
            if (status != null) {
                Text(
                    text = status.text,
                    color = status.color,
                    fontSize = 11.sp,
                )
            }
        }
        // Config-only rows have no switch, so they cannot be toggled from this row.
        if (!row.configOnly) {
            Switch(
                checked = row.enabled,
                onCheckedChange = onToggle,
                modifier = Modifier.semantics {
                    // The spoken label carries the current value, for example "GPU, on".
                    contentDescription = row.name + ", " + (if (row.enabled) "on" else "off")
                    stateDescription = if (row.enabled) "On" else "Off"
                },
            )
        }
    }
}

/**
 * Converts the bridge's JSON array into rows. Every element must have "className", because
 * getString throws without it. Any such throw lands in the catch below and empties the whole list,
 * not just the one row. A missing name falls back to the class name, and missing booleans read as
 * false.
 */
internal fun parsePlugins(json: String): List<PluginRow> =
  try {
    // A top-level value that is not an array also throws here and yields an empty list.
    val arr = JSONArray(json)
    (0 until arr.length())
      .map { i ->
        val j = arr.getJSONObject(i)
        // For example, {"className":"a.B"} alone gives the name "a.B", an empty description and
        // tags, every flag false, and a null configGroup.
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
    // Throwable is caught, so any failure while parsing, building or sorting the rows is logged
    // and turned into an empty list.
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

private fun setStringPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
  state.value = value
}

private fun setIndexedText(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) {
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

/**
 * RuneLite sign-in card. Polls the account state every two seconds and
 * is hidden entirely while that state isn't reported as available.
 * When available, shows either the connected username + a Sign-out
 * button, or a "Sign in" button that fires the RuneLite login flow.
 */
@Composable
private fun RuneLiteAccountRow() {
    // Starts as an empty object, which reads as not available, so the card stays hidden until the
    // first poll returns.
    var json by remember { mutableStateOf("{}") }
    // Polls every 2 s for as long as this row is composed. Leaving composition cancels the loop at
    // its delay.
    LaunchedEffect(Unit) {
        while (true) {
            json = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                loadAccountSessionJson()
            }
            kotlinx.coroutines.delay(2000)
        }
    }
    // Re-parses only when the JSON string changes. Unparseable text becomes an empty object, which
    // hides the card.
    val obj = remember(json) {
        try { JSONObject(json) } catch (_: Exception) { JSONObject() }
    }
    // The polling effect is declared before this return, so it keeps running while the card is
    // hidden and can bring it back once "available" turns true.
    if (!obj.optBoolean("available", false)) return

    val logged = obj.optBoolean("loggedIn", false)
    // A signed-in state with an empty username shows "Signed in" instead.
    val username = obj.optString("username", "")
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = Color(0xFF1B1B1B),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "RuneLite account", color = Color(0xFF80CBC4), fontSize = 11.sp)
                Text(
                    text = if (logged) (username.ifEmpty { "Signed in" }) else "Sync your profiles + installed plugins",
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // Neither button changes local state. The card switches between signed in and signed
            // out only when a later poll returns the new state, up to 2 s afterwards.
            if (logged) {
                TextButton(onClick = {
                    JvmLauncher.onBridgeTouch { JvmLauncher.accountLogout() }
                }) { Text("Sign out") }
            } else {
                FilledTonalButton(onClick = {
                    JvmLauncher.onBridgeTouch { JvmLauncher.accountLogin() }
                }) { Text("Sign in") }
            }
        }
    }
}

@Composable
private fun AboutSection(
    title: String,
    body: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Teal heading above body text, with 14 dp between sections.
        Text(text = title, color = Color(0xFF80CBC4), fontSize = 13.sp)
        Text(
            text = body,
            color = Color(0xFFCFCFCF),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Bottom sheet whose height, not position, is animated, with a darkening scrim behind it. Heights
 * are fractions of the available height. For example, a 2000 px box gives a full height of 1840 px
 * and a peek height of 920 px.
 */
@Composable
private fun SheetScaffold(
    atPeek: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val boxHeightPx = with(density) { maxHeight.toPx() }
        val fullSheetPx = boxHeightPx * 0.92f
        val peekSheetPx = boxHeightPx * 0.46f

        // Current sheet height in pixels.
        val offsetPx = remember { Animatable(if (atPeek) peekSheetPx else fullSheetPx) }
        val scope = rememberCoroutineScope()

        // Springs to the target height instead of jumping, both on first show and on later changes
        // to the keys.
        LaunchedEffect(atPeek, peekSheetPx, fullSheetPx) {
            val targetOffset = if (atPeek) peekSheetPx else fullSheetPx
            offsetPx.animateTo(
                targetValue = targetOffset,
                animationSpec = spring(dampingRatio = 0.92f, stiffness = 700f),
            )
        }

        // The scrim darkens with the sheet's height. For example, 1840 / 2000 = 0.92, times 0.5
        // gives an alpha of 0.46. A sheet at height 0 leaves the scrim clear.
        val scrimAlpha = (offsetPx.value / boxHeightPx).coerceIn(0f, 1f) * 0.5f
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha))
                    .pointerInput(Unit) {
                        // Tapping the scrim outside the sheet dismisses the panel straight away,
                        // without the back-button order.
                        detectTapGestures(onTap = {
                            onDismiss()
                        })
                    },
        )

        // The sheet is anchored to the bottom and only its height changes, so the content area
        // shrinks from the top while it is dragged.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(with(density) { offsetPx.value.toDp() })
                    .pointerInput(Unit) {
                        // Keeps taps on the sheet from reaching the scrim.
                        detectTapGestures { }
                    },
            color = Color(0xFF141414),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
            ) {
                // Drag handle: resizes the sheet and dismisses it when pulled down far enough.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(24.dp)
                            .pointerInput(Unit) {
                                // Only the 24 dp handle strip resizes the sheet. Dragging up gives
                                // a negative dragAmount and makes the sheet taller. The height is
                                // clamped between 0 and the full height.
                                detectVerticalDragGestures(
                                    onVerticalDrag = { change, dragAmount ->
                                        change.consume()
                                        scope.launch {
                                            val next = (offsetPx.value - dragAmount).coerceIn(0f, fullSheetPx)
                                            offsetPx.snapTo(next)
                                        }
                                    },
                                    onDragEnd = {
                                        scope.launch {
                                            // With a 920 px peek and a 1840 px full height, the
                                            // split point is 1380 px. A release at 1000 px settles
                                            // at peek, and a release at 1500 px settles at full.
                                            val splitPoint = (peekSheetPx + fullSheetPx) / 2f
                                            // A release below half the peek height (460 px in the
                                            // example) animates to zero first. onDismiss runs only
                                            // after that animation ends, because animateTo
                                            // suspends.
                                            if (offsetPx.value < peekSheetPx / 2f) {
                                                offsetPx.animateTo(0f, spring(dampingRatio = 0.92f, stiffness = 650f))
                                                onDismiss()
                                            } else if (offsetPx.value < splitPoint) {
                                                offsetPx.animateTo(peekSheetPx, spring(dampingRatio = 0.92f, stiffness = 650f))
                                            } else {
                                                offsetPx.animateTo(fullSheetPx, spring(dampingRatio = 0.92f, stiffness = 650f))
                                            }
                                        }
                                    },
                                )
                            },
                )
                // Content is placed below the 24 dp handle and fills the rest of the sheet's
                // height.
                content()
            }
        }
    }
}

/**
 * Filters the rows by the search text, reads the live renderer state, and hands both to a
 * LazyColumn that uses the caller's scroll state.
 */
@Composable
internal fun PluginListBody(
    rows: List<PluginRow>,
    search: String,
    pending: Set<String>,
    pref: String,
    listState: LazyListState,
    onToggleRow: (PluginRow, Boolean) -> Unit,
    onTogglePin: (PluginRow) -> Unit,
    onSetRenderer: (String, Boolean) -> Unit,
    onOpenConfig: (PluginRow) -> Unit,
) {
    // Trimmed first, so a query of only spaces counts as empty and keeps every row.
    val needle = search.trim()
    // Case-insensitive match on name, description or tags; an empty query keeps every row.
    val filtered = rows.filter {
        needle.isEmpty() ||
            it.name.contains(needle, true) ||
            it.description.contains(needle, true) ||
            it.tags.contains(needle, true)
    }

    // These values refresh every 500 ms, and each change recomposes this list.
    val (rendererSession, rendererPresenting) = rememberRendererRuntime()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        content = {
            pluginListBody(
                filtered, pref, onSetRenderer, onOpenConfig, rendererSession, rendererPresenting,
                pending, onToggleRow, onTogglePin, this,
            )
        },
    )
}

// One item per plugin row, keyed by class name and drawn by pluginListBodyItemContent.
internal fun pluginListBody(
    items: List<PluginRow>,
    renderer: String,
    onRendererSelect: (String, Boolean) -> Unit,
    onOpenConfig: (PluginRow) -> Unit,
    session: String,
    presented: Boolean,
    pending: Set<String>,
    onToggleRow: (PluginRow, Boolean) -> Unit,
    onTogglePin: (PluginRow) -> Unit,
    scope: LazyListScope,
) {
    // Rows are keyed by class name, so each row keeps its item state across reorders. A LazyColumn
    // throws on duplicate keys, so two rows with the same className in one list would fail.
    scope.items(
        items.size,
        key = { items[it].className },
        itemContent = pluginListBodyItemContent(
            items, renderer, onRendererSelect, onOpenConfig, session, presented, pending, onToggleRow, onTogglePin,
        ),
    )
}

// Polls the launcher every 500 ms for the active renderer and whether it has presented frames.
@Composable
private fun rememberRendererRuntime(): Pair<String, Boolean> {
    // Read directly on first composition, so the first frame already has real values instead of
    // waiting for the first poll.
    var session by remember { mutableStateOf(JvmLauncher.sessionRenderer) }
    var presented by remember { mutableStateOf(JvmLauncher.framesPresented() > 0L) }
    // Runs until this composable leaves composition. Only a change in value triggers
    // recomposition, since identical assignments to mutableStateOf do not.
    LaunchedEffect(Unit) {
        while (true) {
            session = JvmLauncher.sessionRenderer
            presented = JvmLauncher.framesPresented() > 0L
            delay(500L)
        }
    }
    // Returns a snapshot of the current values. The caller recomposes whenever either one changes.
    return session to presented
}

/**
 * Chooses the status line for the renderer row named by mode. No session renderer gives null,
 * meaning no status line. The cases are tried in order, so a running renderer that has presented
 * no frames shows "starting…" whatever the next boot will use. For example, mode "gpu", session
 * "gpu", presented true and next "cpu" gives "running — off after restart". With pref "cpu", next
 * "gpu", session "cpu" and mode "gpu", the result is "forced — on after restart".
 */
internal fun rendererStatus(
    mode: String,
    session: String,
    next: String,
    pref: String,
    presented: Boolean,
): RowStatus? {
    if (session.isEmpty()) return null
    return when {
        session == mode && !presented -> RowStatus("○ starting…", STATUS_PENDING)
        session == mode && next == mode -> RowStatus("● running", STATUS_RUNNING)
        session == mode -> RowStatus("● running — off after restart", STATUS_PENDING)
        next == mode && pref == mode -> RowStatus("● selected — restart to apply", STATUS_PENDING)
        next == mode -> RowStatus("● forced — on after restart", STATUS_PENDING)
        else -> RowStatus("○ off", STATUS_OFF)
    }
}
