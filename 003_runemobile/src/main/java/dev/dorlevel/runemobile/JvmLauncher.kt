/*
 * Exposes a native library to Kotlin callers through one singleton. Almost every public method is
 * a one-line wrapper over a matching `external` function, grouped by area: engine boot and
 * console, canvas input, menus, frame pixels, plugins and config, side panels, and layout. The
 * only logic written in Kotlin is the renderer choice in `nextBootRenderer`, which reads two
 * volatile latch flags, and a one-thread executor that runs submitted blocks in the order they
 * were queued. The native library is loaded when the object first initializes, before any of these
 * calls can run.
 */
package dev.dorlevel.runemobile

/**
 * Being a Kotlin `object`, this singleton is initialized by the JVM class initializer on first
 * access, and that initialization runs once even when several threads touch the object together.
 */
object JvmLauncher {
    init {
        // Runs inside the class initializer, so the first touch of any member loads the library
        // before any `external` call can run. If loading throws `UnsatisfiedLinkError`, the object
        // never finishes initializing, and later accesses to it fail as well.
        System.loadLibrary("runemobile")
    }

    /**
     * Passes both strings straight through with no checking, so an empty key or value reaches the
     * native side unchanged.
     */
    fun setEnv(key: String, value: String) = nativeSetEnv(key, value)

    /** Capture the engine's console (stdout+stderr). */
    fun setStdioRedirect(enabled: Boolean) = nativeSetStdioRedirect(enabled)

    /** Mirror the console into a file. */
    fun setStdioFile(path: String) = nativeSetStdioFile(path)

    /**
     * The parameter is nullable, and a null surface is forwarded as is.
     */
    fun setSurface(surface: android.view.Surface?) = nativeSetSurface(surface)

    /**
     * Forwards the flag unchanged. Any state kept across calls lives on the native side, not in
     * this object.
     */
    fun setPaused(paused: Boolean) = nativeSetPaused(paused)

    /**
     * The coordinates and the button code are passed through without range checks. Unlike `touch`,
     * this call carries no event type.
     */
    fun click(x: Int, y: Int, button: Int) = nativeClick(x, y, button)

    /**
     * `type` is an integer code forwarded unchanged, and its meaning is set by the native side.
     * Every value is accepted here.
     */
    fun touch(type: Int, x: Int, y: Int, button: Int) = nativeTouch(type, x, y, button)

    /**
     * Sends relative deltas, not absolute positions. Zero in both arguments is still forwarded as
     * a call.
     */
    fun camera(dx: Int, dy: Int) = nativeCamera(dx, dy)

    fun clearHover() = nativeClearHover()

    /**
     * `onBridgeTouch` also makes this native call, on the caller's thread, before it queues its
     * task.
     */
    fun keepAlive() = nativeKeepAlive()

    /**
     * Shift, Ctrl and Alt each have their own held setter. A true call here is not undone until a
     * matching false call is made.
     */
    fun setShiftHeld(held: Boolean) = nativeSetShiftHeld(held)

    /** Hold/release Ctrl. */
    fun setCtrlHeld(held: Boolean) = nativeSetCtrlHeld(held)

    /** Hold/release Alt. */
    fun setAltHeld(held: Boolean) = nativeSetAltHeld(held)

    /** A canvas middle-click. */
    fun middleClick(x: Int, y: Int) = nativeMiddleClick(x, y)

    /** A canvas mouse wheel ([rotation] notches). */
    fun wheel(x: Int, y: Int, rotation: Int) = nativeWheel(x, y, rotation)

    /** A precise canvas click. */
    fun clickPrecise(x: Int, y: Int, button: Int) = nativeClickPrecise(x, y, button)

    /** A canvas hover-only move. */
    fun move(x: Int, y: Int) = nativeMove(x, y)

    /**
     * The whole string goes over in one call. Splitting it into keystrokes, if that happens, is
     * left to the native side.
     */
    fun text(s: String) = nativeText(s)

    /** A keyboard keystroke (e.g. KeyEvent.VK_ESCAPE). */
    fun keyStroke(vk: Int) = nativeKeyStroke(vk)

    /** Drive a keybind. [modifiers] = KeyEvent modifier bits (0 = no modifiers). */
    fun keybind(vk: Int, modifiers: Int) = nativeKeybind(vk, modifiers)

