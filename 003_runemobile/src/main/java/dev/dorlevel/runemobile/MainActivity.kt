/*
 * Hosts the game client and the phone views drawn over it. boot, on its own thread, unpacks the
 * runtime, runs the updater, arms saved credentials, builds a classpath from the unpacked jars and
 * starts the client's JVM inside this process. A poll then runs every 100 ms: it reads the
 * client's snapshots on the bridge thread and applies them to the overlay views on the UI thread.
 * Touches take the other path, as GameInputView and the overlay callbacks turn gestures into
 * canvas-px calls sent through JvmLauncher.onBridgeTouch. The phone layout is pushed to the client
 * only once, after login and after a complete set of tab sprites has been applied.
 */
package dev.dorlevel.runemobile

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.content.SharedPreferences
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app's start: unpacks the runtime, arms the login, boots the game client in the embedded JVM,
 * and lays the phone views over the game surface, fed by polling the JvmLauncher snapshots.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The entry class that boot passes to startJvm.
         */
        const val MAIN_CLASS = "net.runelite.client.headless.RuneLiteHeadless"
        /** Where the phone layout puts the chatbox, in canvas px, until the overlay editor gives it a place. */
        const val CHAT_X = 93
        /**
         * The defaults applyPhoneLayout uses when the "chat" preferences hold no saved place.
         */
        const val CHAT_Y = 8
        /** Size of the game canvas in canvas px (0 until the first frame). */
        @JvmStatic var canvasW = 0
        /**
         * Written only by the poll, and only when both frame sides are positive, so a zero-sized
         * frame keeps the last known size.
         */
        @JvmStatic var canvasH = 0
        /** Shows the hopping scrim with a label; set while the activity lives. */
        @JvmStatic var armHopScrimHook: ((String) -> Unit)? = null
        /** Shows the hopping scrim briefly for a short config round trip. */
        @JvmStatic var warmScrimHook: ((String) -> Unit)? = null
    }

    /**
     * The main-thread handler that carries the poll, the boot status updates and the scrim hooks.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var root: FrameLayout
    private lateinit var surface: SurfaceView
    private lateinit var input: GameInputView
    private lateinit var splash: SplashOverlayView
    private lateinit var chrome: ChromeOverlayView
    private lateinit var chat: ChatPillView
    private lateinit var menu: MenuOverlayView
    private lateinit var dialogue: DialogueView
    private lateinit var rings: TapRingView
    private lateinit var hopping: HoppingOverlayView
    private lateinit var reconnecting: ReconnectingOverlayView
    private lateinit var expired: SessionExpiredOverlayView
    private lateinit var fatal: FatalErrorOverlayView
    private lateinit var overlayEdit: OverlayEditView
    private lateinit var perfChip: TextView
    private lateinit var pluginPanel: ComposeView
    private lateinit var hotkeyBar: LinearLayout
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; any change to the
     * "hotkeys" preferences rebuilds the bar.
     */
    private val hotkeyPrefs = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showHotkeys() }
    private var thermal: ThermalGovernor? = null
    /**
     * Set on the boot thread after a successful start and read in onStop, which only starts the
     * keepalive once this is true.
     */
    @Volatile private var booted = false
    private var autoScreenshots = false
    /**
     * -1 means no tap sequence has been seen yet, so the first poll only records the client's
     * sequence and spawns no ring.
     */
    private var lastTapSeq = -1
    /**
     * Forces a menu snapshot on the first poll unless the client's sequence happens to be -1 too.
     */
    private var lastMenuSeq = -1L
    /**
     * The mobile UI event sequence already consumed; it is passed to pollMobileUiEvents as the
     * starting point.
     */
    private var lastMobileUiSeq = 0L
    /**
     * The previous poll's login flag, used to spot the change into logged in and by
     * warmScrimHook's delayed close.
     */
    private var wasLoggedIn = false
    private var lastTapX = 0f
    /**
     * The view-px point of the last finger-down, where the next tap ring is drawn.
     */
    private var lastTapY = 0f
    /** Where the finger is while a pill's filter menu is held open. */
    private var filterX = 0f
    private var filterY = 0f
    /** The phone closed its menu: the engine's stays open until the pick reaches it, so it is not shown again till then. */
    private var menuAwaitClose = false
    /** Canvas rects [x,y,w,h] where a drag goes to the client (inventory, reorder and scroll panes), from the chrome snapshot. */
    @Volatile private var clientDragRects: List<IntArray> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        surface = SurfaceView(this).also { it.holder.addCallback(MainSurfaceCallback()) }
        input = GameInputView(this)
        rings = TapRingView(this)
        chrome = ChromeOverlayView(this)
        chat = ChatPillView(this)
        dialogue = DialogueView(this)
        menu = MenuOverlayView(this)
        // Hidden until enterOverlayEditMode shows it.
        overlayEdit = OverlayEditView(this).also { it.visibility = View.GONE }
        hopping = HoppingOverlayView(this)
        reconnecting = ReconnectingOverlayView(this)
        expired = SessionExpiredOverlayView(this)
        fatal = FatalErrorOverlayView(this)
        perfChip = TextView(this).also { it.setTextColor(0xFFB0BEC5.toInt()); it.textSize = 10f; it.visibility = View.GONE }
        pluginPanel = ComposeView(this).also { it.visibility = View.GONE }
        hotkeyBar = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL; it.gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        splash = SplashOverlayView(this)
        // The order of adding is the z-order: the surface lies at the bottom, views added later
        // sit above and are offered touches first, and the splash is added last so it covers
        // everything.
        for (v in listOf(surface, input, rings, chrome, chat, dialogue, menu, overlayEdit, perfChip, hotkeyBar, hopping,
            reconnecting, expired, fatal, pluginPanel, splash)) {
            // Only the perf chip wraps its height; every other layer fills the root.
            root.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                if (v === perfChip) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT))
        }
        setContentView(root)
        wireViews()
        showHotkeys()
        getSharedPreferences("hotkeys", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(hotkeyPrefs)
        // Both hooks post to the UI thread, so they may be called from any thread while the
        // activity lives.
        armHopScrimHook = { label -> ui.post { hopping.setLabel(label); hopping.setHopping(true) } }
        // A short scrim: it is hidden 1.2 s later only if the poll has seen a login by then;
        // otherwise it stays until the next change into logged in.
        warmScrimHook = { label ->
            ui.post { hopping.setLabel(label); hopping.setHopping(true) }
            ui.postDelayed({ if (wasLoggedIn) hopping.setHopping(false) }, 1200)
        }
        // Applies the saved developer mode at start, which shows or hides the perf chip.
        onDeveloperModeChanged(getSharedPreferences("dev", Context.MODE_PRIVATE).getBoolean("developerMode", false))
        // Unpacking, updating and starting the JVM block, so boot runs off the UI thread.
        Thread(::boot, "rl-boot").start()
        SlopScapeApkUpdate.checkAsync(this)
    }

    /** Unpack, update, arm the login, start the client: the splash shows each step. */
    private fun boot() {
        try {
            status("Unpacking…")
            // Progress arrives from the installer's side and is posted to the UI thread before it
            // touches the splash.
            val jre = AssetInstaller.ensureInstalled(this) { pct -> ui.post { splash.setUnpackProgress(pct) } }
            // The updater's progress strings and its final result both end up as the splash
            // status.
            status(SlopScapeUpdater.update(this) { s -> status(s) })
            // Saved account tokens come first; the legacy credentials are armed only when the
            // tokens don't load.
            if (!JagexTokens.loadAndArm(this)) LegacyCreds.loadAndArm(this)
            // The renderer is fixed for this boot and recorded in sessionRenderer, so a changed
            // preference applies from a later boot.
            val renderer = JvmLauncher.nextBootRenderer(rendererPref())
            JvmLauncher.sessionRenderer = renderer
            // Jars are searched under the JRE's parent directory (filesDir when it has none),
            // leaving out the JRE's own tree.
            val base = jre.parentFile ?: filesDir
            // Sorting keeps the classpath order the same on every boot, for example /a/x.jar
            // before /b/y.jar, joined with ":".
            val classpath = base.walkTopDown().filter { it.isFile && it.extension == "jar" && !it.path.startsWith(jre.path) }
                .map { it.path }.sorted().joinToString(File.pathSeparator)
            // Each renderer flag is true for one value only: "gpu" sets routecgpu, "117hd" sets
            // routecrlhd, and "cpu" sets neither; the auto-login options and any session_url from
            // the settings are appended.
            val opts = arrayOf(
                "-Duser.home=${filesDir.path}",
                "-Drunelite.bridge=true", "-Drunelite.mobilechrome=true", "-Drunelite.hudveneer=true",
                "-Drunelite.huddata=true", "-Drunelite.menupeek=true",
                "-Drunelite.routecgpu=${renderer == "gpu"}", "-Drunelite.routecrlhd=${renderer == "117hd"}",
                // both renderers loaded (not started), so the plugin panel lists them and their config
                "-Drunelite.rendererpanel=true",
            ) + JagexTokens.autologinOpts + listOfNotNull(JagexLogin.settings(this).getProperty("session_url")?.let { "-Drunelite.session.url=${it.trim()}" })
            status("Starting the game…")
            // The client's stdout and stderr go to client.log, set up before the JVM starts so its
            // first output is captured.
            JvmLauncher.setStdioFile(File(filesDir, "client.log").path)
            JvmLauncher.setStdioRedirect(true)
            // libjvm is loaded from the JRE's lib/server directory; a missing native library
            // directory is passed as an empty string.
            val rc = JvmLauncher.startJvm(jre.path, File(jre, "lib/server/libjvm.so").path,
                applicationInfo.nativeLibraryDir ?: "", classpath, MAIN_CLASS, opts)
            Log.i(TAG, "startJvm($MAIN_CLASS) = $rc, renderer=$renderer")
            // -5 (JNI_EEXIST): the client runs in this process already (this activity was made anew): attach to it.
            if (rc != 0 && rc != -5) throw IllegalStateException("startJvm returned $rc")
            // Set only once the start succeeded or attached, so a failed boot never starts the
            // keepalive service.
            booted = true
            // The thermal governor and poll start on the UI thread; cached sprites are shown at
            // once, but spritesDone stays false, so the poll still fetches the client's own set.
            ui.post {
                thermal = ThermalGovernor(getSystemService(Context.POWER_SERVICE) as PowerManager, renderer == "117hd",
                    File(filesDir, "thermal-baseline.marker")).also { it.start() }
                TabSprites.cached(filesDir)?.let { applySprites(it) }
                ui.post(poll)
            }
        } catch (t: Throwable) {
            // Any failure, including an rc other than 0 or -5, ends on the splash's error screen,
            // and the poll is never started.
            Log.e(TAG, "boot failed", t)
            ui.post { splash.showBootError("Couldn't start the game", listOf(t.toString())) }
        }
    }

    /**
     * Posts to the UI thread, so boot and the updater may call it from their own thread.
     */
    private fun status(s: String) { ui.post { splash.setStatus(s) } }

    /**
     * Returns true only for a complete set; a partial set is still applied to whichever view can
     * use it, and the poll keeps fetching.
     */
    private fun applySprites(json: String): Boolean {
        val set = TabSprites.parse(json) ?: return false
        if (set.usableForGrid()) chrome.setSprites(set)
        if (set.usableForChat()) chat.setSprites(set)
        return set.complete
    }

    private var spritesDone = false
    @Volatile private var pollBusy = false

    /** One poll of the client's snapshots (read on the bridge thread), applied on the UI thread. */
    private val poll: Runnable = object : Runnable {
        override fun run() {
            // Rescheduling comes first, so the 100 ms cadence continues even when this run returns
            // early or its bridge work fails.
            ui.postDelayed(this, 100)
            // Skips a tick while the previous read has not reached the UI thread, so reads never
            // pile up on the bridge; the flag clears in the posted block or on a throw.
            if (pollBusy) return
            pollBusy = true
            JvmLauncher.onBridge { try {
                val w = JvmLauncher.frameWidth(); val h = JvmLauncher.frameHeight()
                val chromeSnap = JvmLauncher.chromeSnapshot()
                val chatSnap = DialoguePublish.fromNative(JvmLauncher.chatSnapshotPub()).json
                val dlg = DialoguePublish.fromNative(JvmLauncher.dialoguePublishRaw())
                val menuSeq = JvmLauncher.menuPublishSeq()
                // The menu snapshot is read only when its sequence changed; null tells apply that
                // nothing is new.
                val menuSnap = if (menuSeq != lastMenuSeq) JvmLauncher.menuSnapshot() else null
                val tapSeq = JvmLauncher.tapKindSeq(); val tapKind = JvmLauncher.lastTapKind()
                // Sprites are fetched on each poll until a complete set has been applied.
                val sprites = if (spritesDone) null else JvmLauncher.tabSprites()
                val notif = JvmLauncher.nextNotification(); val link = JvmLauncher.nextLink()
                val shot = JvmLauncher.nextScreenshot()
                val uiSeq = JvmLauncher.mobileUiSeq()
                // An empty string when the client has no newer events.
                val events = if (uiSeq != lastMobileUiSeq) JvmLauncher.pollMobileUiEvents(lastMobileUiSeq) else ""
                // The frame count and heap figures are read only while the perf chip is showing.
                val perf = if (perfChip.visibility == View.VISIBLE) JvmLauncher.framesPresented() to JvmLauncher.heapStats() else null
                ui.post {
                    pollBusy = false
                    if (w > 0 && h > 0) { canvasW = w; canvasH = h }
                    apply(chromeSnap, chatSnap, dlg, menuSeq, menuSnap, tapSeq, tapKind)
                    // A blank sprite string is ignored; a complete set is cached in filesDir for
                    // the next boot and stops further fetches.
                    if (sprites != null && sprites.isNotBlank() && applySprites(sprites)) { spritesDone = true; TabSprites.cache(filesDir, sprites) }
                    showNotification(notif); openLink(link); saveShot(shot)
                    // The sequence advances even when the events come back empty.
                    lastMobileUiSeq = uiSeq; if (events.isNotEmpty()) onMobileUiEvents(events)
                    if (perf != null) perfChip.text = perfLine(perf.first, perf.second)
                    // the editor's boxes follow the client's overlays: a drop, snap or reset lands there a frame or more later
                    if (overlayEdit.visibility == View.VISIBLE) loadOverlayBoxes()
                }
            } catch (t: Throwable) {
                pollBusy = false
                Log.w(TAG, "poll failed: $t")
            } }
        }
    }

    private fun apply(chromeSnap: String, chatSnap: String, dlg: DialoguePublish, menuSeq: Long, menuSnap: String?, tapSeq: Int, tapKind: Int) {
        // Canvas px to view px; before the first frame the scale is 1. For example a 2400 px wide
        // root over an 800 px canvas gives sx = 3, so canvas x 93 lands at view x 279.
        val sx = if (canvasW > 0) root.width.toFloat() / canvasW else 1f
        val sy = if (canvasH > 0) root.height.toFloat() / canvasH else 1f
        // A snapshot that doesn't parse reads as an empty object, so every flag is false and every
        // array missing.
        val c = runCatching { JSONObject(chromeSnap) }.getOrDefault(JSONObject())
        val loggedIn = c.optBoolean("loggedIn")
        if (c.optBoolean("fatalError") && !fatal.isActive) fatal.showFatal(c.optString("fatalCode"))
        // The splash goes at the login screen or once logged in, whichever the client reports
        // first.
        if ((loggedIn || c.optBoolean("loginScreen")) && splash.isActive) splash.dismiss()
        // Only the change into logged in clears the scrim, so a scrim shown while already logged
        // in is closed by warmScrimHook's delay or waits for the next login.
        if (loggedIn && !wasLoggedIn) hopping.setHopping(false)
        // Tried on each logged-in poll until applyPhoneLayout's conditions are met once.
        if (loggedIn && !layoutApplied) applyPhoneLayout(c.optJSONArray("sideContainer"), sx, sy)
        // The reconnecting overlay is held back while the hopping scrim is showing.
        reconnecting.setReconnecting(c.optBoolean("reconnecting") && !hopping.isActive)
        if (c.optBoolean("sessionExpired") && !expired.isActive()) expired.setVisible(true)
        wasLoggedIn = loggedIn
        chrome.setShown(loggedIn)
        // The grid is enabled only when logged in and a complete sprite set has been applied.
        chrome.setGridEnabled(loggedIn && spritesDone)
        if (c.has("activeTab")) chrome.setActiveTab(c.optInt("activeTab"))
        chat.update(chatSnap, sx, sy, loggedIn)
        if (overlayEdit.visibility == View.VISIBLE) c.optJSONArray("chat")?.let { r ->
            overlayEdit.setChatBox(OverlayEditView.Box(OverlayEditView.CHAT_HANDLE, r.optInt(0), r.optInt(1), r.optInt(2), r.optInt(3)))
        }
        dialogue.update(chatSnap, dlg, sx, sy, loggedIn)
        // Built from the "inv" rect plus each rect in "reorderPanes" and "scrollRects"; a missing
        // key adds nothing and a missing field reads 0, so [10,20,30,40] becomes x 10, y 20, w 30,
        // h 40.
        clientDragRects = (listOfNotNull(c.optJSONArray("inv")) + listOf("reorderPanes", "scrollRects").flatMap { k ->
            c.optJSONArray(k).let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONArray(it) } } })
            .map { r -> IntArray(4) { r.optInt(it) } }
        // Menu handling runs only on a new snapshot, and one that doesn't parse counts as a closed
        // menu.
        if (menuSnap != null) {
            lastMenuSeq = menuSeq
            val m = runCatching { JSONObject(menuSnap) }.getOrNull()
            val open = m != null && m.optBoolean("menuOpen")
            // Once the engine's menu is closed, the next time it opens is shown again.
            if (!open) menuAwaitClose = false
            // The phone menu opens only when not already showing and not waiting for the engine to
            // close after a phone pick; its position is scaled to view px.
            if (open && !menu.isActive && !menuAwaitClose) {
                menu.show(menuEntries(m!!.optJSONArray("entries")), m.optInt("menuX") * sx, m.optInt("menuY") * sy,
                    handRight = true, tap = true)
            } else if (!open && menu.isActive) menu.hide()
        }
        // On each new tap sequence, kind 1 draws a walk ring, any other nonzero kind an interact
        // ring and 0 none, at the last finger-down in view px.
        if (tapSeq != lastTapSeq) {
            if (lastTapSeq >= 0 && tapKind != 0) {
                rings.spawn(lastTapX, lastTapY, if (tapKind == 1) TapRingView.COLOR_WALK else TapRingView.COLOR_INTERACT)
            }
            lastTapSeq = tapSeq
        }
    }

    /**
     * Set once applyPhoneLayout has pushed the layout; nothing clears it while this activity
     * lives.
     */
    private var layoutApplied = false
    /** The chat's place as last dragged in the overlay editor, in canvas px. */
    private var chatDrop: Pair<Int, Int>? = null

    /** The phone layout: the chat at the top with the app's pills over its tab row, the engine's stones hidden
     *  under the app's tab grid (as tall as the side panel), and the side panel left of that grid. */
    private fun applyPhoneLayout(side: JSONArray?, sx: Float, sy: Float) {
        // A no-op until the side panel rect exists, the sprites are complete and the root has been
        // measured.
        if (side == null || !spritesDone || root.width <= 0) return
        layoutApplied = true
        // The side rect is [x, y, w, h] in canvas px; the grid is made as tall as the side panel
        // in view px.
        chrome.setTargetGridHeight(side.optInt(3) * sy)
        // Puts the side panel's right edge at the grid's left edge: a grid left of 2100 view px
        // with sx = 3 is canvas 700, and a 204 px wide panel then gets x = 496.
        val x = (chrome.gridLeftPx / sx).toInt() - side.optInt(2)
        val y = side.optInt(1)
        val place = getSharedPreferences("chat", Context.MODE_PRIVATE)
        // The place last saved from the overlay editor, else the defaults.
        val chatX = place.getInt("x", CHAT_X); val chatY = place.getInt("y", CHAT_Y)
        // The four calls run on the bridge in this order, hiding the stones and setting the tab
        // row height before the chat and side panel move.
        JvmLauncher.onBridge {
            JvmLauncher.setStonesHidden(true)
            JvmLauncher.setChatTabRowHeight(ChatPillView.ROW_H_CANVAS)
            JvmLauncher.relocateChat(chatX, chatY, true)
            JvmLauncher.relocateSidePanel(x, y)
        }
    }

    /**
     * Recursive: an entry with a "sub" array becomes a PARENT holding its converted children, and
     * i is the entry's position within its own array.
     */
    private fun menuEntries(arr: JSONArray?): List<MenuOverlayView.Entry> = (0 until (arr?.length() ?: 0)).map { i ->
        val o = arr!!.getJSONObject(i)
        val sub = o.optJSONArray("sub")
        MenuOverlayView.Entry(o.optString("opt"), o.optString("tgt"), sub?.let { menuEntries(it) },
            if (sub != null) MenuOverlayView.Role.PARENT else MenuOverlayView.Role.NORMAL, i)
    }

    private fun wireViews() {
        // The tab is marked locally before the client switches, so the grid responds at once.
        chrome.onTabTap = { tab -> chrome.setActiveTab(tab); JvmLauncher.onBridgeTouch { JvmLauncher.openTab(tab) } }
        chat.onTabTap = { tab -> chat.markOptimistic(tab); JvmLauncher.onBridgeTouch { JvmLauncher.switchChatTab(tab) } }
        chat.onHaptic = { root.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS) }
        // A long-pressed pill opens its tab's filter menu in the client (its right-click): the finger picks a row on release.
        chat.onFilterOpen = { _, bx, by, x, y ->
            filterX = x; filterY = y
            if (bx >= 0) JvmLauncher.onBridgeTouch { JvmLauncher.click(bx, by, 3) }
            bx >= 0
        }
        // While the filter menu is held, the highlighted row follows the finger.
        chat.onFilterMove = { x, y -> filterX = x; filterY = y; menu.setHighlight(menu.hitTest(x, y)) }
        // On release the finger's last point is delivered as a menu tap; a cancel passes x -1 in
        // place of the finger's x.
        chat.onFilterEnd = { cancelled -> if (menu.isActive) input.menuTap(if (cancelled) -1f else filterX, filterY) }
        dialogue.onContinue = { JvmLauncher.onBridgeTouch { JvmLauncher.continueDialogue() } }
        dialogue.onOption = { digit, seq -> JvmLauncher.onBridgeTouch { JvmLauncher.selectDialogueOption(digit, seq) } }
        expired.onSignIn = { expired.setVisible(false); startActivity(Intent(this, LoginActivity::class.java)) }
        // The new task plus the process exit take down the in-process JVM, so the new activity
        // boots a fresh client rather than attaching to the failed one.
        fatal.onRestart = {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            Runtime.getRuntime().exit(0)
        }
        overlayEdit.onDrop = { name, x, y -> JvmLauncher.onBridgeTouch { JvmLauncher.overlaySetLocation(name, x, y) } }
        // The list shows the six positions and then "Reset", so an index equal to positions.size
        // means reset.
        overlayEdit.onHandleMenu = { name ->
            val positions = arrayOf("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT", "ABOVE_CHATBOX_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT")
            AlertDialog.Builder(this).setTitle(prettyOverlayName(name))
                .setItems(positions.map { prettyOverlayName(it.lowercase().replace('_', ' ')) }.toTypedArray() + "Reset") { _, i ->
                    JvmLauncher.onBridgeTouch {
                        if (i < positions.size) JvmLauncher.overlaySnap(name, positions[i]) else JvmLauncher.overlayReset(name)
                    }
                }.show()
        }
        // The names are taken on the UI thread before the resets are queued on the bridge.
        overlayEdit.onResetAll = {
            val names = overlayEdit.currentNames()
            JvmLauncher.onBridgeTouch { names.forEach { JvmLauncher.overlayReset(it) } }
        }
        // The chat moves live while dragged, but only onChatCommit saves its place, using the last
        // drop.
        overlayEdit.onChatMove = { x, y -> chatDrop = x to y; JvmLauncher.onBridgeTouch { JvmLauncher.relocateChat(x, y, true) } }
        overlayEdit.onChatCommit = {
            chatDrop?.let { (x, y) -> getSharedPreferences("chat", Context.MODE_PRIVATE).edit().putInt("x", x).putInt("y", y).apply() }
        }
        // Hides the editor, tells the client the overlay UI is closed and flushes its config on
        // the bridge.
        overlayEdit.onDone = {
            overlayEdit.visibility = View.GONE
            JvmLauncher.onBridge { JvmLauncher.overlaySetUiOpen(false); JvmLauncher.flushConfig() }
        }
    }

    /** The HUD's hotkey buttons: one for each entry "group\u0001key\u0001label" the Hotkeys screen saved. */
    private fun showHotkeys() {
        // Rebuilt from scratch, so removed entries lose their buttons.
        hotkeyBar.removeAllViews()
        for (entry in loadActiveHotkeys(this).sorted()) {
            val parts = entry.split('\u0001')
            if (parts.size < 3) continue
            hotkeyBar.addView(Button(this).also {
                it.text = parts[2]
                it.setOnClickListener { JvmLauncher.onBridgeTouch { JvmLauncher.fireHotkey(parts[0], parts[1]) } }
            })
        }
    }

    /** Opens the plugin panel over the game. */
    fun openPluginPanel() {
        pluginPanel.visibility = View.VISIBLE
        // The panel content is set anew on each open.
        pluginPanel.setContent { OpenLauncherContent(pluginPanel, this).Content() }
    }

    override fun onBackPressed() {
        // With the plugin panel open, back goes to the default handling; otherwise it closes the
        // menu, the dialogue or the editor in that order, and with none of them showing it opens
        // the panel.
        if (pluginPanel.visibility == View.VISIBLE) return super.onBackPressed()
        when {
            menu.isActive -> menu.hide()
            dialogue.isShowing() -> dialogue.dismiss()
            overlayEdit.visibility == View.VISIBLE -> overlayEdit.onDone?.invoke()
            else -> openPluginPanel()
        }
    }

    override fun onStart() {
        super.onStart()
        SlopScapeApkUpdate.onStart(this)
        // Coming back to the screen stops the keepalive service and resumes frame presentation.
        stopService(Intent(this, KeepaliveService::class.java))
        JvmLauncher.setPaused(false)
    }

    override fun onStop() {
        super.onStop()
        // the client runs on (kept alive below) but no frame is presented while the game is not on screen
        JvmLauncher.setPaused(true)
        // The keepalive starts only after a successful boot, not for a configuration change, and
        // unless the "keepalive" preference is off (on by default); API 26 and later need
        // startForegroundService.
        if (booted && !isChangingConfigurations &&
            getSharedPreferences("keepalive", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            val i = Intent(this, KeepaliveService::class.java)
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i) else startService(i)
        }
    }

    override fun onDestroy() {
        // Drops the pending poll and posts so nothing runs against this activity's views after it
        // is gone, and clears the hooks for the same reason.
        ui.removeCallbacksAndMessages(null)
        thermal?.stop()
        armHopScrimHook = null
        warmScrimHook = null
        super.onDestroy()
    }

    // ---- actions the plugin panel calls ----

    fun rendererPref(): String = getSharedPreferences("renderer", Context.MODE_PRIVATE).getString("pref", "cpu") ?: "cpu"

    /**
     * boot reads the preference only once, so a change takes effect on the next start.
     */
    fun setRendererPref(pref: String) {
        getSharedPreferences("renderer", Context.MODE_PRIVATE).edit().putString("pref", pref).apply()
    }

    /** Saves the current game frame to the gallery (Pictures/SlopScape). */
    fun saveScreenshot() {
        // Runs on the bridge thread, where the frame is read.
        JvmLauncher.onBridge {
            val w = JvmLauncher.frameWidth(); val h = JvmLauncher.frameHeight(); val px = JvmLauncher.framePixels()
            val name = "SlopScape-${System.currentTimeMillis()}.png"
            // Needs positive sides and at least w*h pixels; any exception, including a null insert
            // or stream, makes ok false.
            val ok = w > 0 && h > 0 && px.size >= w * h && runCatching {
                val bmp = Bitmap.createBitmap(px, 0, w, w, h, Bitmap.Config.ARGB_8888)
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    // RELATIVE_PATH is set only on API 29 and later.
                    if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SlopScape")
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onFailure { Log.e(TAG, "screenshot failed", it) }.isSuccess
            // The result toast is posted back to the UI thread.
            ui.post { Toast.makeText(this, if (ok) "Screenshot saved" else "Screenshot failed", Toast.LENGTH_SHORT).show() }
        }
    }

    /** Long-press on Screenshot: save a screenshot whenever the client queues one (level-ups etc.). */
    fun toggleAutoScreenshots() {
        // Not saved anywhere, so it resets to off with each new activity.
        autoScreenshots = !autoScreenshots
        Toast.makeText(this, if (autoScreenshots) "Auto screenshots on" else "Auto screenshots off", Toast.LENGTH_SHORT).show()
    }

    /**
     * Logging out deletes the saved tokens, then restarts into LoginActivity in a new task and
     * exits the process, so the running client goes with it.
     */
    fun confirmLogout() {
        AlertDialog.Builder(this).setTitle("Log out?")
            .setMessage("Signs this device out of your Jagex account. The app restarts to the sign-in screen.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Log out") { _, _ ->
                JagexTokens.deleteAll(this)
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
                Runtime.getRuntime().exit(0)
            }.show()
    }

    fun setTextActivePanel(active: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Only hides the keyboard; an active panel needs nothing from here.
        if (!active) imm.hideSoftInputFromWindow(root.windowToken, 0)
    }

    fun enterOverlayEditMode() {
        overlayEdit.visibility = View.VISIBLE
        // While the editor is visible, the poll refreshes its boxes from the client.
        JvmLauncher.onBridge { JvmLauncher.overlaySetUiOpen(true) }
    }

    private fun loadOverlayBoxes() {
        JvmLauncher.onBridge {
            val json = JvmLauncher.overlaysJson()
            // Only movable overlays are listed, missing bounds read as zeros, and JSON that
            // doesn't parse gives an empty list, which clears the boxes.
            val list = runCatching {
                val arr = JSONObject(json).optJSONArray("overlays") ?: JSONArray()
                (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optBoolean("movable") }.map { o ->
                    val r = o.optJSONArray("bounds") ?: JSONArray()
                    OverlayEditView.Box(o.optString("name"), r.optInt(0), r.optInt(1), r.optInt(2), r.optInt(3))
                }
            }.getOrDefault(emptyList())
            ui.post { overlayEdit.setBoxes(list) }
        }
    }

    private var fpsFrames = 0L
    private var fpsAt = 0L
    private var fps = 0L

    /** The perf chip: frames presented a second (over the last second or more), heap used/max MB, the thermal status. */
    private fun perfLine(frames: Long, heap: String): String {
        val now = System.nanoTime()
        // The rate is recomputed at most once a second: 90 frames over 1.5 s gives (90 × 10^9) /
        // (1.5 × 10^9) = 60; the first call after a reset shows 0 and starts the window.
        if (fpsAt == 0L || now - fpsAt >= 1_000_000_000L) {
            fps = if (fpsAt == 0L) 0 else (frames - fpsFrames) * 1_000_000_000L / (now - fpsAt)
            fpsFrames = frames; fpsAt = now
        }
        // Before API 29 the status is -1, and it shows "?" like any value outside the list.
        val thermal = if (Build.VERSION.SDK_INT >= 29) (getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus else -1
        return "$fps fps · heap $heap MB · thermal " +
            listOf("none", "light", "moderate", "severe", "critical", "emergency", "shutdown").getOrElse(thermal) { "?" }
    }

    fun onDeveloperModeChanged(enabled: Boolean) {
        perfChip.visibility = if (enabled) View.VISIBLE else View.GONE
        // Resetting fpsAt restarts the fps window so a stale count isn't shown.
        fpsAt = 0L
        // The developer tools: one network diagnosis each time they are switched on (logcat tag NETPROBE).
        if (enabled) Thread({ NetProbe.run(applicationContext) }, "netprobe").start()
    }

    /** The IME's Enter: Next keeps the keyboard open for the next field, Done closes it. */
    fun onImeEnter(next: Boolean) {
        // Next leaves the keyboard open for the next field.
        if (!next) (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(input.windowToken, 0)
    }

    private fun showNotification(json: String) {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        // The body falls back to "message"; nothing shows when both title and body are empty, and
        // JSON that doesn't parse is ignored.
        val title = o.optString("title"); val body = o.optString("body", o.optString("message"))
        if (title.isEmpty() && body.isEmpty()) return
        Toast.makeText(this, if (title.isEmpty()) body else "$title: $body", Toast.LENGTH_LONG).show()
    }

    private fun openLink(url: String) {
        // Only strings starting with "http" are opened, and a failed launch is swallowed.
        if (!url.startsWith("http")) return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
    }

    /**
     * Any non-blank queued shot other than "{}" triggers a fresh capture of the current frame, not
     * of the queued content.
     */
    private fun saveShot(json: String) { if (autoScreenshots && json.isNotBlank() && json != "{}") saveScreenshot() }

    private fun onMobileUiEvents(events: String) {
        // Events are only logged here.
        Log.i(TAG, "mobile ui events: $events")
    }

    /** The game's touch and keyboard surface: touches go to the client in canvas px. */
    inner class GameInputView(ctx: Context) : View(ctx) {
        /**
         * Focusable so it can take the soft keyboard.
         */
        init { isFocusable = true; isFocusableInTouchMode = true }

        /**
         * Always reports as a text editor; the typed text goes through GameInputConnection, with
         * suggestions off, a Done action and no fullscreen extract UI.
         */
        override fun onCheckIsTextEditor(): Boolean = true

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            return GameInputConnection(this, this@MainActivity)
        }

        /**
         * The distance a finger may move, in view px, before a tap turns into a drag.
         */
        private val slop = android.view.ViewConfiguration.get(ctx).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var lastX = 0f
        private var lastY = 0f
        /** The gesture under way: TAP until it moves or is held, then CAMERA, CLIENT_DRAG (in a client pane) or HELD. */
        private var gesture = TAP
        /** A held finger is the right button: the client opens its menu, and the phone's menu shows it. */
        private val longPress = Runnable {
            // Fires after the long-press timeout only if the finger hasn't moved; it sends button
            // 3 at the down point, and the poll then shows the client's menu.
            if (gesture == TAP) {
                gesture = HELD
                val x = cx(downX); val y = cy(downY)
                JvmLauncher.onBridgeTouch { JvmLauncher.click(x, y, 3) }
            }
        }

        /**
         * View px to canvas px: on a 2400 px wide view over an 800 px canvas, x 1200 becomes 400;
         * before sizes are known the raw value is passed.
         */
        private fun cx(x: Float) = if (canvasW > 0 && width > 0) (x * canvasW / width).toInt() else x.toInt()
        private fun cy(y: Float) = if (canvasH > 0 && height > 0) (y * canvasH / height).toInt() else y.toInt()

        /**
         * The rects are half-open: x 40 is outside a rect from x 10 with width 30.
         */
        private fun inClientPane(x: Int, y: Int) = clientDragRects.any { r -> x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3] }

        /** A tap on the phone's menu picks its row in the engine's menu; a tap beside it is a click there, which closes it. */
        fun menuTap(x: Float, y: Float) {
            // The row is found before hiding; menuAwaitClose keeps the engine's still-open menu
            // from being shown again, and a miss sends the point in canvas px.
            val entry = menu.entryAt(menu.hitTest(x, y))
            menu.hide()
            menuAwaitClose = true
            val px = cx(x); val py = cy(y)
            JvmLauncher.onBridgeTouch {
                if (entry != null) JvmLauncher.invokeMenuEntry(entry.engineIndex, -1) else JvmLauncher.selectMenuPoint(px, py)
            }
        }

        /** A tap is a click through the client's tap settle; a drag turns the camera, or drags in a client pane; a held finger opens the menu. */
        override fun onTouchEvent(e: MotionEvent): Boolean {
            // While the phone menu is up it takes every touch; only a release that never passed
            // through the other branches counts as a pick.
            if (menu.isActive) {
                // the finger that held the menu open lifts without picking
                if (e.actionMasked == MotionEvent.ACTION_DOWN) gesture = TAP
                else if (e.actionMasked == MotionEvent.ACTION_UP && gesture == TAP) menuTap(e.x, e.y)
                return true
            }
            val x = cx(e.x); val y = cy(e.y)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                    gesture = TAP
                    lastTapX = e.x; lastTapY = e.y
                    requestFocus()
                    // A long press is armed on each down and cancelled by a drag or release.
                    postDelayed(longPress, android.view.ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    // Crossing the slop cancels the long press and decides the gesture from where
                    // the finger went down; a client drag opens with touch 0 at that point.
                    if (gesture == TAP && Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) {
                        removeCallbacks(longPress)
                        val x0 = cx(downX); val y0 = cy(downY)
                        gesture = if (inClientPane(x0, y0)) CLIENT_DRAG else CAMERA
                        if (gesture == CLIENT_DRAG) JvmLauncher.onBridgeTouch { JvmLauncher.touch(0, x0, y0, 0) }
                    }
                    if (gesture == CAMERA) {
                        // The camera gets the change in canvas px since the last event, and a
                        // change of zero is not sent.
                        val dx = x - cx(lastX); val dy = y - cy(lastY)
                        if (dx != 0 || dy != 0) JvmLauncher.onBridgeTouch { JvmLauncher.camera(dx, dy) }
                    } else if (gesture == CLIENT_DRAG) {
                        // Touch 1 is a drag move and touch 2 its release.
                        JvmLauncher.onBridgeTouch { JvmLauncher.touch(1, x, y, 0) }
                    }
                    lastX = e.x; lastY = e.y
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    removeCallbacks(longPress)
                    val up = e.actionMasked == MotionEvent.ACTION_UP
                    // A client drag is released even on a cancel; a tap clicks with button 1 only
                    // on a real up at the down point, and a held press sends nothing on release.
                    if (gesture == CLIENT_DRAG) JvmLauncher.onBridgeTouch { JvmLauncher.touch(2, x, y, 0) }
                    else if (gesture == TAP && up) {
                        val x0 = cx(downX); val y0 = cy(downY)
                        JvmLauncher.onBridgeTouch { JvmLauncher.click(x0, y0, 1) }
                    }
                    // After any release, the keyboard is reopened while the client has a text
                    // input open.
                    if (up && JvmLauncher.isTextInputOpen()) {
                        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
                    }
                }
            }
            return true
        }
    }
}

// GameInputView's gestures.
private const val TAP = 0
/**
 * Gesture states for GameInputView: CAMERA and CLIENT_DRAG are chosen once per gesture when the
 * slop is crossed, and HELD is set only by the long press.
 */
private const val CAMERA = 1
private const val CLIENT_DRAG = 2
private const val HELD = 3
