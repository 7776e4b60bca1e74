package dev.dorlevel.runemobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.os.Handler
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.delay
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import net.runelite.api.Client
import net.runelite.client.RuneLite
import net.runelite.client.headless.HostPanelBridge
import net.runelite.client.headless.MobileUiBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Component
import java.awt.Container
import java.io.File
import java.time.Duration
import javax.swing.JLabel

/** The plugin panel as the player opens it (Back over the game), driven through its Compose screens. */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class PluginPanelTest {
    private val roots = ArrayList<ViewRootForTest>()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // Compose's own frame clock stays with the first test's choreographer: each test's windows get
        // one on this test's main looper (as Compose's test rule does)
        val frames = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R { delay(16); return onFrame(System.nanoTime()) }
        }
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(Handler(Looper.getMainLooper()).asCoroutineDispatcher() + frames) }
        File(RuntimeEnvironment.getApplication().filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("logged in") { JvmLauncher.chromeSnapshot().contains("\"loggedIn\":true") }
        activity.onBackPressed()
        until("the panel") { find("All plugins") != null }
    }

    @After
    fun stop() {
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
    }

    /** The renderer pick for the next launch; About, Discord and the world map from More. */
    @Test
    fun launcherPicksTheRendererAndOpensAboutDiscordAndTheWorldMap() {
        click("117HD")
        assertEquals("117hd", JvmLauncher.nextBootRenderer(activity.rendererPref()))
        until("the restart hint") { find("Renderer change applies on next launch.") != null }

        click("About")
        until("About") { find("Unofficial fan client") != null }
        click("Back")
        click("Discord")
        until("the Discord link opened") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://discord.gg/"))

        click("World Map")
        until("the panel closed") { find("All plugins") == null }
        val client = RuneLite.getInjector().getInstance(Client::class.java)
        until("the world map open in the game") { client.getWidget(595 shl 16) != null }
    }

    /** All plugins turns a plugin off and on and pins it; its config screen writes a setting and resets it. */
    @Test
    fun allPluginsTogglesPinsAndConfiguresAPlugin() {
        click("All plugins")
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Weather"))
        click("Weather, on")
        until("Weather off") { !plugin("Weather").getBoolean("enabled") }
        click("Weather, off")
        until("Weather on") { plugin("Weather").let { it.getBoolean("enabled") && it.getBoolean("active") } }
        click("Pin Weather")
        until("Weather pinned") { plugin("Weather").getBoolean("pinned") }

        click("Configure Weather")
        switchBeside("Lightning flashes")
        until("lightning off") { setting("slopscapeweather", "lightning") == "false" }
        click("Reset")
        clickLast("Reset")
        until("lightning back on") { setting("slopscapeweather", "lightning") == "true" }

        click("Back")
        click("Back")
        until("the pinned tile") { find("Pinned ★") != null && nodes().any { texts(it).contains("Weather") } }
    }

    /** The Plugin Hub lists the sample hub's plugin with its author and installs it; its panel takes a tap on its field, the typed text and a tap on Add. */
    @Test
    fun hubPluginIsInstalledAndItsPanelTakesTextAndTaps() {
        click("Plugin Hub")
        until("the row's author") { find("  by SlopScape samples") != null }
        click("Install")
        until("installed") { find("Remove") != null }
        click("Close")
        activity.onBackPressed()
        until("the sheet closed") { find("All plugins") == null }
        activity.onBackPressed()
        click("Todo List")
        touchPanel(20, 12, long = false)
        touchPanel(20, 12, long = true)
        until("the panel's input") { find("Input") != null }
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("buy milk"))
        until("the text in the panel's field") { HostPanelBridge.getPanelText() == "buy milk" }
        touchPanel(HostPanelBridge.panelWidth() - 10, 12, long = false)
        val panel = MobileUiBridge.navButtonsSorted().first { it.tooltip == "Todo List" }.panel
        fun comps(c: Component): List<Component> = listOf(c) + if (c is Container) c.components.flatMap { comps(it) } else emptyList()
        until("the item listed") { comps(panel).any { it is JLabel && it.text == "• buy milk" } }
    }

    /** The config screen's colour picker and notification editor write a host plugin's items; a double takes only a number. */
    @Test
    fun configScreenPicksAColourAndEditsANotification() {
        click("All plugins")
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Boosts"))
        click("Configure Boosts Information")
        val threshold = nodes().first { n -> SemanticsActions.SetText in n.config && all(n).any { texts(it).contains("Boost threshold") } }
        for (typed in listOf("2.5", "abc")) {
            threshold.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(typed))
            threshold.config[SemanticsActions.OnImeAction].action!!.invoke()
            idle(500)
            until("the threshold") { setting("boosts", "boostThreshold") == "2.5" }
        }
        click("Boosted colour")
        click("Pick")
        until("the colour") { setting("boosts", "boostColor") == "#FF00FF00" }
        click("Edit")
        click("Done")
        until("the notification") { setting("boosts", "notifyOnBoostEnd")!!.contains("\"initialized\":true") }
    }

    /** Developer mode shows the perf chip: the frames presented a second, the heap and the thermal status. */
    @Test
    fun developerModeShowsThePerfChip() {
        shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        click("Developer mode, off")
        val chip = Regex("\\d+ fps · heap \\d+/\\d+ MB · thermal moderate")
        until("the perf chip") { views(activity.window.decorView).filterIsInstance<TextView>().any { it.isShown && it.text.matches(chip) } }
    }

    /** With 117HD picked, a hot device lowers 117HD's scene scale and a cool one restores the player's value. */
    @Test
    fun thermalGovernorLowersAndRestoresThe117hdScale() {
        click("117HD")
        click("All plugins")
        click("Configure 117 HD")
        val field = nodes().first { n -> SemanticsActions.SetText in n.config && all(n).any { texts(it).contains("Scene resolution scale") } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("90"))
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        until("scale 90") { setting("hd", "sceneResolutionScale") == "90" }

        // the next launch runs 117HD, with the thermal governor
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pm = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        until("the governor armed") { pm.thermalStatusListeners.isNotEmpty() }
        pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        until("scale 50") { setting("hd", "sceneResolutionScale") == "50" }
        val marker = File(activity.filesDir, "thermal-baseline.marker")
        assertEquals("90", marker.readText())
        pm.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE)
        until("scale 90 again") { setting("hd", "sceneResolutionScale") == "90" }
        assertTrue(!marker.exists())
    }

    private fun plugin(name: String): JSONObject =
        JSONArray(JvmLauncher.listPlugins()).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name } }

    private fun setting(group: String, key: String): String? =
        JSONObject(JvmLauncher.getPluginConfig(group)).getJSONArray("items").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("key") == key }.optString("value", null)
        }

    /** Like the shared until, with Compose laid out at each step. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok() && System.currentTimeMillis() < end) idle(100)
        assertTrue(what, ok())
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // a tap's state write reaches the recomposer, as Compose's test rule sends it: the global
            // snapshot's own sender runs on the first test's dispatcher, which a later test may never run
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(20)
        }
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun find(label: String): SemanticsNode? = nodes().firstOrNull { texts(it).contains(label) }

    /** A tap on the label's clickable (the label itself or the control around it). */
    private fun click(label: String) {
        until(label) { find(label) != null }
        tap(find(label)!!)
    }

    private fun clickLast(label: String) = tap(nodes().last { texts(it).contains(label) })

    private fun tap(n: SemanticsNode) {
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
    }

    /** A finger on the open host panel at its pixel (x, y): a double tap (a click there) or a long press. */
    private fun touchPanel(x: Int, y: Int, long: Boolean) {
        until("the panel drawn") { find("JS5 panel Todo List") != null }
        val root = roots.first { r -> r.view.isAttachedToWindow && all(r.semanticsOwner.unmergedRootSemanticsNode).any { texts(it).contains("JS5 panel Todo List") } }
        val at = all(root.semanticsOwner.unmergedRootSemanticsNode).first { texts(it).contains("JS5 panel Todo List") }.boundsInRoot
        val k = at.width / HostPanelBridge.panelWidth()
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, down: Long, time: Long) =
            root.view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, at.left + x * k, at.top + y * k, 0))
        touch(MotionEvent.ACTION_DOWN, t, t)
        if (long) {
            idle(1000)
            touch(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis())
        } else {
            touch(MotionEvent.ACTION_UP, t, t + 30)
            touch(MotionEvent.ACTION_DOWN, t + 100, t + 100)
            touch(MotionEvent.ACTION_UP, t + 100, t + 130)
        }
        idle(800)
    }

    /** The switch in a settings row: the first clickable after the row's label. */
    private fun switchBeside(label: String) {
        until(label) { find(label) != null }
        val text = find(label)!!
        val siblings = text.parent!!.children
        tap(siblings.drop(siblings.indexOfFirst { it.id == text.id }).first { SemanticsActions.OnClick in it.config })
    }
}