    /** The bound-key table as JSON. */
    fun boundKeybindsJson(): String = nativeBoundKeybindsJson()

    /** Fire a bound action by [group]+[key] (as listed by [boundKeybindsJson]). */
    fun fireHotkey(group: String, key: String) = nativeFireHotkey(group, key)

    /**
     * Reports the current state at the moment of the call. Nothing is cached on the Kotlin side.
     */
    fun isTextInputOpen(): Boolean = nativeIsTextInputOpen()

    /** Kind of the open text-input field. */
    fun textInputKind(): Int = nativeTextInputKind()

    /** Counter of interact taps. */
    fun interactTapSeq(): Int = nativeInteractTapSeq()

    /** Tap-kind counter and the kind of the last tap. */
    fun tapKindSeq(): Int = nativeTapKindSeq()
    /**
     * The counter and the kind come from two separate native calls, and nothing here makes them
     * atomic. A tap that lands between the two reads can pair a counter with the kind of a newer
     * tap.
     */
    fun lastTapKind(): Int = nativeLastTapKind()

    /**
     * Takes a point, not a menu index. `invokeMenuEntry` is the index-based way to act on the
     * menu.
     */
    fun selectMenuPoint(x: Int, y: Int) = nativeSelectMenuPoint(x, y)

    /** Suppress/resume the engine's own right-click menu rendering. */
    fun setEngineMenuRenderSuppressed(suppressed: Boolean) =
        nativeSetMenuRenderSuppressed(suppressed)

    /** Fire a menu entry in-engine by index. */
    fun invokeMenuEntry(parent: Int, child: Int) = nativeInvokeMenuEntry(parent, child)

    /** The latest published engine menu as JSON. */
    fun menuSnapshot(): String = nativeMenuSnapshot()

    /** Engine-menu publish counter (for [menuSnapshot]). */
    fun menuPublishSeq(): Long = nativeMenuPublishSeq()

    /** The tab sprite atlas as JSON. */
    fun tabSprites(): String = nativeTabSprites()

    /**
     * Width, height and pixels are three separate native calls, and nothing here ties them to one
     * frame. A caller should check that `framePixels().size` equals width × height before using
     * the three together (for example 800 × 600 = 480,000).
     */
    fun frameWidth(): Int = nativeFrameWidth()

    fun frameHeight(): Int = nativeFrameHeight()

    /**
     * Returns whatever array the native side builds. This wrapper neither copies nor checks its
     * length.
     */
    fun framePixels(): IntArray = nativeFramePixels()

    /** The renderer the next boot runs under: a forced latch or the matching [pref], else cpu. */
    fun nextBootRenderer(pref: String): String {
        // The branches are tested top to bottom and the first true one wins.
        return when {
            // The `rlhdForcedNextBoot` latch is checked first, so it beats both the preference and
            // the gpu latch. For example, pref "gpu" with this latch set returns "117hd".
            rlhdForcedNextBoot || pref == "117hd" -> "117hd"
            // The preference must match exactly. "GPU", "" or any unknown value falls through to
            // "cpu" unless a latch is set.
            gpuForcedNextBoot || pref == "gpu" -> "gpu"
            else -> "cpu"
        }
    }

    /**
     * Returns a `Long`, unlike the `Int` used for the panel frame sequence.
     */
    fun framesPresented(): Long = nativeFramesPresented()

    /** One-line native-heap stats. */
    fun heapStats(): String = nativeHeapStats()

