package dev.dorlevel.runemobile

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.SignInServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/** The account and background jobs, started as the app starts them, against the stand-in services on loopback. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    companion object {
        /** The client's account-session service: the client takes its url from the settings at its one boot. */
        private val sessions = SignInServer(0, "slopper")
    }

    /** The client may boot from any test of this JVM: it logs in with these tokens, as StartTest's do. */
    @Before
    fun signedIn() {
        File(app.filesDir, "tokens.json").writeText("""{"session_id":"s-0","chosen_account_id":"c-0"}""")
        settings(sessions)
    }

    /** Consent page, redirect with the nonce, session, character pick, tokens.json, back to the game. */
    @Test
    fun signInWritesTheChosenCharacter() {
        SignInServer(0, "player", "Alpha", "Beta").use { service ->
            settings(service)
            File(app.filesDir, "logged_out.marker").writeText("1")
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val consent = shadowOf(web(login)).lastLoadedUrl
            assertTrue(consent, consent.startsWith(service.url() + "/oauth2/auth?"))
            redirect(login, browse(consent))
            val pick = await { ShadowDialog.getLatestDialog() as? AlertDialog }
            pick.listView.performItemClick(null, 1, 1)
            val tokens = JSONObject(File(app.filesDir, "tokens.json").readText())
            assertEquals("Beta", tokens.getString("chosen_display_name"))
            assertEquals("1001", tokens.getString("chosen_account_id"))
            assertEquals(2, tokens.getJSONArray("accounts").length())
            assertTrue(tokens.getString("session_id").isNotEmpty())
            assertFalse(File(app.filesDir, "logged_out.marker").exists())
            assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        }
    }

    /** The sign-in's checks: a redirect with another state, or an id_token for another nonce, signs nobody in. */
    @Test
    fun signInRefusesARedirectThatIsNotItsOwn() {
        File(app.filesDir, "tokens.json").delete()
        SignInServer(0, "player", "Alpha").use { service ->
            settings(service)
            val cases = mapOf<(String) -> String, String>(
                { url: String -> browse(url).replace(Regex("state=[^&]*"), "state=other") } to "state mismatch",
                { url: String -> browse(url.replace(Regex("nonce=[^&]*"), "nonce=other")) } to "didn't match")
            for ((redirectFor, message) in cases) {
                val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
                redirect(login, redirectFor(shadowOf(web(login)).lastLoadedUrl))
                assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(message))
                assertTrue(login.isFinishing)
            }
            assertFalse(File(app.filesDir, "tokens.json").exists())
        }
    }

    /** The panel's Log out asks, deletes the tokens, arms the logged-out marker and restarts the app to the sign-in. */
    @Test
    fun logOutDeletesTheTokens() {
        val activity = booted().get()
        activity.confirmLogout()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(0, exitStatus { idle() })
        assertFalse(File(app.filesDir, "tokens.json").exists())
        assertTrue(File(app.filesDir, "logged_out.marker").exists())
        assertFalse(JagexTokens.loadAndArm(app))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing && next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** The account card's Sign in opens the client's account session at the session_url of the settings. */
    @Test
    fun accountCardSignsInToTheSessionService() {
        booted()
        JvmLauncher.onBridgeTouch { JvmLauncher.accountLogin() }
        await { JvmLauncher.accountSessionJson().takeIf { it.contains("\"username\":\"slopper\"") } }
    }

    /** The Screenshot tile saves the game frame as a PNG in Pictures/SlopScape; with auto screenshots on, so does a level-up. */
    @Test
    fun screenshotsLandInThePictures() {
        val activity = booted().get()
        val folder = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/SlopScape")
        await { JvmLauncher.frameWidth().takeIf { it > 0 } }
        activity.saveScreenshot()
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Screenshot saved" } }
        activity.toggleAutoScreenshots()
        File(System.getProperty("user.home"), ".runelite/server-inbox.txt").appendText("Congratulations, you've just advanced your Attack level.\n")
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Screenshot saved" } }
        assertEquals(2, folder.listFiles()!!.count { String(it.readBytes(), 1, 3, Charsets.US_ASCII) == "PNG" })
    }

    /**
     * Leaving the game starts the keepalive service and its notification, and no frame is presented while away;
     * coming back stops it and presents again; the switch turns it off.
     */
    @Test
    fun keepaliveHoldsTheSessionInTheBackground() {
        val controller = booted()
        giveSurface(controller.get())
        await { JvmLauncher.framesPresented().takeIf { it > 0 } }
        while (shadowOf(app).nextStoppedService != null) Unit
        controller.pause().stop()
        idle()
        val stopped = JvmLauncher.framesPresented()
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepaliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepaliveService::class.java, started).create().get()
        service.onStartCommand(started, 0, 1)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Keeping your session alive", shadowOf(notification).contentTitle)
        assertEquals("runelite_keepalive", notification.channelId)
        repeat(10) { idle() }
        assertEquals("frames presented while stopped", stopped, JvmLauncher.framesPresented())
        controller.restart()
        await { JvmLauncher.framesPresented().takeIf { it > stopped } }
        assertEquals(KeepaliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        app.getSharedPreferences("keepalive", 0).edit().putBoolean("enabled", false).commit()
        controller.stop()
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Switching the developer tools on runs the network probe against the targets the settings name. */
    @Test
    fun developerToolsRunTheNetworkProbe() {
        SignInServer(0, "player", "Alpha").use { service ->
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { game ->
                settings(service, "probe_ip_url=${service.url()}/ip\nprobe_control_url=${service.url()}/\n" +
                    "probe_game=127.0.0.1:${game.localPort}\n")
                booted().get().onDeveloperModeChanged(true)
                val lines = await {
                    ShadowLog.getLogsForTag("NETPROBE").map { it.msg }.takeIf { l -> l.any { it == "NETPROBE DONE" } }
                }
                assertTrue(lines.toString(), lines.any { it.startsWith("control google -> HTTP 200") })
                assertTrue(lines.toString(), lines.any { it.startsWith("jagex game-session accounts -> HTTP 401") })
                assertTrue(lines.toString(), lines.any { it.startsWith("game world oldschool1:43594 -> TCP CONNECTED") })
            }
        }
    }

    /** What the compositor does for the game's SurfaceView: a surface, which the app hands the client's presenter. */
    private fun giveSurface(activity: MainActivity) {
        val view = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView
        val surface = Surface()
        val holder = object : SurfaceHolder by view.holder { override fun getSurface() = surface }
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    private fun settings(service: SignInServer, more: String = "") =
        File(app.filesDir, "slopscape.properties")
            .writeText("account_url=${service.url()}\nauth_url=${service.url()}\nsession_url=${sessions.url()}\n$more")

    /** MainActivity, resumed, once its boot has the client running. */
    private fun booted(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val booted = MainActivity::class.java.getDeclaredField("booted").also { it.isAccessible = true }
        await { (booted.get(controller.get()) as Boolean).takeIf { it } }
        return controller
    }

    private fun web(login: LoginActivity) = login.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** What the browser does with the consent page: follows it to its redirect. */
    private fun browse(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return try { c.getHeaderField("Location") } finally { c.disconnect() }
    }

    /** The WebView's redirect to the localhost redirect_uri. */
    private fun redirect(login: LoginActivity, location: String) {
        val web = web(login)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(location)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    /** What [run] does up to the exit of the process, which is refused here: the exit status. */
    private fun exitStatus(run: () -> Unit): Int {
        class Exit(val status: Int) : SecurityException()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) { throw Exit(status) }
        })
        try {
            run()
        } catch (t: Throwable) {
            return generateSequence(t) { it.cause }.filterIsInstance<Exit>().firstOrNull()?.status ?: throw t
        } finally {
            System.setSecurityManager(null)
        }
        throw AssertionError("no exit")
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            idle()
        }
        return what() ?: throw AssertionError("timed out")
    }
}