    /** Debug: simulate a reconnect lasting [seconds]. */
    fun simulateReconnect(seconds: Int) = nativeSimulateReconnect(seconds)
    /**
     * Every `external` function below is public, so callers can skip the wrappers and call them
     * directly. The loaded library must provide an implementation for each name and signature. A
     * missing one fails only when it is first called, with `UnsatisfiedLinkError`.
     */
    external fun nativeSetEnv(key: String, value: String)
    external fun nativeSetStdioRedirect(enabled: Boolean)
    external fun nativeSetStdioFile(path: String)
    external fun nativeSetSurface(surface: android.view.Surface?)
    external fun nativeSetPaused(paused: Boolean)
    external fun nativeClick(x: Int, y: Int, button: Int)
    external fun nativeMiddleClick(x: Int, y: Int)
    external fun nativeWheel(x: Int, y: Int, rotation: Int)
    external fun nativeClickPrecise(x: Int, y: Int, button: Int)
    external fun nativeMove(x: Int, y: Int)
    external fun nativeTouch(type: Int, x: Int, y: Int, button: Int)
    external fun nativeCamera(dx: Int, dy: Int)
    external fun nativeClearHover()
    external fun nativeKeepAlive()
    external fun nativeSetShiftHeld(held: Boolean)
    external fun nativeSetCtrlHeld(held: Boolean)
    external fun nativeSetAltHeld(held: Boolean)
    external fun nativeKeyStroke(vk: Int)
    external fun nativeKeybind(vk: Int, modifiers: Int)
    external fun nativeBoundKeybindsJson(): String
    external fun nativeFireHotkey(group: String, key: String)
    external fun nativeText(s: String)
    external fun nativeIsTextInputOpen(): Boolean
    external fun nativeTextInputKind(): Int
    external fun nativeInteractTapSeq(): Int
    external fun nativeTapKindSeq(): Int
    external fun nativeLastTapKind(): Int
    external fun nativeSelectMenuPoint(x: Int, y: Int)
    external fun nativeInvokeMenuEntry(parent: Int, child: Int)
    external fun nativeMenuSnapshot(): String
    external fun nativeMenuPublishSeq(): Long
    external fun nativeTabSprites(): String
    external fun nativePanelPixels(): IntArray
    external fun nativePanelWidth(): Int
    external fun nativePanelHeight(): Int
    external fun nativePanelFrameSeq(): Int
    external fun nativeFrameWidth(): Int
    external fun nativeFrameHeight(): Int
    external fun nativeFramePixels(): IntArray
    external fun nativeFramesPresented(): Long
    external fun nativeGpuFramesPresented(): Long
    external fun nativeSetMenuRenderSuppressed(suppressed: Boolean)
    external fun nativeHeapStats(): String
    external fun nativeSimulateReconnect(seconds: Int)
    /**
     * No Kotlin wrapper exists for this call. It takes the paths, the classpath, a main class name
     * and an array of extra options, and returns an `Int` produced on the native side.
     */
    external fun startJvm(
        javaHome: String,
        libjvmPath: String,
        libraryPath: String,
        classpath: String,
        mainClass: String,
        extraOpts: Array<String>
    ): Int

    /**
     * This group returns the native result as a `String`, untouched. Any parsing is left to the
     * caller.
     */
    fun listPlugins(): String = nativeListPlugins()
    fun mobileUiSeq(): Long = nativeMobileUiSeq()
    /**
     * Takes a `Long` sequence value of the same type that `mobileUiSeq` returns.
     */
    fun pollMobileUiEvents(sinceSeq: Long): String = nativePollMobileUiEvents(sinceSeq)
    fun setPluginEnabled(className: String, enabled: Boolean): String = nativeSetPluginEnabled(className, enabled)
    fun setPinned(pluginName: String, pinned: Boolean): String = nativeSetPinned(pluginName, pinned)
    fun getPluginConfig(group: String): String = nativeGetPluginConfig(group)
    /**
     * Group, key and value all travel as strings, so typed values must be turned into text before
     * this call.
     */
    fun setConfig(group: String, key: String, value: String): String = nativeSetConfig(group, key, value)
    /**
     * Returns a `Long` write counter, separate from the `String` that `setConfig` returns.
     */
    fun processedWriteId(): Long = nativeProcessedWriteId()
    fun flushConfig(): String = nativeFlushConfig()
    fun resetPluginConfig(group: String): String = nativeResetPluginConfig(group)
    fun resetConfig(group: String, key: String): String = nativeResetConfig(group, key)
    fun notificationDefaults(): String = nativeNotificationDefaults()
    /**
     * Each `next*` method returns a fresh `String` per call. `publishNotification` and
     * `publishLink` are the matching writers exposed in the hub section.
     */
    fun nextNotification(): String = nativeNextNotification()
    fun nextLink(): String = nativeNextLink()
    fun nextScreenshot(): String = nativeNextScreenshot()
    external fun nativeListPlugins(): String
    external fun nativeMobileUiSeq(): Long
    external fun nativePollMobileUiEvents(sinceSeq: Long): String
    external fun nativeSetPluginEnabled(className: String, enabled: Boolean): String
    external fun nativeSetPinned(pluginName: String, pinned: Boolean): String
    external fun nativeGetPluginConfig(group: String): String
    external fun nativeSetConfig(group: String, key: String, value: String): String
    external fun nativeProcessedWriteId(): Long
    external fun nativeFlushConfig(): String
    external fun nativeResetPluginConfig(group: String): String
    external fun nativeResetConfig(group: String, key: String): String
    external fun nativeNotificationDefaults(): String
    external fun nativeNextNotification(): String
    external fun nativeNextLink(): String
    external fun nativeNextScreenshot(): String

    /** Runs [block] on the single bridge thread; the caller may wait on the returned [Future]. */
    fun <T> onBridge(block: () -> T): java.util.concurrent.Future<T> =
        bridgeExec.submit(java.util.concurrent.Callable { block() })

    /** [onBridge] for user-touched calls: keeps the engine alive before the task is queued. */
    fun <T> onBridgeTouch(block: () -> T): java.util.concurrent.Future<T> {
        // Runs on the caller's thread before the task is queued, so it happens even while earlier
        // bridge tasks still occupy the single worker.
        nativeKeepAlive()
        // The executor has one thread, so tasks run in submission order. A block that waits on a
        // `Future` from `onBridge` would never finish, because its task is queued behind the
        // running one. An exception thrown by the block is stored in the `Future` and comes back
        // from `get()` wrapped in `ExecutionException`. The worker is a daemon, so it does not
        // keep the JVM alive.
        return bridgeExec.submit(java.util.concurrent.Callable { block() })
    }

    /** One-thread daemon executor behind [onBridge]; all bridge calls serialize through it. */
    private val bridgeExec = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "rl-bridge").apply { isDaemon = true }
    }

    // ---- panel bridge ----
    fun listPanels(): String = nativeListPanels()
    /**
     * Takes an index. That index is presumably a position in the list from `listPanels`, but this
     * code does not check it.
     */
    fun openPanel(index: Int): String = nativeOpenPanel(index)
    fun closePanel(): String = nativeClosePanel()
    fun panelWidth(): Int = nativePanelWidth()
    fun panelHeight(): Int = nativePanelHeight()
    /**
     * A caller can compare this sequence between polls and fetch `panelPixels` only when it
     * changes. The two are separate calls, so they are not tied to one frame.
     */
    fun panelFrameSeq(): Int = nativePanelFrameSeq()
    fun panelPixels(): IntArray = nativePanelPixels()
    /**
     * The panel has its own text state, separate from `isTextInputOpen` on the game canvas.
     */
    fun isPanelTextActive(): Boolean = nativeIsPanelTextActive()
    fun getPanelText(): String = nativeGetPanelText()
    fun panelText(text: String): String = nativePanelText(text)
    /**
     * Sends a key code to the panel and returns the native result as a `String`, unlike
     * `keyStroke`, which returns nothing.
     */
    fun panelKey(vk: Int): String = nativePanelKey(vk)
    fun panelLongPress(x: Int, y: Int): String = nativePanelLongPress(x, y)
    fun panelWheel(x: Int, y: Int, rotation: Int): String = nativePanelWheel(x, y, rotation)
    fun panelMove(x: Int, y: Int): String = nativePanelMove(x, y)
    fun panelClick(x: Int, y: Int): String = nativePanelClick(x, y)
    external fun nativeListPanels(): String
    external fun nativeOpenPanel(index: Int): String
    external fun nativeClosePanel(): String
    external fun nativeIsPanelTextActive(): Boolean
    external fun nativeGetPanelText(): String
    external fun nativePanelText(text: String): String
    external fun nativePanelKey(vk: Int): String
    external fun nativePanelLongPress(x: Int, y: Int): String
    external fun nativePanelWheel(x: Int, y: Int, rotation: Int): String
    external fun nativePanelMove(x: Int, y: Int): String
    external fun nativePanelClick(x: Int, y: Int): String

    // ---- quest panel bridge ----
    fun questAvailable(): Boolean = nativeQuestAvailable()
    /**
     * Both `questSetUiOpen` and `questSetPanel` call `nativeQuestSetUiOpen`, so either name has
     * the same effect.
     */
    fun questSetUiOpen(open: Boolean) = nativeQuestSetUiOpen(open)
    fun questListJson(): String = nativeQuestListJson()
    fun questActiveJson(): String = nativeQuestActiveJson()
    /**
     * The quest is named by a plain string. Nothing here checks it against `questListJson`.
     */
    fun questStart(questName: String) = nativeQuestStart(questName)
    fun questStop() = nativeQuestStop()
    fun questSetPanel(open: Boolean) = nativeQuestSetUiOpen(open)
    external fun nativeQuestAvailable(): Boolean
    external fun nativeQuestSetUiOpen(open: Boolean)
    external fun nativeQuestListJson(): String
    external fun nativeQuestActiveJson(): String
    external fun nativeQuestStart(questName: String)
    external fun nativeQuestStop()

    // ---- world panel bridge ----
    fun worldAvailable(): Boolean = nativeWorldAvailable()
    /**
     * `worldSetPanel` below calls the same native function, so the two names are interchangeable.
     */
    fun worldSetUiOpen(open: Boolean) = nativeWorldSetUiOpen(open)
    fun worldListJson(): String = nativeWorldListJson()
    /**
     * The world id is passed as given, with no range check.
     */
    fun worldHop(worldId: Int) = nativeWorldHop(worldId)
    fun worldSetFavourite(worldId: Int, favourite: Boolean) = nativeWorldSetFavourite(worldId, favourite)
    /**
     * A single boolean picks the direction, and `false` selects the other way from `previous`.
     */
    fun worldHopDirection(previous: Boolean) = nativeWorldHopDirection(previous)
    fun worldSetPanel(open: Boolean) = nativeWorldSetUiOpen(open)
    external fun nativeWorldAvailable(): Boolean
    external fun nativeWorldSetUiOpen(open: Boolean)
    external fun nativeWorldListJson(): String
    external fun nativeWorldHop(worldId: Int)
    external fun nativeWorldSetFavourite(worldId: Int, favourite: Boolean)
    external fun nativeWorldHopDirection(previous: Boolean)

    // ---- XP drops bridge ----
    fun xpAvailable(): Boolean = nativeXpAvailable()
    /**
     * Same open/close pattern as the other panels. Nothing in this object tracks whether a panel
     * is open.
     */
    fun xpSetUiOpen(open: Boolean) = nativeXpSetUiOpen(open)
    fun xpJson(): String = nativeXpJson()
    external fun nativeXpAvailable(): Boolean
    external fun nativeXpSetUiOpen(open: Boolean)
    external fun nativeXpJson(): String

    // ---- Loot panel bridge ----
    fun lootAvailable(): Boolean = nativeLootAvailable()
    fun lootSetUiOpen(open: Boolean) = nativeLootSetUiOpen(open)
    fun lootJson(): String = nativeLootJson()
    /**
     * Unlike the other loot calls, this one returns a result string from the native side.
     */
    fun lootResetAll(): String = nativeLootResetAll()
    external fun nativeLootAvailable(): Boolean
    external fun nativeLootSetUiOpen(open: Boolean)
    external fun nativeLootJson(): String
    external fun nativeLootResetAll(): String

    // ---- Grand Exchange panel bridge ----
    fun geAvailable(): Boolean = nativeGeAvailable()
    fun geSetUiOpen(open: Boolean) = nativeGeSetUiOpen(open)
    fun geJson(): String = nativeGeJson()
    /**
     * The query is forwarded unchanged, and an empty query is still sent.
     */
    fun geSearch(query: String): String = nativeGeSearch(query)
    external fun nativeGeAvailable(): Boolean
    external fun nativeGeSetUiOpen(open: Boolean)
    external fun nativeGeJson(): String
    external fun nativeGeSearch(query: String): String

    // ---- Time Tracking panel bridge ----
    fun timeTrackingAvailable(): Boolean = nativeTimeTrackingAvailable()
    /**
     * Like the other `*SetUiOpen` calls, this one has no return value, so callers get no
     * confirmation from it.
     */
    fun timeTrackingSetUiOpen(open: Boolean) = nativeTimeTrackingSetUiOpen(open)
    fun timeTrackingJson(): String = nativeTimeTrackingJson()
    external fun nativeTimeTrackingAvailable(): Boolean
    external fun nativeTimeTrackingSetUiOpen(open: Boolean)
    external fun nativeTimeTrackingJson(): String

    // ---- Overlay panel bridge ----
    fun overlayAvailable(): Boolean = nativeOverlayAvailable()
    fun overlaySetUiOpen(open: Boolean) = nativeOverlaySetUiOpen(open)
    fun overlaysJson(): String = nativeOverlaysJson()
    /**
     * Both the overlay and the target position are named by strings, and this wrapper does not
     * validate either one.
     */
    fun overlaySnap(name: String, positionName: String): String = nativeOverlaySnap(name, positionName)
    fun overlayReset(name: String): String = nativeOverlayReset(name)
    /**
     * Sets an explicit location, while `overlaySnap` uses a named position and `overlayReset`
     * takes only the overlay name.
     */
    fun overlaySetLocation(name: String, x: Int, y: Int): String = nativeOverlaySetLocation(name, x, y)
    external fun nativeOverlayAvailable(): Boolean
    external fun nativeOverlaySetUiOpen(open: Boolean)
    external fun nativeOverlaysJson(): String
    external fun nativeOverlaySnap(name: String, positionName: String): String
    external fun nativeOverlayReset(name: String): String
    external fun nativeOverlaySetLocation(name: String, x: Int, y: Int): String

    // ---- Account panel bridge ----
    fun accountAvailable(): Boolean = nativeAccountAvailable()
    /**
     * Login and logout take no arguments and return nothing. `accountSessionJson` is the way to
     * read the resulting state.
     */
    fun accountLogin() = nativeAccountLogin()
    fun accountLogout() = nativeAccountLogout()
    fun accountSessionJson(): String = nativeAccountSession()
    external fun nativeAccountAvailable(): Boolean
    external fun nativeAccountLogin()
    external fun nativeAccountLogout()
    external fun nativeAccountSession(): String

    // ---- Profile switcher panel bridge ----
    fun profilesAvailable(): Boolean = nativeProfilesAvailable()
    fun profilesJson(): String = nativeProfilesJson()
    /**
     * Takes a `Long` id, unlike the `Int` indexes used by panels and info boxes.
     */
    fun switchProfile(id: Long): String = nativeSwitchProfile(id)
    external fun nativeProfilesAvailable(): Boolean
    external fun nativeProfilesJson(): String
    external fun nativeSwitchProfile(id: Long): String

    // ---- Info-box panel bridge ----
    fun infoBoxAvailable(): Boolean = nativeInfoBoxAvailable()
    fun infoBoxSetUiOpen(open: Boolean) = nativeInfoBoxSetUiOpen(open)
    fun infoBoxesJson(): String = nativeInfoBoxesJson()
    /**
     * The target is picked by index and the action by an option string. Both are passed unchecked.
     */
    fun infoBoxInvoke(index: Int, option: String): String = nativeInfoBoxInvoke(index, option)
    external fun nativeInfoBoxAvailable(): Boolean
    external fun nativeInfoBoxSetUiOpen(open: Boolean)
    external fun nativeInfoBoxesJson(): String
    external fun nativeInfoBoxInvoke(index: Int, option: String): String

    // ---- Notes panel bridge ----
    fun notesAvailable(): Boolean = nativeNotesAvailable()
    fun notesGet(): String = nativeNotesGet()
    fun notesSet(text: String): String = nativeNotesSet(text)
    external fun nativeNotesAvailable(): Boolean
    external fun nativeNotesGet(): String
    external fun nativeNotesSet(text: String): String

    // ---- Hub + notification publisher ----
    fun hubState(): String = nativeHubState()
    fun hubManifest(): String = nativeHubManifest()
    /**
     * Install and uninstall both take the same internal name string and return the native reply.
     */
    fun hubInstall(internalName: String): String = nativeHubInstall(internalName)
    fun hubUninstall(internalName: String): String = nativeHubUninstall(internalName)
    /**
     * Title and body are sent as two separate strings.
     */
    fun publishNotification(title: String, body: String) = nativePublishNotification(title, body)
    fun publishLink(url: String) = nativePublishLink(url)
    external fun nativeHubState(): String
    external fun nativeHubManifest(): String
    external fun nativeHubInstall(internalName: String): String
    external fun nativeHubUninstall(internalName: String): String
    external fun nativePublishNotification(title: String, body: String)
    external fun nativePublishLink(url: String)

    // ---- chrome / layout ----
    fun chromeSnapshot(): String = nativeChromeSnapshot()
    /**
     * `chromeSnapshot` and this method call two different native functions.
     */
    fun chromeSnapshotPub(): String = nativeChromeSnapshotPub()
    fun setStonesHidden(hidden: Boolean) = nativeSetStonesHidden(hidden)
    fun openTab(tabIndex: Int) = nativeOpenTab(tabIndex)
    fun openWorldMap() = nativeOpenWorldMap()
    fun relocateSidePanel(x: Int, y: Int) = nativeRelocateSidePanel(x, y)
    fun relocateChat(x: Int, y: Int, transparent: Boolean) = nativeRelocateChat(x, y, transparent)
    /**
     * Four ints are passed in the order given, with no reordering or checks here.
     */
    fun setOverlayInsets(l: Int, t: Int, r: Int, b: Int) = nativeSetOverlayInsets(l, t, r, b)
    fun setChatCollapsed(collapsed: Boolean) = nativeSetChatCollapsed(collapsed)
    fun switchChatTab(index: Int) = nativeSwitchChatTab(index)
    fun panWorldMap(dx: Int, dy: Int) = nativePanWorldMap(dx, dy)
    fun scrollMapPanel(dy: Int) = nativeScrollMapPanel(dy)
    @Volatile var rlhdForcedNextBoot: Boolean = false
    /**
     * Only consulted by `nextBootRenderer` when `rlhdForcedNextBoot` is false and pref is not
     * "117hd".
     */
    @Volatile var gpuForcedNextBoot: Boolean = false
    // The renderer the live session runs under ("" = not set).
    @Volatile var sessionRenderer: String = ""
    fun mapSnapshotPub(): String = nativeMapSnapshotPub()
    fun relocateMinimap(x: Int, y: Int) = nativeRelocateMinimap(x, y)
    fun chatSnapshotPub(): String = nativeChatSnapshotPub()
    fun dialogueJsonPub(): String = nativeDialogueJson()
    fun dialoguePublishRaw(): String = nativeDialoguePublish()
    fun continueDialogue() = nativeContinueDialogue()
    /**
     * The option digit and a `Long` sequence are passed together, so the native side receives the
     * sequence the caller supplies with the option.
     */
    fun selectDialogueOption(digit: Int, seq: Long) = nativeSelectDialogueOption(digit, seq)
    fun orbSnapshotPub(): String = nativeOrbSnapshotPub()
    /**
     * The sizes here are in canvas pixels, not Android view pixels.
     */
    fun setChatTabRowHeight(canvasPx: Int) = nativeSetChatTabRowHeight(canvasPx)
    fun setChatAreaWidth(canvasPx: Int) = nativeSetChatAreaWidth(canvasPx)
    /**
     * Takes a signed delta, not an absolute scroll position.
     */
    fun scrollChat(deltaCanvasPx: Int) = nativeScrollChat(deltaCanvasPx)
    external fun nativeChromeSnapshot(): String
    external fun nativeChromeSnapshotPub(): String
    external fun nativeSetStonesHidden(hidden: Boolean)
    external fun nativeOpenTab(tabIndex: Int)
    external fun nativeOpenWorldMap()
    external fun nativeRelocateSidePanel(x: Int, y: Int)
    external fun nativeRelocateChat(x: Int, y: Int, transparent: Boolean)
    external fun nativeSetOverlayInsets(l: Int, t: Int, r: Int, b: Int)
    external fun nativeSetChatCollapsed(collapsed: Boolean)
    external fun nativeSwitchChatTab(index: Int)
    external fun nativePanWorldMap(dx: Int, dy: Int)
    external fun nativeScrollMapPanel(dy: Int)
    external fun nativeMapSnapshotPub(): String
    external fun nativeRelocateMinimap(x: Int, y: Int)
    external fun nativeChatSnapshotPub(): String
    external fun nativeDialogueJson(): String
    external fun nativeDialoguePublish(): String
    external fun nativeContinueDialogue()
    external fun nativeSelectDialogueOption(digit: Int, seq: Long)
    external fun nativeOrbSnapshotPub(): String
    external fun nativeSetChatTabRowHeight(canvasPx: Int)
    external fun nativeSetChatAreaWidth(canvasPx: Int)
    external fun nativeScrollChat(deltaCanvasPx: Int)
}
